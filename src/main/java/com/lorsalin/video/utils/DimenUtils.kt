package com.lorsalin.video.utils

import android.content.res.Resources

object DimenUtils {
    fun dpToPx(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}

fun Int.pxToDp(): Int = (this / Resources.getSystem().displayMetrics.density + 0.5f).toInt()
