/*
 * Wraps a VideoView with a TikTokView cover on top and keeps the cover in step with playback.
 * setUrl and open load and start a path, while start, pause and release drive the player. The
 * released flag decides when the path must be loaded again.
 */
package com.lorsalin.video.player.custom.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.VideoView

/**
 * A feed video on the platform's VideoView: it plays as soon as it has a url, loops, and tells
 * its OnVideoPlayEndListener each time the video reaches its end.
 */
class TikTokVideoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val player = VideoView(context)
    private val controller = TikTokView(context)
    private var url: String? = null
    /**
     * Starts as true so the first setUrl always opens.
     */
    private var released = true

    /**
     * Polls the position every 300 ms while the video plays and the view is attached; when either
     * stops, the loop ends until start posts it again.
     */
    private val progressUpdate = object : Runnable {
        override fun run() {
            controller.onProgress(player.currentPosition, player.duration)
            if (player.isPlaying && isAttachedToWindow) postDelayed(this, 300)
        }
    }

    init {
        addView(player, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        addView(controller, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        player.setOnPreparedListener { controller.onPrepared() }
        player.setOnCompletionListener {
            // Restarting after the end makes the video loop, so the end listener fires once per
            // pass.
            controller.onPlayEnd()
            player.start()
        }
        player.setOnErrorListener { _, _, _ ->
            controller.onReleased()
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            true
        }
        controller.setOnClickListener { if (player.isPlaying) pause() else start() }
        controller.binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Seeks only when the drag ends; progress is in milliseconds because onProgress
                // sets max to the duration.
                player.seekTo(seekBar.progress)
            }
        })
    }

    fun setUrl(url: String?) {
        // The same URL is a no-op unless released; a null URL is stored, but open then does
        // nothing.
        if (url == this.url && !released) return
        this.url = url
        open()
    }

    fun start() {
        // After release, the path is loaded again before starting.
        if (released) open()
        player.start()
        controller.onPlayStateChanged(playing = true, showPlayButton = false)
        // Removing the callback first ensures two polling loops never run at once.
        removeCallbacks(progressUpdate)
        post(progressUpdate)
    }

    /** Paused by the user or the screen: the play button shows. */
    fun pause() {
        player.pause()
        controller.onPlayStateChanged(playing = false, showPlayButton = true)
    }

    /** Held back before it is on screen: no play button. */
    fun pauseVideo() {
        player.pause()
        controller.onPlayStateChanged(playing = false, showPlayButton = false)
    }

    fun release() {
        removeCallbacks(progressUpdate)
        player.stopPlayback()
        released = true
        controller.onReleased()
    }

    fun setOnVideoPlayEndListener(listener: TikTokView.OnVideoPlayEndListener?) {
        controller.setOnVideoPlayEndListener(listener)
    }

    private fun open() {
        val path = url ?: return
        released = false
        controller.onLoading()
        player.setVideoPath(path)
        player.start()
    }
}
