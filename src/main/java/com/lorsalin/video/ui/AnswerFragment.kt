/*
 * Runs a vertically paged video quiz. Each page plays one video with two answer buttons. request
 * loads questions into the adapter, and the pager listener calls onSelected, which starts the
 * first visible child's video and tracks started players in mVideoViewSet so pages three or more
 * away get released. When a video ends unanswered, onVideoPlayEnd overlays a GIF guide beside the
 * right answer. A correct answer runs onReceiveReward, which pauses playback, claims a reward,
 * shows a dialog and, on success, scrolls to the next page. mCurrentPosition, mVideoView and
 * mPauseByManual are shared by all of these paths.
 */
package com.lorsalin.video.ui

import analytics.Analytics
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import androidx.recyclerview.widget.OrientationHelper
import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.lorsalin.video.R
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.base.BaseFragment
import com.lorsalin.video.base.BaseViewHolderWithBinding
import com.lorsalin.video.base.EmptyAdapter
import com.lorsalin.video.common.AdManager
import com.lorsalin.video.common.dpToPx
import com.lorsalin.video.common.isEmpty
import com.lorsalin.video.common.removeFromParent
import com.lorsalin.video.common.showToastRes
import com.lorsalin.video.databinding.FragmentAnswerBinding
import com.lorsalin.video.databinding.ItemVideoBinding
import com.lorsalin.video.dialog.RewardDialog
import com.lorsalin.video.entity.MaxAppReward
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.requestSimple
import com.lorsalin.video.player.custom.ui.TikTokVideoView
import com.lorsalin.video.player.custom.ui.TikTokView
import com.lorsalin.video.ui.adapter.VideoAdapter
import com.lorsalin.video.view.ViewPagerLayoutManager
import kotlinx.coroutines.launch
import kotlin.math.abs

@Route(path = "/app/answer")
class AnswerFragment : BaseFragment(), TikTokView.OnVideoPlayEndListener {
    internal val mBinding by lazy { FragmentAnswerBinding.inflate(layoutInflater) }

    private val mViewPagerLayoutManager by lazy { ViewPagerLayoutManager(requireActivity(), OrientationHelper.VERTICAL) }

    /**
     * The callback gets whether the tapped answer was right. It always removes the guide overlay
     * first. Only a right answer goes on to the reward flow.
     */
    internal val mAdapter by lazy {
        VideoAdapter(
            { isCorrect ->
                mGuideView?.removeFromParent()

                if (isCorrect) {
                    Analytics.onEvent("qa_right_click")
                    R.string.correct.showToastRes()
                    onReceiveReward()
                } else {
                    R.string.wrong.showToastRes()
                    Analytics.onEvent("qa_wrong_click")
                }
            }
        )
    }

    /**
     * Set to -1 when no page is selected. onInitComplete sets it to 0 and releaseAll resets it.
     * onResume and onVideoPlayEnd do nothing while it is negative.
     */
    private var mCurrentPosition = -1

    private var mVideoView: TikTokVideoView? = null

    /**
     * Holds every player started by onSelected and not yet released. It is used to pause them all
     * and to release distant pages.
     */
    private val mVideoViewSet = mutableSetOf<TikTokVideoView>()

    /**
     * Set to true only by onReceiveReward, so onResume does not restart the video behind the
     * reward dialog. The next onSelected clears it.
     */
    private var mPauseByManual: Boolean? = null

    /**
     * onVideoPlayEnd reads this holder's binding to position the guide over the answer buttons.
     */
    private var mCurrentPlayHolder: BaseViewHolderWithBinding<ItemVideoBinding>? = null

