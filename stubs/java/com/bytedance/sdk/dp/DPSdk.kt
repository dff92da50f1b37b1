// Stand-in for the video-feed SDK (a content service that can't be had here): createDraw gives a
// widget whose fragment pages vertically through a few plain video pages. The shown page "plays"
// for VIDEO_MS while the fragment is resumed, shown and visible, then completes and replays; each
// step is reported to the IDPDrawListener.
package com.bytedance.sdk.dp

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bytedance.sdk.dp.core.view.VerticalViewPager

object DPSdk {
    fun createDraw(listener: IDPDrawListener): IDPWidget = DrawFragment().also { it.listener = listener }
}

interface IDPWidget {
    fun getFragment(): Fragment

    /** True while the first video shows: the feed has nothing of its own to go back to. */
    fun canBackPress(): Boolean

    /** Goes back to the first video and reloads the feed. */
    fun backRefresh()

    /** Reloads the feed and plays from the first video. */
    fun refresh()

    fun destroy()
}

abstract class IDPDrawListener {
    open fun onDPVideoPlay() {}
    open fun onDPVideoPause() {}
    open fun onDPVideoContinue() {}
    open fun onDPVideoCompletion() {}
    open fun onDPVideoOver() {}
}

class DrawFragment : Fragment(), IDPWidget {

    companion object {
        const val VIDEO_MS = 15_000L
        private const val PAGES = 10
        private val COLORS = intArrayOf(0xFF37474F.toInt(), 0xFF4E342E.toInt(), 0xFF1A237E.toInt(), 0xFF004D40.toInt())
    }

    internal var listener: IDPDrawListener? = null
    private val handler = Handler(Looper.getMainLooper())
    private var pager: VerticalViewPager? = null
    private var batch = 0
    private var resumedByHost = false
    private var hiddenByHost = false
    private var visibleHint = true
    private var started = false
    private var playing = false
    private var remainingMs = VIDEO_MS
    private var playStart = 0L
    private val completion = Runnable {
        playing = false
        started = false
        remainingMs = VIDEO_MS
        listener?.onDPVideoCompletion()
        updatePlayback()
    }

    override fun getFragment(): Fragment = this

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.ttdp_frag_draw, container, false)
        pager = root.findViewById<VerticalViewPager>(R.id.ttdp_draw_pager).apply {
            adapter = Pages()
            addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    stopVideo()
                    updatePlayback()
                }
            })
        }
        return root
    }

    private inner class Pages : PagerAdapter() {
        override fun getCount() = PAGES

        override fun isViewFromObject(view: View, obj: Any) = view === obj

        override fun getItemPosition(obj: Any) = POSITION_NONE

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page = TextView(container.context).apply {
                text = "视频 ${batch * PAGES + position + 1}"
                textSize = 24f
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setBackgroundColor(COLORS[(batch + position) % COLORS.size])
            }
            container.addView(page)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }

    /** Plays (or continues) the shown video when it may play, pauses it when it may not. */
    private fun updatePlayback() {
        val mayPlay = pager != null && resumedByHost && !hiddenByHost && visibleHint
        if (mayPlay && !playing) {
            playing = true
            playStart = SystemClock.uptimeMillis()
            handler.postDelayed(completion, remainingMs)
            if (started) listener?.onDPVideoContinue() else listener?.onDPVideoPlay()
            started = true
        } else if (!mayPlay && playing) {
            playing = false
            handler.removeCallbacks(completion)
            remainingMs -= SystemClock.uptimeMillis() - playStart
            listener?.onDPVideoPause()
        }
    }

    /** Ends the shown video (it was swiped away, reloaded or destroyed). */
    private fun stopVideo() {
        handler.removeCallbacks(completion)
        val wasStarted = started
        playing = false
        started = false
        remainingMs = VIDEO_MS
        if (wasStarted) listener?.onDPVideoOver()
    }

    override fun onResume() {
        super.onResume()
        resumedByHost = true
        updatePlayback()
    }

    override fun onPause() {
        super.onPause()
        resumedByHost = false
        updatePlayback()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        hiddenByHost = hidden
        updatePlayback()
    }

    @Deprecated("Deprecated in Java")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        @Suppress("DEPRECATION")
        super.setUserVisibleHint(isVisibleToUser)
        visibleHint = isVisibleToUser
        updatePlayback()
    }

    override fun onDestroyView() {
        stopVideo()
        pager = null
        super.onDestroyView()
    }

    override fun canBackPress(): Boolean = (pager?.currentItem ?: 0) == 0

    override fun backRefresh() {
        refresh()
    }

    override fun refresh() {
        val pager = pager ?: return
        stopVideo()
        batch++
        pager.adapter?.notifyDataSetChanged()
        pager.setCurrentItem(0, false)
        updatePlayback()
    }

    override fun destroy() {
        stopVideo()
        listener = null
    }
}
