/*
 * Holds the process-wide Application as instance and follows every activity through lifecycle
 * callbacks registered in onCreate. They keep a list of live activities for finishAllActivities, a
 * started count for isBackground, and the most recently created MainActivity.
 */
package com.lorsalin.video

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.alibaba.android.arouter.launcher.ARouter
import com.lorsalin.video.base.AppPrefs
import com.tencent.mmkv.MMKV

class App : Application() {

    companion object {
        lateinit var instance: App
            private set
    }

    /**
     * Set by the created callback to the newest MainActivity; ActivityCleanup.onActivityDestroyed
     * clears it.
     */
    var mainActivity: MainActivity? = null

    private val activities = mutableListOf<Activity>()
    /**
     * Incremented on each start and decremented on each stop, so it counts activities between
     * onStart and onStop; 0 means none is visible.
     */
    private var startedCount = 0

    override fun onCreate() {
        super.onCreate()
        instance = this
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activities.add(activity)
                if (activity is MainActivity) mainActivity = activity
            }

            override fun onActivityStarted(activity: Activity) {
                startedCount++
            }

            override fun onActivityResumed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {
                startedCount--
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {
                activities.remove(activity)
            }
        })
        // Settings and routes are read before the privacy consent; the SDKs wait for it.
        MMKV.initialize(this)
        ARouter.init(this)
        if (AppPrefs.isPrivacyUserAccepted()) {
            AppInitializer.init(this)
        }
    }

    fun isBackground(): Boolean = startedCount <= 0

    fun finishAllActivities() {
        // Iterates a copy, because each finish can lead to onActivityDestroyed removing entries
        // from the list while it is being walked.
        activities.toList().forEach { it.finish() }
    }
}
