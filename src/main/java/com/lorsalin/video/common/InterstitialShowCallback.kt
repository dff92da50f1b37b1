/*
 * Only the close hook is overridden; shows and failures keep AdBaseListener's empty defaults.
 */
package com.lorsalin.video.common

/**
 * A shown interstitial is used up, so the next one is loaded once it closes.
 */
internal class InterstitialShowCallback : AdBaseListener() {

    override fun onAdClosed(slotId: String) {
        AdManager.loadInterstitial()
    }
}
