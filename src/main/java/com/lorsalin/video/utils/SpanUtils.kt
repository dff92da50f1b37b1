/*
 * Appends text to one SpannableStringBuilder and remembers where the latest append began, so every
 * style call spans exactly that piece. Call append, then any style calls, then create.
 */
package com.lorsalin.video.utils

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

/**
 * Builds styled text piece by piece; each style call applies to the piece appended last.
 */
class SpanUtils {
    private val builder = SpannableStringBuilder()
    /**
     * Start offset of the latest append; a style call made before any append spans from 0 to 0.
     */
    private var start = 0

    fun append(text: CharSequence): SpanUtils {
        start = builder.length
        builder.append(text)
        return this
    }

    fun setForegroundColor(color: Int): SpanUtils = span(ForegroundColorSpan(color))

    fun setBold(): SpanUtils = span(StyleSpan(Typeface.BOLD))

    fun setFontSize(size: Int, isDp: Boolean = false): SpanUtils = span(AbsoluteSizeSpan(size, isDp))

    /**
     * Returns the live builder, not a copy, so later appends on this SpanUtils still change it.
     */
    fun create(): SpannableStringBuilder = builder

    private fun span(what: Any): SpanUtils {
        // Exclusive flags keep text inserted at either edge out of the span; for example, after
        // append("a") and append("bc"), setBold spans offsets 1 to 3.
        builder.setSpan(what, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }
}
