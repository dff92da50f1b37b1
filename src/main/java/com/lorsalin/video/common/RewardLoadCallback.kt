/*
 * Finishes a rewarded-video load, and both outcomes clear AdManager's reward loading flag. Success
 * stores the slot's first ad, error stores null, and the optional callback receives that value.
 */
package com.lorsalin.video.common

import i5.AdLoadCallback
import i5.UserInfo

internal class RewardLoadCallback(
    private val slotId: String,
    private val callback: ((UserInfo?) -> Unit)?
) : AdLoadCallback {

    override fun onSuccess(userId: String) {
        AdManager.setRewardLoading(false)
        val ads = AdManager.getAdManager()?.getAds(slotId)
        AdManager.setRewardAd(ads?.firstOrNull())
        callback?.invoke(AdManager.getRewardAd())
    }

    override fun onError(error: String) {
        AdManager.setRewardLoading(false)
        AdManager.setRewardAd(null)
        callback?.invoke(null)
    }
}
