/*
 * Writes debug messages to Logcat under one fixed tag.
 */
package com.lorsalin.video.utils

import android.util.Log

object LogUtils {
    private const val TAG = "lorsalin"

    fun d(message: String) {
        Log.d(TAG, message)
    }
}
