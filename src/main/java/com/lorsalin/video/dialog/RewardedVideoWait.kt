/*
 * Suspends until the context's lifecycle is resumed, then posts a reward-success event carrying
 * the coins and reward type. A context that is not a LifecycleOwner throws ClassCastException.
 */
package com.lorsalin.video.dialog

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.withResumed
import com.lorsalin.video.entity.AppReward
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.flowbus.RewardSuccessDialogShowEvent

internal suspend fun awaitResumedReward(
    context: Context,
    coins: Long,
    rewardType: Long,
) {
    // Post the success event only once the host is resumed
    (context as LifecycleOwner).lifecycle.withResumed {
        FlowBus.post(RewardSuccessDialogShowEvent, AppReward(coins, rewardType), 300)
    }
}
