/*
 * A view that draws one frame of the buffering animation from the clock and requests the next
 * frame itself.
 */
package com.lorsalin.video.player.custom.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

/**
 * Buffering line: a bar that grows from the middle to the full width and fades, over and over,
 * while it is shown.
 */
class HorizontalProgress @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val cycleMs = 800L

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Time alone sets the frame: 400 ms into the 800 ms cycle gives fraction 0.5, a bar across
        // the middle half at alpha 127.
        val fraction = (SystemClock.uptimeMillis() % cycleMs) / cycleMs.toFloat()
        val half = width * fraction / 2
        paint.alpha = (255 * (1 - fraction)).toInt()
        canvas.drawRect(width / 2f - half, 0f, width / 2f + half, height.toFloat(), paint)
        // Frames stop being requested once the view is not shown.
        if (isShown) postInvalidateOnAnimation()
    }
}
