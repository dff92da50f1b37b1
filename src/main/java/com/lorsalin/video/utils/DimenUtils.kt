/*
 * Converts between dp and pixels, rounding to the nearest whole number by adding 0.5 before
 * truncating; for example, 45 px at density 3 becomes 15 dp.
 */
package com.lorsalin.video.utils

import android.content.res.Resources
import com.lorsalin.video.common.dpToPx

object DimenUtils {
    fun dpToPx(dp: Float): Int = (dp.dpToPx() + 0.5f).toInt()
}

fun Int.pxToDp(): Int = (this / Resources.getSystem().displayMetrics.density + 0.5f).toInt()
