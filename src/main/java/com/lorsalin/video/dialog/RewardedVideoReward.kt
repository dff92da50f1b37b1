package com.lorsalin.video.dialog

import android.content.Context
import com.lorsalin.video.R
import com.lorsalin.video.common.showToastRes
import com.lorsalin.video.net.EventReporter
import com.lorsalin.video.net.getApiService
import com.lorsalin.video.net.requestSimple
import com.lorsalin.video.ui.viewmodel.TaskManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.rewardVideoSimple(
    dialog: RewardGetDialog,
    scope: RewardDialogScope,
    context: Context?,
) {
    // Both requests run at the same time; the coin result is awaited first.
    val appRewardDeferred = async {
        getApiService().claimRewardSimple(
            mapOf("taskCode" to "DVR0001", "rewardType" to 3)
        ).requestSimple()
    }

    val coinDeferred = async {
        scope.requestCoinReward(dialog.rewardAmount)
    }

    val coinResult = coinDeferred.await()
    // A missing coin result counts as zero coins in the reports below.
    val coins = coinResult?.coins ?: 0L
    val appReward = appRewardDeferred.await()
    appReward?.dispatch()

    // The claim fails only when both requests return nothing; either one succeeding is enough.
    if (coinResult == null && appReward == null) {
        dialog.onResult?.invoke(false)
        showToastRes(
            R.string.toast_reward_timeout
        )
        return
    }

    // The task list is reloaded only after a claim that did not fail.
    TaskManager.requestTasks(false)

    EventReporter.reportCoins(coins)
    EventReporter.reportReward(coins)
    EventReporter.reportSuccess(coins)
}
