/*
 * Pairs a LinearLayoutManager with a PagerSnapHelper so scrolling settles on single pages, and
 * turns RecyclerView callbacks into page events. A child attaching while it is the only child
 * reports the first layout, a child detaching reports a release with the last scroll direction,
 * and the idle scroll state reports the snapped page compared with the one before. The snap helper
 * and child listener are installed when the RecyclerView attaches and removed when it detaches.
 */
package com.lorsalin.video.view

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * A list that moves one full-size page at a time and reports which page settled.
 */
class ViewPagerLayoutManager(context: Context, orientation: Int) :
    LinearLayoutManager(context, orientation, false) {

    interface OnViewPagerListener {
        /** The first page is laid out (again after the data was replaced). */
        fun onInitComplete()

        /** A page left the screen; isNext when the list moved on to a later page. */
        fun onPageRelease(isNext: Boolean, position: Int)

        /** A page settled: isBottom for the list's last page, isLast when it came back to an earlier one. */
        fun onPageSelected(position: Int, isBottom: Boolean, isLast: Boolean)
    }

    private val snapHelper = PagerSnapHelper()
    private var listener: OnViewPagerListener? = null
    /**
     * Signed delta of the latest scroll step, positive toward later items; it decides isNext for
     * released pages.
     */
    private var drift = 0
    /**
     * The page last reported as settled; it is NO_POSITION until a first page attaches.
     */
    private var selected = RecyclerView.NO_POSITION

    private val childListener = object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            // A single attached child means the first page has just been laid out, so it becomes
            // the selected page.
            if (childCount == 1) {
                selected = getPosition(view)
                listener?.onInitComplete()
            }
        }

        override fun onChildViewDetachedFromWindow(view: View) {
            // A drift of 0, as before any scroll, counts as moving on.
            listener?.onPageRelease(drift >= 0, getPosition(view))
        }
    }

    fun setOnViewPagerListener(listener: OnViewPagerListener?) {
        this.listener = listener
    }

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        snapHelper.attachToRecyclerView(view)
        view.addOnChildAttachStateChangeListener(childListener)
    }

    override fun onDetachedFromWindow(view: RecyclerView, recycler: RecyclerView.Recycler) {
        view.removeOnChildAttachStateChangeListener(childListener)
        snapHelper.attachToRecyclerView(null)
        super.onDetachedFromWindow(view, recycler)
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        // Only the idle state picks a page, so drags and flings in progress report nothing.
        if (state != RecyclerView.SCROLL_STATE_IDLE) return
        val view = snapHelper.findSnapView(this) ?: return
        val position = getPosition(view)
        // With 4 selected and 3 snapped, back is true; settling on the same page again reports it
        // once more with back false.
        val back = selected != RecyclerView.NO_POSITION && position < selected
        selected = position
        listener?.onPageSelected(position, position == itemCount - 1, back)
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        // The delta is recorded before scrolling, so detach callbacks during this scroll see its
        // direction.
        drift = dy
        return super.scrollVerticallyBy(dy, recycler, state)
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        drift = dx
        return super.scrollHorizontallyBy(dx, recycler, state)
    }
}
