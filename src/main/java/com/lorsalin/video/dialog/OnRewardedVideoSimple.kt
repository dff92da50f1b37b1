/*
 * Handles the result of a rewarded video for a BoxDialog. On success it reports the coins three
 * ways, posts a GotRedAndCoinEvent, and calls the callback with true. On a null result it shows an
 * error toast and calls the callback with false.
 */
package com.lorsalin.video.dialog

import android.content.Context
import com.lorsalin.video.R
import com.lorsalin.video.common.showToastRes
import com.lorsalin.video.entity.AppReward
import com.lorsalin.video.entity.AppTask
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.flowbus.GotRedAndCoinEvent
import com.lorsalin.video.net.EventReporter
import reward.RewardResult

private suspend fun BoxDialog.onRewardedVideoSimple(
    task: AppTask,
    context: Context,
    reward: RewardResult?
) {
    // Null stands for a failed reward, and only then is the error toast shown.
    if (reward != null) {
        EventReporter.reportCoinEarned(reward.coinAmount)
        EventReporter.reportCoinEarnedTotal(reward.coinAmount)
        EventReporter.reportCoinEarnedAd(reward.coinAmount)
        FlowBus.post(GotRedAndCoinEvent, AppReward.from(reward))
        // The callback may be null, so each branch invokes it only if it is set.
        callback?.invoke(true)
    } else {
        R.string.reward_error.showToastRes()
        callback?.invoke(false)
    }
}
