/*
 * Hosts a video player fragment that VideoEngine supplies, and is registered under the
 * "/app/video" route. The engine is built only after the ad SDK has finished initializing, either
 * at once or when a sticky AdInitCompletedEvent arrives. The engine's playback and record
 * callbacks start or cancel a circle countdown through CountDownManager, which is tied to the view
 * lifecycle. mIsPlaying stops a second start while one is already running. Pause, resume, hidden
 * and visibility changes are forwarded to the engine's fragment, and CircleFloatView is paused or
 * resumed along with it.
 */
package com.lorsalin.video.ui

import i5.AdSdk
import analytics.Analytics
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alibaba.android.arouter.facade.annotation.Route
import com.lorsalin.video.CountDownManager
import com.lorsalin.video.R
import com.lorsalin.video.base.BaseFragment
import com.lorsalin.video.common.AdManager
import com.lorsalin.video.databinding.FragmentHomeBinding
import com.lorsalin.video.flowbus.AdInitCompletedEvent
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.ui.viewmodel.UserManager

@Route(path = "/app/video")
class HomeFragment : BaseFragment() {

    /**
     * This stays null until initVideo runs, so every null-safe use before ad init does nothing.
     */
    private var mVideoEngine: VideoEngine? = null
    private val mBinding by lazy {
        FragmentHomeBinding.inflate(layoutInflater)
    }

    /**
     * requireActivity throws unless the fragment is attached, so the first access must happen
     * while it is attached.
     */
    private val mCircleFloat by lazy {
        CircleFloatView(requireActivity())
    }

    /**
     * This is true between a start or resume callback and the next stop, pause or complete
     * callback.
     */
    private var mIsPlaying = false

    private fun initVideo() {
        // A recreated view makes a new engine, so the one before it is released first.
        mVideoEngine?.release()
        VideoEngine(object : VideoEngine.VideoPlayerListener {
            // onStartRecord runs before the flag is set, because it returns early when the flag is
            // already true.
            override fun onVideoStart() {
                onStartRecord()
                mIsPlaying = true
            }

            override fun onVideoStop() {
                onStopRecord()
                mIsPlaying = false
            }

            override fun onVideoResume() {
                onStartRecord()
                mIsPlaying = true
            }

            override fun onVideoComplete() {
                onStopRecord()
                mIsPlaying = false
            }
        }, object : VideoEngine.VideoRecordListener {
            override fun onRecordStart() {
                onStartRecord()
                mIsPlaying = true
            }

            override fun onRecordStop() {
                onStopRecord()
                mIsPlaying = false
            }

            override fun onRecordResume() {
                onStartRecord()
                mIsPlaying = true
            }

            override fun onVideoPause() {
                onStopRecord()
                mIsPlaying = false
            }
        }).apply {
            mVideoEngine = this
            // When the engine has no fragment, nothing is placed in the container.
            // commitNowAllowingStateLoss commits at once and does not throw if state was already
            // saved.
            getFragment()?.let {
                childFragmentManager.beginTransaction()
                    .replace(R.id.container, it)
                    .commitNowAllowingStateLoss()
            }
        }
    }

    private fun onStartRecord() {
        // For example, onVideoStart starts the countdown and sets the flag, so a later
        // onRecordResume returns here without a second start.
        if (mIsPlaying) return
        CountDownManager.startCircleCountDown(viewLifecycleOwner)
    }

    private fun onStopRecord() {
        // The countdown is cancelled whether or not it was running.
        CountDownManager.cancelCountDown(viewLifecycleOwner)
    }

    fun canBackPress(): Boolean {
        // A missing engine yields false.
        return mVideoEngine?.canBack() == true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return mBinding.root
    }

    override fun onDestroy() {
        // The engine is released when the fragment is destroyed, not when its view is destroyed.
        mVideoEngine?.release()
        super.onDestroy()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        mVideoEngine?.getFragment()?.onHiddenChanged(hidden)
    }

    override fun onPause() {
        super.onPause()

        mVideoEngine?.getFragment()?.onPause()
        mCircleFloat.pause()
    }

    override fun onResume() {
        super.onResume()

        mVideoEngine?.getFragment()?.onResume()
        mCircleFloat.resume()
    }

    override fun onShow() {
        super.onShow()
        // The full-circle click runs only when an AdManager exists and the feature keyed by
        // circle_count_down is enabled.
        if (mCircleFloat.isFullCircle()) {
            val adFeature = AdManager.getAdManager()
            if (adFeature != null && adFeature.isEnabled(getString(R.string.circle_count_down))) {
                mCircleFloat.onFullCircleClicked()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (AdSdk.isAdInitCompleted()) {
            initVideo()
        } else {
            // Because the subscription is sticky, an event posted before this call is still
            // delivered.
            FlowBus.observe(this, AdInitCompletedEvent, sticky = true) {
                initVideo()
            }
        }

        // One analytics event is sent each time the view is created, chosen by login state.
        if (UserManager.isLoggedIn()) {
            Analytics.onEvent("video_home_show_login")
        } else {
            Analytics.onEvent("video_home_show_un_login")
        }
    }

    /**
     * This returns null when no engine exists yet.
     */
    fun refresh() = mVideoEngine?.refreshPlayer()

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        mVideoEngine?.getFragment()?.setUserVisibleHint(isVisibleToUser)
    }
}
