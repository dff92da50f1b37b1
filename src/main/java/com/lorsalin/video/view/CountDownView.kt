/*
 * Formats a millisecond count as hours, minutes and seconds; negative counts show as 00:00:00.
 */
package com.lorsalin.video.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import java.util.Locale

/**
 * Shows a remaining time in milliseconds as HH:MM:SS.
 */
class CountDownView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    fun setTime(millis: Long) {
        val seconds = millis.coerceAtLeast(0L) / 1000
        // For example, 3,725,000 ms is 3725 s, which prints 01:02:05; hours are not capped at 24,
        // and Locale.US keeps the digits ASCII.
        text = String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    fun reset() {
        setTime(0L)
    }
}
