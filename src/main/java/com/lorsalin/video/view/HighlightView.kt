/*
 * Draws a full-size dim layer with a rounded cutout at the target's current window position, and
 * works that position out again on every draw and every touch. Touches inside the cutout are
 * consumed and fire the callback on release; all others fall through to View's own touch handling.
 */
package com.lorsalin.video.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Guide mask: dims the window and leaves a rounded hole over the highlighted view. A tap inside
 * the hole runs the highlight callback; other taps go to the view's own click listener, or to its
 * parent when it has none.
 */
class HighlightView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#B3000000") }
    private val path = Path()
    private val hole = RectF()
    private var target: View? = null
    private var radius = 0f
    private var onHighlightClick: (() -> Unit)? = null

    fun highlight(view: View, radius: Float, onClick: (() -> Unit)?) {
        // Only the reference is kept; the hole follows the target on each draw, so if the target
        // moves, this view must be invalidated.
        target = view
        this.radius = radius
        onHighlightClick = onClick
        invalidate()
    }

    private fun updateHole() {
        // Without a target the hole is empty, so the whole view is dimmed and no touch is caught.
        val view = target ?: return hole.setEmpty()
        val self = IntArray(2).also { getLocationInWindow(it) }
        val other = IntArray(2).also { view.getLocationInWindow(it) }
        // Subtracting this view's window position gives the target's offset in local coordinates;
        // a target at window y 400 over a mask at y 80 gets a hole top of 320.
        val left = (other[0] - self[0]).toFloat()
        val top = (other[1] - self[1]).toFloat()
        hole.set(left, top, left + view.width, top + view.height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        updateHole()
        path.reset()
        // The even-odd fill leaves the region covered by both the rectangle and the rounded
        // rectangle unpainted, which cuts the hole.
        path.fillType = Path.FillType.EVEN_ODD
        path.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        if (!hole.isEmpty) path.addRoundRect(hole, radius, radius, Path.Direction.CW)
        canvas.drawPath(path, paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val callback = onHighlightClick
        if (callback != null) {
            // The hole is computed again because the target may have moved since the last draw.
            updateHole()
            if (hole.contains(event.x, event.y)) {
                if (event.action == MotionEvent.ACTION_UP) callback()
                // Every event inside the hole is consumed, including the down, so the matching up
                // arrives here and runs the callback once.
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
