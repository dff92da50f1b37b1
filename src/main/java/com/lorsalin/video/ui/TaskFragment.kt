/*
 * Drives a task page with a sign-in strip, a coin-for-video task and a task list in one vertical
 * RecyclerView, plus, when isReadApp holds, a five-step reading progress track. Data reaches the
 * page only through TaskManager LiveData observed in onViewCreated, and onShow asks TaskManager to
 * reload so those observers fire again. Clicks flow from adapter listeners into reward-video ads
 * from AdManager, whose finish callbacks call the server and then update UserManager or
 * TaskManager and post FlowBus events. A one-time sign-in guide overlay is attached to the
 * activity's decor view, and an AppPrefs flag stops it from being scheduled again.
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
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorsalin.video.MainActivity
import com.lorsalin.video.R
import com.lorsalin.video.navigate
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.base.BaseFragment
import com.lorsalin.video.base.BaseViewHolderWithBinding
import com.lorsalin.video.base.EmptyAdapter
import com.lorsalin.video.common.AdManager
import com.lorsalin.video.common.RewardAdHandler
import com.lorsalin.video.common.getCoinReward
import com.lorsalin.video.common.showToastResGravity
import com.lorsalin.video.common.dpToPx
import com.lorsalin.video.common.removeFromParent
import com.lorsalin.video.common.startBreath
import com.lorsalin.video.databinding.FragmentTaskBinding
import com.lorsalin.video.dialog.RewardDialog
import com.lorsalin.video.dialog.SignRuleDialog
import com.lorsalin.video.dialog.SignSuccessDialog
import com.lorsalin.video.entity.AppReward
import com.lorsalin.video.entity.AppTask
import com.lorsalin.video.entity.MaxAppReward
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.flowbus.GotRedAndCoinEvent
import com.lorsalin.video.flowbus.SwitchTabEvent
import com.lorsalin.video.net.EventReporter
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.requestSimple
import com.lorsalin.video.net.toJsonRequestBody
import com.lorsalin.video.ui.adapter.SignAdapter
import com.lorsalin.video.ui.adapter.TaskAdapter
import com.lorsalin.video.ui.adapter.TaskCoinAdapter
import com.lorsalin.video.ui.viewmodel.TaskManager
import com.lorsalin.video.ui.viewmodel.UserManager
import com.lorsalin.video.view.HighlightView
import com.lorsalin.video.view.ReadTaskView
import model.SignInfo.SignItem
import kotlinx.coroutines.launch
import analytics.Analytics

class TaskFragment : BaseFragment() {

    /**
     * Inflated on first access and kept for the fragment's lifetime, so every onCreateView call
     * returns the same root view.
     */
    private val mBinding: FragmentTaskBinding by lazy {
        FragmentTaskBinding.inflate(layoutInflater)
    }

    private val mCoinAdapter: TaskCoinAdapter by lazy {
        // The one-argument call resolves to this fragment's private getCoinReward, which runs the
        // reward-ad flow for the clicked task.
        TaskCoinAdapter(requireActivity(), object : OnTaskActionListener {
            override fun onTaskClick(task: AppTask) {
                getCoinReward(task)
            }
        })
    }

    private val mTaskAdapter: TaskAdapter by lazy {
        // A completed task logs its done event and opens the claim dialog. Any other task logs its
        // pending event and leads to the video page, by route when MainActivity.TAB_WALK equals
        // "VIDEO" and by a tab-switch event otherwise.
        TaskAdapter(requireActivity(), object : OnTaskActionListener {
            override fun onTaskClick(task: AppTask) {
                if (task.isCompleted()) {
                    reportDone(task.taskCode)
                    showRewardDialog(task)
                } else {
                    reportNormal(task.taskCode)
                    if (MainActivity.TAB_WALK == "VIDEO") {
                        navigate("/app/pageContainer") {
                            withString("pagePath", "/app/video")
                        }
                    } else {
                        FlowBus.post(SwitchTabEvent, MainActivity.TAB_VIDEO)
                    }
                }
            }
        })
    }

    private val mSignAdapter: SignAdapter by lazy {
        SignAdapter(requireActivity()) { item ->
            onSignTaskClicked(item)
        }
    }

    private val mAdapter: ConcatAdapter by lazy {
        // Coin adapter rows come before task adapter rows in the single list.
        ConcatAdapter(mCoinAdapter, mTaskAdapter)
    }

    /**
     * Overlay currently attached to the decor view, kept so later calls can remove it; null until
     * the guide is first built.
     */
    private var mSignGuide: View? = null

    private fun isReadApp(): Boolean {
        return "VIDEO" == MainActivity.TAB_NOVEL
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
        // Reloads on every show; results arrive through the observers registered in onViewCreated.
        TaskManager.requestTasks()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        Analytics.onEvent(if (UserManager.isLoggedIn()) "task_page_show_l" else "task_page_show_u")

        mBinding.recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        mBinding.recyclerView.adapter = mAdapter

        mBinding.signRecycler.layoutManager = LinearLayoutManager(requireActivity(), RecyclerView.HORIZONTAL, false)
        mBinding.signRecycler.adapter = mSignAdapter

        mBinding.rule.setOnClickListener {
            Analytics.onEvent("sign_rule_click")
            SignRuleDialog(requireActivity()).show()
        }

        TaskManager.filteredTasks.observe(viewLifecycleOwner) { result ->
            if (result != null) {
                // The "DVG0001" task is offered as the coin task only while progress is below
                // target, e.g. 3 of 5 is shown and 5 of 5 gives null, which clears the coin row.
                val gotTask = result.firstOrNull { "DVG0001" == it.taskCode }
                val coinTask = if (gotTask == null || gotTask.progress >= gotTask.target) null else gotTask
                mCoinAdapter.setData(coinTask, !isReadApp())

                // The coin task is shown by its own adapter, so this list goes without it; the
                // observed list stays whole for its other readers.
                val tasks = result.filter { it !== gotTask }
                // The second flag is true only when there is no coin task and isReadApp is false.
                mTaskAdapter.setData(tasks, coinTask == null && !isReadApp())

                // Restore adapter if it was cleared on error
                if (mBinding.recyclerView.adapter != mAdapter) {
                    mBinding.recyclerView.adapter = mAdapter
                }
            } else {
                // No task list: show the empty view, which clears itself and reloads on retry
                mBinding.recyclerView.adapter = EmptyAdapter {
                    mBinding.recyclerView.adapter = null
                    TaskManager.requestTasks()
                }
            }
        }

        // A null value hides the whole sign-in strip; otherwise it is shown and refilled.
        TaskManager.signInfo.observe(viewLifecycleOwner) { signInfo ->
            signInfo?.also {
                mBinding.signLayout.visibility = View.VISIBLE
                mSignAdapter.setData(signInfo.items)
                val first = signInfo.items?.firstOrNull()
                // Signed days come from the first item and fall back to 0 when items is null or
                // empty.
                mBinding.signDay.text = "${first?.signedDays ?: 0}"
                mBinding.signProgress.text = getString(R.string.format_sign_progress, it.progress, it.total)

                // The guide is anchored to adapter position 0, so it is only tried when a first
                // item exists.
                if (first != null) {
                    tryShowSignGuide(first)
                }
            } ?: run {
                mBinding.signLayout.visibility = View.GONE
            }
        }

        if (isReadApp()) {
            initReadTask()
        }
    }

    /**
     * Shows the reading group and binds five ReadTaskViews by index to TaskManager.expTasks, then
     * sizes the readProgress bar from adRewardCount against the task targets.
     */
    private fun initReadTask() {
        val group = mBinding.readLayout.readGroup
        group.visibility = View.VISIBLE

        val layout = mBinding.readLayout
        layout.toReadPage.setOnClickListener {
            FlowBus.post(SwitchTabEvent, MainActivity.TAB_NOVEL)
        }

        val views = arrayOf(
            layout.read1, layout.read2, layout.read3, layout.read4, layout.read5
        )
        for (i in 0 until views.size) {
            // The cast needs the view's tag to hold an AppTask; any other or null tag makes it
            // throw. Only completed tasks open the claim dialog, so other clicks do nothing.
            views[i].setOnClickListener { view ->
                val tag = view.tag as AppTask
                if (tag.isCompleted()) {
                    showRewardDialog(tag)
                }
            }
        }

        TaskManager.expTasks.observe(viewLifecycleOwner) { tasks ->
            tasks.forEachIndexed { i, appTask ->
                views[i].setData(appTask)
            }
        }

        TaskManager.adRewardCount.observe(viewLifecycleOwner) { count ->
            layout.root.post {
                // 获取当前缓存任务列表
                val tasks = TaskManager.expTasks.value ?: emptyList()
                if (tasks.isEmpty()) return@post

                val firstTask = tasks[0]
                // Past the first target the bar is interpolated between two dots. With targets 5,
                // 10, 20, 30, 50 and count 14, nextIndex is 2, perc is (14 - 10) / (20 - 10) =
                // 0.4, and the bar ends 40% of the way from read2 to read3.
                if (count > firstTask.target) {

                    // 找到第一个满足 count <= task.target 的节点索引
                    val nextIndex = tasks.indexOfFirst { task ->
                        count <= task.target
                    }.coerceAtLeast(0)

                    if (nextIndex > 0) {
                        // 获取上一个点(A)和下一个点(B)的实时位置
                        val prevView = views[nextIndex - 1]
                        val nextView = views[nextIndex]

                        // 计算当前 count 值在两个数据值之间的百分比 (0.0 ~ 1.0)
                        val prevVal = tasks[nextIndex - 1].target
                        val nextVal = tasks[nextIndex].target
                        val perc = (count - prevVal) * 1f / (nextVal - prevVal)

                        calculate(prevView, nextView, perc)
                    } else {
                        // 若count > 所有task，维持全宽
                        val lp = layout.readProgress.layoutParams
                        lp.width = layout.read5.left
                        layout.readProgress.layoutParams = lp
                    }
                } else {
                    // 起点中心偏移: 第一个点中心 - 背景图左边界
                    val px = layout.read1.left +
                        (layout.read1.width - 30f.dpToPx().toInt()) / 2f -
                        layout.readProgressBg.left

                    val lp = layout.readProgress.layoutParams
                    // Up to the first target the bar grows linearly toward the first dot's centre,
                    // e.g. count 2 of target 5 gives 40% of px. A count of 0 still gets the
                    // 10-pixel minimum.
                    lp.width = (px * count / firstTask.target).toInt().coerceAtLeast(10)
                    layout.readProgress.layoutParams = lp
                }
            }
        }
    }

    /**
     * Shows a reward video, and only after it finishes asks the server for the coin reward of this
     * task. A failed ad just shows a toast.
     */
    private fun getCoinReward(task: AppTask) {
        AdManager.showRewardVideo(requireActivity(), object : RewardAdHandler() {
            override fun onAdFailed(slotId: String) {
                super.onAdFailed(slotId)
                R.string.ads_not_ready.showToastResGravity()
            }

            override fun onAdFinished() {
                super.onAdFinished()
                lifecycleScope.launch {
                    // The report object returned by getReport() is filled with this task's code
                    // and scene 4 before being sent.
                    getReport().taskCode = task.taskCode
                    getReport().scene = 4
                    // The two-argument call resolves to the imported getCoinReward; a null result
                    // means the claim failed.
                    val result = getCoinReward(getReport(), requireActivity())
                    if (result != null) {
                        // On success, three earning events are reported, coins are added locally,
                        // the coin task is refreshed and GotRedAndCoinEvent is posted with the
                        // converted reward.
                        EventReporter.reportCoinEarned(result.coinAmount)
                        EventReporter.reportCoinEarnedAd(result.coinAmount)
                        EventReporter.reportCoinEarnedTotal(result.coinAmount)
                        UserManager.addCoins(result.coinAmount)
                        TaskManager.refreshCoinTask()
                        FlowBus.post(GotRedAndCoinEvent, AppReward.from(result))
                    } else {
                        R.string.load_failed.showToastResGravity()
                    }
                }
            }
        })
    }

    /**
     * An item that is not available only shows a toast, and no ad is played. Otherwise the
     * clock-in request is sent with the item's day after the reward video finishes.
     */
    private fun onSignTaskClicked(item: SignItem) {
        if (!item.isAvailable()) {
            R.string.signed_for_today.showToastResGravity()
            return
        }
        AdManager.showRewardVideo(requireActivity(), object : RewardAdHandler() {
            override fun onAdFailed(slotId: String) {
                super.onAdFailed(slotId)
                R.string.ads_not_ready.showToastResGravity()
            }

            override fun onAdFinished() {
                super.onAdFinished()
                lifecycleScope.launch {
                    val param = mapOf("day" to item.day).toJsonRequestBody()
                    val result = apiService().clockIn(param).requestSimple()
                    if (result?.isSuccess() == true) {
                        // Tasks are reloaded before the success dialog opens.
                        TaskManager.requestTasks()
                        SignSuccessDialog(requireActivity(), item.day, item.reward.toString()).show()
                    } else {
                        R.string.load_failed.showToastResGravity()
                    }
                }
            }
        })
    }

    /**
     * Maps known task codes to completion analytics events; any other code is ignored.
     * reportNormal below uses the same codes for pending events.
     */
    private fun reportDone(code: String) {
        when (code) {
            "DVC10001" -> Analytics.onEvent("all_in_circle_1_done")
            "DVC10002" -> Analytics.onEvent("all_in_circle_3_done")
            "DVC10003" -> Analytics.onEvent("all_in_circle_5_done")
            "DVC10004" -> Analytics.onEvent("all_in_circle_8_done")
            "DVC10005" -> Analytics.onEvent("all_in_circle_10_done")

            "DVR10001" -> Analytics.onEvent("get_red_10_done")
            "DVR10002" -> Analytics.onEvent("get_red_20_done")
            "DVR10003" -> Analytics.onEvent("get_red_30_done")
            "DVR10004" -> Analytics.onEvent("get_red_50_done")
            "DVR10005" -> Analytics.onEvent("get_red_100_done")

            "DVG10001" -> Analytics.onEvent("ingots_video_1_done")
            "DVG10002" -> Analytics.onEvent("ingots_video_3_done")
            "DVG10003" -> Analytics.onEvent("ingots_video_5_done")
            "DVG10004" -> Analytics.onEvent("ingots_video_8_done")
            "DVG10005" -> Analytics.onEvent("ingots_video_10_done")
            else -> {}
        }
    }

    private fun reportNormal(code: String) {
        when (code) {
            "DVC10001" -> Analytics.onEvent("all_in_circle_1_un")
            "DVC10002" -> Analytics.onEvent("all_in_circle_3_un")
            "DVC10003" -> Analytics.onEvent("all_in_circle_5_un")
            "DVC10004" -> Analytics.onEvent("all_in_circle_8_un")
            "DVC10005" -> Analytics.onEvent("all_in_circle_10_un")

            "DVR10001" -> Analytics.onEvent("get_red_10_un")
            "DVR10002" -> Analytics.onEvent("get_red_20_un")
            "DVR10003" -> Analytics.onEvent("get_red_30_un")
            "DVR10004" -> Analytics.onEvent("get_red_50_un")
            "DVR10005" -> Analytics.onEvent("get_red_100_un")

            "DVG10001" -> Analytics.onEvent("ingots_video_1_un")
            "DVG10002" -> Analytics.onEvent("ingots_video_3_un")
            "DVG10003" -> Analytics.onEvent("ingots_video_5_un")
            "DVG10004" -> Analytics.onEvent("ingots_video_8_un")
            "DVG10005" -> Analytics.onEvent("ingots_video_10_un")
            else -> {}
        }
    }

    /**
     * Asks the server for the claimable reward, sending the current reward ad's unit id and its
     * ecpm as an integer string, with empty strings when no ad is loaded. A failed request falls
     * back to MaxAppReward.empty().
     */
    private fun showRewardDialog(task: AppTask) {
        lifecycleScope.launch {
            val result = apiService().claimMaxReward(
                task.taskCode,
                AdManager.getRewardAd()?.unitId ?: "",
                AdManager.getRewardAd()?.ecpm?.toInt()?.toString() ?: ""
            ).requestSimple() ?: MaxAppReward.empty()
            // A positive rewardValue is scaled by 10000, e.g. 0.25 gives 2500; otherwise the
            // server's redAmount is used.
            val currency = if (task.rewardValue > 0.0) (task.rewardValue * 10000).toLong() else result.redAmount
            RewardDialog(
                context = requireActivity(),
                taskCode = task.taskCode,
                redAmount = currency,
                coinAmount = result.coinAmount,
                onlyRedAmount = result.onlyRedAmount,
            ) {
                // The task is marked complete only when the dialog reports success.
                if (it.isSuccess) {
                    TaskManager.completeTask(task)
                }
            }.show()
        }
    }

    /**
     * Sets the readProgress width so it ends perc of the way along the span between v1 and v2.
     * That span is the gap between their facing edges plus getGap() on each side. With v1.right
     * 200, v2.left 300, gap 10, perc 0.5 and readProgress.left 20, pw is 120 and the width is 60 +
     * 200 - 10 - 20 + 3 = 233.
     */
    private fun calculate(v1: ReadTaskView, v2: ReadTaskView, perc: Float) {
        val halfCircle = v1.getGap()
        val pw = v2.left - v1.right + halfCircle * 2
        val lp = mBinding.readLayout.readProgress.layoutParams
        lp.width = ((perc * pw).toInt() + v1.right - halfCircle -
            mBinding.readLayout.readProgress.left + 3)
                    .coerceAtLeast(10)
        mBinding.readLayout.readProgress.layoutParams = lp
    }

    /**
     * Once the first item is no longer available, any shown guide is removed. While it is
     * available, the guide is built once and then suppressed by the AppPrefs flag.
     */
    private fun tryShowSignGuide(item: SignItem) {
        if (!item.isAvailable()) {
            mSignGuide?.removeFromParent()
            return
        }
        if (AppPrefs.isSomethingDone("action_sign_guide_show")) return

        // Delayed so the sign list has laid out position 0. If no holder is bound by then, the
        // block returns without showing anything.
        mBinding.signRecycler.postDelayed({
            val holder = mBinding.signRecycler.findViewHolderForAdapterPosition(0)
                    as? BaseViewHolderWithBinding<*> ?: return@postDelayed
            val location = intArrayOf(0, 0)
            holder.itemView.getLocationInWindow(location)

            mSignGuide?.removeFromParent()
            val maskLayout = FrameLayout(requireActivity())

            val highlightView = HighlightView(requireActivity())
            // Tapping the overlay outside the highlight only dismisses it, while the callback
            // given to highlight starts the sign flow for the item.
            highlightView.setOnClickListener {
                mSignGuide?.removeFromParent()
            }
            highlightView.highlight(holder.itemView, 10f) {
                onSignTaskClicked(item)
            }
            maskLayout.addView(highlightView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

            val arrowView = ImageView(requireActivity())
            arrowView.startBreath()
            arrowView.setImageResource(R.mipmap.action_sign_coachmark_arrow)
            val lp = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            lp.gravity = Gravity.TOP or Gravity.START
            // The arrow sits 60dp below the item's top in window coordinates and 60dp from the
            // left, matching the full-window overlay.
            lp.topMargin = location[1] + 60f.dpToPx().toInt()
            lp.leftMargin = 60f.dpToPx().toInt()
            maskLayout.addView(arrowView, lp)

            mSignGuide = maskLayout
            // The overlay is added to the activity's decor view, which is cast to FrameLayout, so
            // it covers the whole window above the fragment.
            val decorView = requireActivity().window.decorView as FrameLayout
            decorView.addView(mSignGuide, ConstraintLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }, 200)
        // The flag is written as soon as the guide is scheduled, before the delayed block runs.
        AppPrefs.putSomething("action_sign_guide_show")
    }
}
