/*
 * Binds one load to its slot, activity and RewardAdHandler, and clears AdManager's stored loading
 * dialog on either outcome.
 */
package com.lorsalin.video.common

import android.app.Activity
import i5.AdFeature
import i5.AdLoadCallback

/**
 * Loads a rewarded video on demand: the loading dialog goes away either way, and the video is shown
 * as soon as it is loaded.
 */
internal class RewardShowCallback(
    private val manager: AdFeature,
    private val slotId: String,
    private val activity: Activity,
    private val listener: RewardAdHandler
) : AdLoadCallback {

    override fun onSuccess(userId: String) {
        hideDialog()
        // Stores the first loaded ad for the slot, or null when the SDK returns none, before
        // showing it through the same listener.
        AdManager.setRewardAd(manager.getAds(slotId)?.firstOrNull())
        manager.show(activity, null, slotId, listener)
    }

    override fun onError(error: String) {
        hideDialog()
        // A load error reaches the listener as onAdFailed, the same hook a show error ends in.
        listener.onAdFailed(slotId)
    }

    private fun hideDialog() {
        AdManager.getDialog()?.dismiss()
        AdManager.setDialog(null)
    }
}
