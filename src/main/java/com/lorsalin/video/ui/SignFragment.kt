/*
 * Daily sign-in page: it lists the sign items from TaskManager.signInfo and lets the user sign one
 * after watching a reward video. A tap on an available item goes through onSignTaskClicked,
 * whether the tap lands in the list or on the guide overlay. That method plays the ad, then posts
 * the day to clockIn, and on success refreshes TaskManager so the observer redraws the list. The
 * guide is a full-window mask added to the activity's decor view and kept in mGuide so either kind
 * of tap can remove it. When signInfo is null, the list shows an EmptyAdapter whose callback asks
 * TaskManager to load again.
 */
package com.lorsalin.video.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.alibaba.android.arouter.facade.annotation.Route
import analytics.Analytics
import com.lorsalin.video.R
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.base.BaseFragment
import com.lorsalin.video.base.BaseViewHolderWithBinding
import com.lorsalin.video.base.EmptyAdapter
import com.lorsalin.video.common.AdManager
import com.lorsalin.video.common.RewardAdHandler
import com.lorsalin.video.common.dpToPx
import com.lorsalin.video.common.removeFromParent
import com.lorsalin.video.common.showToastRes
import com.lorsalin.video.common.startBreath
import com.lorsalin.video.databinding.FragmentSignBinding
import com.lorsalin.video.dialog.SignRuleDialog
import com.lorsalin.video.dialog.SignSuccessDialog
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.requestSimple
import com.lorsalin.video.net.toJsonRequestBody
import com.lorsalin.video.ui.adapter.SignAdapter
import com.lorsalin.video.ui.viewmodel.TaskManager
import com.lorsalin.video.ui.viewmodel.UserManager
import com.lorsalin.video.view.HighlightView
import kotlinx.coroutines.launch
import model.SignInfo

//每日签到
@Route(path = "/app/sign")
class SignFragment : BaseFragment() {

    private val mBinding by lazy { FragmentSignBinding.inflate(layoutInflater) }

    /**
     * Every item click removes the guide overlay first, so the mask does not stay on screen once
     * the user signs from the list itself.
     */
    private val mAdapter by lazy { SignAdapter(requireActivity()) { item ->
        mGuide?.removeFromParent()
        onSignTaskClicked(item)
    } }

    /**
     * The guide mask currently attached to the window, or null; it is held so later taps, or a new
     * guide, can detach it.
     */
    private var mGuide: View? = null

