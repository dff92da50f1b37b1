/*
 * The cover's state switches: each on* call sets which of the thumbnail, buffering line, play
 * button and progress bar show. TikTokVideoView calls them in order for loading, prepared,
 * progress ticks, end and release.
 */
package com.lorsalin.video.player.custom.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.view.isVisible
import com.lorsalin.video.databinding.LayoutTikViewBinding

/**
 * The cover over a feed video: thumbnail until the first frame, buffering line, play button while
 * paused, and a progress bar at the bottom.
 */
class TikTokView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    interface OnVideoPlayEndListener {
        fun onVideoPlayEnd()
    }

    /**
     * Inflated straight into this layout; TikTokVideoView reaches the seek bar through this
     * binding.
     */
    val binding = LayoutTikViewBinding.inflate(LayoutInflater.from(context), this)
    private var playEndListener: OnVideoPlayEndListener? = null

    fun setOnVideoPlayEndListener(listener: OnVideoPlayEndListener?) {
        playEndListener = listener
    }

    fun onLoading() {
        binding.ivThumb.isVisible = true
        binding.loading.isVisible = true
        binding.playBtn.isVisible = false
        binding.seekBar.progress = 0
    }

    fun onPrepared() {
        binding.ivThumb.isVisible = false
        binding.loading.isVisible = false
    }

    fun onPlayStateChanged(playing: Boolean, showPlayButton: Boolean) {
        // Playing always hides the button; when paused, it shows only if asked.
        binding.playBtn.isVisible = !playing && showPlayButton
    }

    fun onProgress(position: Int, duration: Int) {
        // Before the duration is known it is 0 or less and the tick is ignored; otherwise position
        // 1500 of 6000 fills a quarter of the bar.
        if (duration <= 0) return
        binding.seekBar.max = duration
        binding.seekBar.progress = position
    }

    fun onPlayEnd() {
        playEndListener?.onVideoPlayEnd()
    }

    fun onReleased() {
        binding.ivThumb.isVisible = true
        binding.loading.isVisible = false
        binding.playBtn.isVisible = false
    }
}
