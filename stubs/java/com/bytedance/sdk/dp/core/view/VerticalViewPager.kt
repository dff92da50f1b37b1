// Stand-in for the video-feed SDK's VerticalViewPager: a ViewPager whose pages lie one below the
// other and move with vertical swipes.
package com.bytedance.sdk.dp.core.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class VerticalViewPager(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    init {
        // Undo the horizontal slide and move each page vertically instead.
        setPageTransformer(false) { page, position ->
            page.translationX = page.width * -position
            page.translationY = page.height * position
        }
        overScrollMode = OVER_SCROLL_NEVER
    }

    /** Swaps the event's axes (scaled to the view), so the horizontal pager reads vertical swipes. */
    private fun swapped(ev: MotionEvent): MotionEvent {
        if (width > 0 && height > 0) {
            ev.setLocation(ev.y / height * width, ev.x / width * height)
        }
        return ev
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val intercepted = super.onInterceptTouchEvent(swapped(ev))
        swapped(ev)
        return intercepted
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean = super.onTouchEvent(swapped(ev))
}