    private fun onSignTaskClicked(item: SignInfo.SignItem) {
        // Items that are not available only get a toast; no ad is requested for them.
        if (item.isAvailable()) {
            AdManager.showRewardVideo(requireActivity(), object : RewardAdHandler() {
                override fun onAdFailed(slotId: String) {
                    super.onAdFailed(slotId)
                    R.string.play_error.showToastRes()
                }

                // The clock-in request starts only after the ad has finished and runs in the
                // fragment's lifecycleScope, so it is cancelled if the fragment is destroyed while
                // the request is pending.
                override fun onAdFinished() {
                    super.onAdFinished()
                    lifecycleScope.launch {
                        val result = apiService().clockIn(mapOf("day" to item.day).toJsonRequestBody()).requestSimple()
                        // A null result from requestSimple is handled the same as an unsuccessful
                        // one and shows the failure toast.
                        if (result?.isSuccess() == true) {
                            //签到成功
                            TaskManager.requestTasks()
                            // The dialog shows the day and reward of the item as it was when
                            // tapped, not values from the refreshed task data.
                            SignSuccessDialog(requireActivity(), item.day, item.reward.toString()).show()
                        } else {
                            R.string.sign_fail.showToastRes()
                        }
                    }
                }
            })
        } else {
            R.string.pose_sign.showToastRes()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return mBinding.root
    }

    override fun onShow() {
        super.onShow()
        // Reloads the tasks every time onShow is called; the result arrives through the signInfo
        // observer set up in onViewCreated.
        TaskManager.requestTasks()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Analytics.onEvent(if (UserManager.isLoggedIn()) "sign_page_show_l" else "sign_page_show_u")
        mBinding.recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        mBinding.recyclerView.adapter = mAdapter
        mBinding.rule.setOnClickListener {
            Analytics.onEvent("sign_rule_click")
            SignRuleDialog(requireActivity()).show()
        }
        // Observed with viewLifecycleOwner, so the observer stops with the view even if the
        // fragment itself lives on.
        TaskManager.signInfo.observe(viewLifecycleOwner) {
            if (it != null) {
                mAdapter.setData(it.items)

                val last = it.items?.lastOrNull()
                // The day count comes from the last item's signedDays and reads 0 when the list is
                // null or empty.
                mBinding.signDay.text = (last?.signedDays ?: 0).toString()
				mBinding.signProgress.text = getString(R.string.viteacle, it.progress, it.total)
                // The null branch below swaps in an EmptyAdapter, so the real adapter has to be
                // put back once data arrives.
                if (mBinding.recyclerView.adapter != mAdapter) {
                    mBinding.recyclerView.adapter = mAdapter
                }
                //处理引导
                // The guide points at the first item, as it is the one highlighted below.
                val first = it.items?.firstOrNull()
                // The flag is written right after the delayed block is scheduled, so the guide
                // counts as done even when that block later returns early without showing
                // anything.
                if (!AppPrefs.isSomethingDone("action_sign_guide_show")) {
                    // The 200 ms delay gives the RecyclerView time to lay out the new data; if
                    // position 0 is still not laid out, the holder lookup below yields null and no
                    // guide is shown.
                    mBinding.recyclerView.postDelayed({
                        // no guide while the item cannot be signed yet
                        if (first != null && !first.isAvailable()) {
                            return@postDelayed
                        }
                        val holder = mBinding.recyclerView.findViewHolderForAdapterPosition(0)
                            as? BaseViewHolderWithBinding<*> ?: return@postDelayed
                        val location = IntArray(2)
                        // Window coordinates match the decor view that the mask is added to, so
                        // location[1] can be used as a top margin directly.
                        holder.itemView.getLocationInWindow(location)
                        // Any earlier mask is detached first, so two guides never stack.
                        mGuide?.removeFromParent()

                        val maskLayout = FrameLayout(requireActivity())
                        val highlightView = HighlightView(requireActivity()).apply {
                            highlight(holder.itemView, radius = 10F, null)
                        }
                        maskLayout.addView(highlightView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                        val image = ImageView(requireActivity())
                        image.startBreath()
                        image.setImageResource(R.drawable.finger_top_end)
                        val lp = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                        lp.gravity = Gravity.TOP or Gravity.END
                        // The finger sits 40dp below the item's top edge and 40dp in from the end
                        // edge; for an item whose top is at 300px, with 40dp converting to 120px,
                        // the top margin is 420px.
                        lp.topMargin = location[1] + 40F.dpToPx().toInt()
                        lp.marginEnd = 40F.dpToPx().toInt()
                        maskLayout.addView(image, lp)
                        // A tap anywhere on the mask dismisses it and signs the first item.
                        maskLayout.setOnClickListener {
                            mGuide?.removeFromParent()
                            if (first != null) {
                                onSignTaskClicked(first)
                            }
                        }
                        // Stored before attaching, so both the item click handler and the mask's
                        // own listener can remove it.
                        mGuide = maskLayout
                        (requireActivity().window.decorView as FrameLayout).addView(mGuide, ConstraintLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    }, 200)

                    AppPrefs.putSomething("action_sign_guide_show")
                }
            } else {
                mBinding.signProgress.text = getString(R.string.viteacle, 0, 6)
                // The retry adapter detaches itself before asking for tasks again; the next
                // non-null value then reinstalls mAdapter through the check above.
                mBinding.recyclerView.adapter = EmptyAdapter {
                    mBinding.recyclerView.adapter = null
                    TaskManager.requestTasks()
                }
            }
        }
    }

}
