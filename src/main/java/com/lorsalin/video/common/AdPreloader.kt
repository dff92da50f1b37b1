/*
 * Forwards interstitial preloading to the app's AdManager and does nothing else.
 */
package com.lorsalin.video.common

/**
 * Reached from code where the SDK's own AdManager takes the name.
 */
object AdPreloader {

    fun loadInterstitial() {
        AdManager.loadInterstitial()
    }
}
