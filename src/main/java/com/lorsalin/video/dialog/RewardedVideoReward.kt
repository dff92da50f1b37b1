/*
 * Claims the rewarded-video task reward from the server and a coin reward in parallel. It then
 * either reports failure through the dialog or refreshes tasks and reports the coins earned.
 */
package com.lorsalin.video.dialog

import android.content.Context
import com.lorsalin.video.R
import com.lorsalin.video.common.showToastRes
import com.lorsalin.video.net.EventReporter
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.requestSimple
import com.lorsalin.video.net.toJsonRequestBody
import com.lorsalin.video.common.getCoinReward
import com.lorsalin.video.appContext
import com.lorsalin.video.ui.viewmodel.TaskManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.rewardVideoSimple(
    dialog: RewardGetDialog,
    handler: RewardDialogScope,
    context: Context?,
) {
    val appRewardDeferred = async {
        apiService().claimTaskReward(
            mapOf("taskCode" to "DVR0001", "rewardType" to 3).toJsonRequestBody()
        ).requestSimple()
    }

    val coinDeferred = async {
        // The coin report's base amount is set to the dialog's reward amount, and a null context
        // falls back to appContext.
        getCoinReward(handler.getReport().apply { baseAmount = dialog.rewardAmount }, context ?: appContext)
    }

    val coinResult = coinDeferred.await()
    val coins = coinResult?.coinAmount ?: 0L
    val appReward = appRewardDeferred.await()
    appReward?.dispatch()

    // Failure needs both claims to be null; if only the app reward succeeded, coins is 0 and the
    // three reports log 0.
    if (coinResult == null && appReward == null) {
        dialog.onResult?.invoke(false)
        R.string.toast_reward_timeout.showToastRes()
        return
    }

    TaskManager.requestTasks(false)

    EventReporter.reportCoinEarned(coins)
    EventReporter.reportCoinEarnedAd(coins)
    EventReporter.reportCoinEarnedTotal(coins)
}
