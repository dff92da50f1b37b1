/*
 * Runs as a user-loaded callback: for a non-null user it clears and re-requests TaskManager's
 * reward task data, then collects it on the main thread until the first non-null value arrives.
 * From that task it picks the first red item whose status is 0 and may open TransActivity with a
 * RedRainNotifyHolder for that item's hour.
 */
package com.lorsalin.video.net

import androidx.lifecycle.asFlow
import com.lorsalin.video.App
import com.lorsalin.video.base.TransActivity
import com.lorsalin.video.ui.viewmodel.TaskManager
import model.UserInfo
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.Calendar

object RedRainTaskCallback : (UserInfo?) -> Unit {

    override fun invoke(data: UserInfo?) {
        onUserLoaded(data)
    }

    private fun onUserLoaded(data: UserInfo?) {
        if (data == null) return
        // Clearing first means the collector only acts on the value that TaskManager.requestTasks()
        // sets, never on earlier data.
        TaskManager.rewardTaskData.postValue(null)
        TaskManager.requestTasks()
        MainScope().launch {
            TaskManager.rewardTaskData.asFlow().collect { task ->
                if (task != null) {
                    val redItems = task.cashRedItems
                    val status = task.statuses
                    val size = Math.min(redItems?.size ?: 0, status?.size ?: 0)
                    val times = task.times?.split(",")
                    // Falls back to index 0 when no status is 0; statuses [1,0,0] with times
                    // "9,12,20" give index 1 and hour 12.
                    val targetIndex = (0 until size).firstOrNull { status?.get(it) == 0 } ?: 0
                    if (targetIndex >= 0) {
                        val time = (times?.get(targetIndex)?.toInt()) ?: 0
                        val calendar = Calendar.getInstance().also {
                            it.set(Calendar.HOUR_OF_DAY, time)
                        }
                        // Only the hour is set, so the calendar keeps today's date and the current
                        // minutes; any difference under 3,600,000 ms, negative ones included,
                        // shows the notice.
                        val shouldShow = task.time - calendar.timeInMillis < 60L * 60 * 1000
                        if (shouldShow) {
                            TransActivity.startOuter(App.instance, RedRainNotifyHolder(time))
                        }
                    }
                    // Stop collecting once a task update has been handled
                    this.cancel()
                }
            }
        }
    }
}
