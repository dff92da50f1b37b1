package com.lorsalin.video.dialog

import com.lorsalin.video.common.AdManager
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.requestSimple

internal suspend fun claimAdShowSimpleReward(dialog: RewardGetDialog) {
    // Sends the current reward ad's unitId and ecpm; without one, both are empty strings.
    val response = apiService().claimMaxReward(
        "DVR0001",
        AdManager.getRewardAd()?.unitId ?: "",
        AdManager.getRewardAd()?.ecpm?.toInt()?.toString() ?: "",
    )

    val maxAppReward = response.requestSimple()

    // When the claim returns no reward, the dialog's own amount is used instead.
    val reward = maxAppReward?.redAmount ?: dialog.rewardAmount
}
