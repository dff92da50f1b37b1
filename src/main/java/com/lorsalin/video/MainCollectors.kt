/*
 * Flow collectors that turn Boolean emissions into screen changes on the hosting activity: barrage
 * on or off, balance bar shown or gone, the video red entrance shown breathing or hidden, and a
 * delayed ad refresh after a failed load. Each looks its views up by id on every emission, so
 * those views must exist in the activity's layout when a value arrives.
 */
package com.lorsalin.video

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.lorsalin.video.common.AdManager
import com.lorsalin.video.common.BarrageHelper
import com.lorsalin.video.common.startBreath
import com.lorsalin.video.common.stopBreath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Runs the barrage while the video tab shows with the switch on, and stops it otherwise. */
class VideoBarrageCollector(private val activity: AppCompatActivity) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            BarrageHelper.start(activity.lifecycleScope, activity.findViewById<ConstraintLayout>(R.id.barrageLayout))
        } else {
            BarrageHelper.stop()
        }
    }
}

/** Shows the balance bar on the tabs that have it. */
class AmountShowCollector(private val activity: Activity) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        activity.findViewById<View>(R.id.balance).visibility = if (value) View.VISIBLE else View.GONE
    }
}

/** When no ad could be had, asks again after a while, as long as the screen lives. */
class AdResultCollector(private val activity: Activity, private val scope: CoroutineScope) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) {
            scope.launch {
                // Only a false result schedules a retry, 30 seconds later, in the given scope;
                // each false value starts its own retry, and cancelling the scope drops any that
                // are pending.
                delay(30_000)
                if (!activity.isFinishing) AdManager.refreshAd()
            }
        }
    }
}

/** Shows the video red entrance, breathing, or hides it. */
class VideoRedCollector(private val activity: Activity) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val view = activity.findViewById<View>(R.id.videoRed)
        if (value) {
            view.visibility = View.VISIBLE
            view.startBreath()
        } else {
            // Breathing stops before hiding, so the repeating animator is cancelled rather than
            // left running on a gone view.
            view.stopBreath()
            view.visibility = View.GONE
        }
    }
}
