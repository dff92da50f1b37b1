/*
 * Draws a full track ring with an arc on top, both inset by half the stroke width so the stroke
 * stays inside the padded bounds. Progress is clamped to 0..1 and scaled to a sweep angle, and
 * every setter invalidates so the next draw uses the new value.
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
 * A ring that fills clockwise from the top; progress runs from 0 to 1.
 */
class CircleProgress @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private var current = 0f
    private val oval = RectF()
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // The track is translucent white.
        color = Color.argb(0x66, 0xff, 0xff, 0xff)
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = Color.RED
    }

    val progress: Float get() = current

    init {
        // The default stroke is 3 dp in whole pixels, for example 9 px at density 3.
        setStrokeWidth((3 * resources.displayMetrics.density).toInt())
    }

    fun setProgress(progress: Float) {
        // Values outside 0..1 are clamped, so 1.5 draws a full ring and -0.2 draws none.
        current = progress.coerceIn(0f, 1f)
        invalidate()
    }

    fun setProgressColor(color: Int) {
        progressPaint.color = color
        invalidate()
    }

    fun setStrokeWidth(width: Int) {
        trackPaint.strokeWidth = width.toFloat()
        progressPaint.strokeWidth = width.toFloat()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Half of a stroke lies outside the arc's path, so insetting by that much keeps it within
        // the view; a 9 px stroke is inset 4.5 px.
        val inset = progressPaint.strokeWidth / 2
        oval.set(paddingLeft + inset, paddingTop + inset, width - paddingRight - inset, height - paddingBottom - inset)
        canvas.drawArc(oval, 0f, 360f, false, trackPaint)
        // In Canvas, 0 degrees points right, so -90 starts at the top; a progress of 0.25 sweeps
        // 90 degrees clockwise.
        canvas.drawArc(oval, -90f, 360f * current, false, progressPaint)
    }
}
