/*
 * Owns one feed widget from the feed SDK, created with the engine, and exposes its fragment,
 * refresh, back handling and teardown. Play, continue, completion and over events go to the player
 * listener; pause goes to the record listener.
 */
package com.lorsalin.video.ui

import androidx.fragment.app.Fragment
import com.bytedance.sdk.dp.DPSdk
import com.bytedance.sdk.dp.IDPDrawListener
import com.bytedance.sdk.dp.IDPWidget

/**
 * The video tab's feed: creates the feed widget and turns its play events into the two listeners.
 */
class VideoEngine(
    private val playerListener: VideoPlayerListener,
    private val recordListener: VideoRecordListener
) {

    interface VideoPlayerListener {
        fun onVideoStart()
        fun onVideoStop()
        fun onVideoResume()
        fun onVideoComplete()
    }

    interface VideoRecordListener {
        fun onRecordStart()
        fun onRecordStop()
        fun onRecordResume()
        fun onVideoPause()
    }

    private var widget: IDPWidget? = DPSdk.createDraw(object : IDPDrawListener() {
        override fun onDPVideoPlay() = playerListener.onVideoStart()

        override fun onDPVideoPause() = recordListener.onVideoPause()

        override fun onDPVideoContinue() = playerListener.onVideoResume()

        override fun onDPVideoCompletion() = playerListener.onVideoComplete()

        override fun onDPVideoOver() = playerListener.onVideoStop()
    })

    fun getFragment(): Fragment? = widget?.getFragment()

    /**
     * True when back may leave the tab; otherwise the feed takes this back press and returns to
     * its first video.
     */
    fun canBack(): Boolean {
        // After release there is no widget, so back is always allowed.
        val feed = widget ?: return true
        if (feed.canBackPress()) return true
        feed.backRefresh()
        return false
    }

    fun refreshPlayer() {
        widget?.refresh()
    }

    fun release() {
        widget?.destroy()
        // Cleared so every later call is a no-op and getFragment returns null.
        widget = null
    }
}
