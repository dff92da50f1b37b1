/*
 * Clears App.mainActivity when the destroyed activity is the one it points to; other activities
 * leave it unchanged.
 */
package com.lorsalin.video.base

import android.app.Activity
import com.lorsalin.video.App

object ActivityCleanup {
    fun onActivityDestroyed(activity: Activity) {
        val app = App.instance
        if (app.mainActivity === activity) {
            app.mainActivity = null
        }
    }
}