    internal var mGuideView: ImageView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = mBinding.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mViewPagerLayoutManager.setOnViewPagerListener(object :
            ViewPagerLayoutManager.OnViewPagerListener {
            override fun onInitComplete() {
                mCurrentPosition = 0
                onSelected(0)
            }

            // Pauses only when the page being released is the one recorded as current.
            override fun onPageRelease(isNext: Boolean, position: Int) {
                if (mCurrentPosition == position) {
                    mVideoView?.pause()
                }
            }

            override fun onPageSelected(position: Int, isBottom: Boolean, isLast: Boolean) {
                // A settle back onto the page already playing is ignored, so its video is not
                // restarted.
                if (mCurrentPosition == position) return

                onSelected(position)

                if (isBottom) {
                    AdManager.showInterstitial(requireActivity())
                }
            }
        })

        with(mBinding) {
            // Pull-to-refresh replaces the list, and load-more appends to it.
            refreshLayout.setOnRefreshListener {
                request(true)
            }
            refreshLayout.setOnLoadMoreListener {
                request(false)
            }
            refreshLayout.setEnableFooterTranslationContent(false)
            refreshLayout.setEnableScrollContentWhenLoaded(false)

            recyclerView.layoutManager = mViewPagerLayoutManager

            // The spinner stays visible until the first request finishes.
            loading.visibility = View.VISIBLE
            request(true)
        }
    }

    override fun onDestroyView() {
        releaseAll()
        super.onDestroyView()
    }

    private fun checkAndRelease(position: Int) {
        val iterator = mVideoViewSet.iterator()
        while (iterator.hasNext()) {
            val videoView = iterator.next()

            // Players whose tag is not an Int are skipped and stay in the set.
            val pos = videoView.tag as? Int ?: continue
            // For example, at position 5 players tagged 2 or 8 and beyond are released, while 3
            // through 7 are kept.
            if (abs(position - pos) >= 3) {
                videoView.release()
                // Removing through the iterator keeps the loop from throwing
                // ConcurrentModificationException.
                iterator.remove()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        val iterator = mVideoViewSet.iterator()
        while (iterator.hasNext()) {
            iterator.next().pause()
        }
    }

    override fun onResume() {
        super.onResume()

        if (mPauseByManual == true) return

        // After 200 ms, playback restarts only if the activity window has focus. This keeps a
        // video from starting while a dialog holds focus.
        mBinding.recyclerView.postDelayed({
            if (activity?.hasWindowFocus() == true && mCurrentPosition >= 0) {
                onSelected(mCurrentPosition)
            }
        }, 200L)
    }


    private fun onSelected(position: Int) {
        mGuideView?.removeFromParent()

        // The pager shows one page at a time, so child 0 is taken as the selected page. With no
        // children, the method returns before clearing mPauseByManual or logging.
        val itemView = mBinding.recyclerView.getChildAt(0) ?: return
        val holder = mBinding.recyclerView.getChildViewHolder(itemView) as? BaseViewHolderWithBinding<ItemVideoBinding>
        mCurrentPlayHolder = holder

        if (holder != null) {
            val binding = holder.binding

            // All tracked players are paused before switching, so only the new page's video plays.
            mVideoViewSet.forEach { it.pause() }

            checkAndRelease(position)

            // The play-end listener moves from the old player to the new one, so only the current
            // video can trigger the guide.
            mVideoView?.setOnVideoPlayEndListener(null)
            mVideoView = binding.videoView
            mVideoView?.setOnVideoPlayEndListener(this)

            mVideoViewSet.add(mVideoView!!)

            binding.videoView.start()

            // The position is recorded only when a matching holder was found.
            mCurrentPosition = position
        }
        mPauseByManual = null

        Analytics.onEvent("qa_video_show")
    }

    // release video view
    private fun releaseAll() {
        mVideoView = null
        mAdapter.releaseAll()
        mVideoViewSet.clear()
        mCurrentPosition = -1
    }

    internal fun request(isRefresh: Boolean) {
        lifecycleScope.launch {
            // vpi is read from prefs with a floor of 1. The value returned by the server is stored
            // for the next call, and a failed request leaves the stored value unchanged.
            val vpi = AppPrefs.getVpi().coerceAtLeast(1)
            val response = apiService().getQuestions(vpi).requestSimple()

            response?.let {
                AppPrefs.setVpi(it.vpi)
            }

            // A null response becomes an empty list, so a failed refresh empties the adapter.
            val videos = response?.list ?: arrayListOf()
            if (isRefresh) {
                mAdapter.setData(videos)
                // releaseAll sets mCurrentPosition to -1, so the next page selection after
                // scrolling to the top is not ignored as a duplicate.
                releaseAll()
                mBinding.recyclerView.scrollToPosition(0)
            } else {
                mAdapter.addData(videos)
            }

            // Both are finished because either a refresh or a load-more may be in progress.
            mBinding.refreshLayout.finishRefresh()
            mBinding.refreshLayout.finishLoadMore()

            mBinding.loading.visibility = View.GONE
            // With no items, EmptyAdapter is shown. Its callback detaches it, shows the spinner
            // and retries in the same mode.
            if (mAdapter.isEmpty()) {
                mBinding.recyclerView.adapter = EmptyAdapter {
                    mBinding.recyclerView.adapter = null
                    mBinding.loading.visibility = View.VISIBLE
                    request(isRefresh)
                }
            } else if (mBinding.recyclerView.adapter != mAdapter) {
                mBinding.recyclerView.adapter = mAdapter
            }
        }
    }

    override fun onVideoPlayEnd() {
        if (mCurrentPosition < 0) return

        val question = mAdapter.getItem(mCurrentPosition)
        // The guide appears only for questions that have no selected answer yet.
        if (question.selectedAnswer != null) return

        mGuideView?.removeFromParent()

        val itemBinding = mCurrentPlayHolder?.binding ?: return
        ImageView(requireActivity()).apply {
            Glide.with(this@AnswerFragment).asGif().load(R.drawable.q_icon_answer)
                .into(this)

            val param = ConstraintLayout.LayoutParams(100f.dpToPx().toInt(), 100f.dpToPx().toInt())
            param.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            param.topToTop = ConstraintLayout.LayoutParams.PARENT_ID

            // The guide points at answer1 when its text equals rightAnswer, and otherwise at
            // answer2.
            val answerView = if (itemBinding.answer1.text.toString() == question.rightAnswer) {
                itemBinding.answer1
            } else {
                itemBinding.answer2
            }

            val location = IntArray(2)
            answerView.getLocationInWindow(location)

            // Window coordinates become margins from the root's top-left. For example, at density
            // 2 an answer at (40, 900) px gives leftMargin 40+256=296 and topMargin 900-60=840.
            param.leftMargin = location[0] + 128f.dpToPx().toInt()
            param.topMargin = location[1] - 30f.dpToPx().toInt()
            mBinding.root.addView(this, param)

            // The guide is kept so the next selection or answer can remove it.
            mGuideView = this
        }
    }

    internal fun onReceiveReward() {
        mGuideView?.removeFromParent()

        mVideoView?.pause()
        // This flag stops onResume from restarting playback while the reward dialog is up.
        mPauseByManual = true

        lifecycleScope.launch {
            val code = "DVQ0001"
            val rewardAd = AdManager.getRewardAd()

            // The ad unit id and the eCPM, truncated to an Int (12.7 becomes "12"), are sent with
            // the claim. A missing ad sends empty strings, and a failed claim falls back to
            // MaxAppReward.empty().
            val response = apiService().claimMaxReward(
                code,
                rewardAd?.unitId.orEmpty(),
                rewardAd?.ecpm?.toInt()?.toString().orEmpty(),
            ).requestSimple() ?: MaxAppReward.empty()

            RewardDialog(
                requireActivity(),
                code,
                response.redAmount,
                response.onlyRedAmount,
                response.coinAmount
            ) {
                // On success, the code waits until the fragment is resumed and then scrolls one
                // viewport height, so the pager moves to the next question.
                if (it.isSuccess) {
                    lifecycleScope.launch {
                        withResumed {
                            mBinding.recyclerView.smoothScrollBy(0, mBinding.recyclerView.measuredHeight)
                        }
                    }
                }
            }.show()
        }
    }
}
