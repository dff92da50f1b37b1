/*
 * Paints a full-width rounded track, then the same shape cut to progress/maxProgress of the width,
 * with a corner radius of half the height for pill-shaped ends.
 */
package com.lorsalin.video.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Horizontal bar of the invite rows: a rounded track filled up to progress of maxProgress.
 */
class LineProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FFE5CC") }
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FF5A2E") }
    private val rect = RectF()
    private var maxProgress = 100f

    private var progress = 0

    fun setMaxProgress(max: Float) {
        maxProgress = max
        invalidate()
    }

    fun setProgress(value: Int) {
        progress = value
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val r = height / 2f
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, r, r, trackPaint)
        // A non-positive max draws no bar, and the ratio is clamped: 30 of 20 gives 1, a full bar,
        // and 5 of 20 gives 0.25.
        val ratio = if (maxProgress > 0) (progress / maxProgress).coerceIn(0f, 1f) else 0f
        // The track rectangle is reused, and only its right edge moves to the bar's end.
        rect.right = width * ratio
        canvas.drawRoundRect(rect, r, r, barPaint)
    }
}
