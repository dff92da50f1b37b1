/*
 * Clears AdManager's interstitial loading flag whether the load succeeds or fails, and does
 * nothing else.
 */
package com.lorsalin.video.common

import i5.AdLoadCallback

internal class InterstitialLoadCallback : AdLoadCallback {

    override fun onSuccess(userId: String) {
        AdManager.setInterLoading(false)
    }

    override fun onError(error: String) {
        AdManager.setInterLoading(false)
    }
}
