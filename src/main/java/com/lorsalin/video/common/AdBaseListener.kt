/*
 * Adapts the ad SDK's AdShowListener to three app hooks keyed by slot id: show, close and failure.
 * Null slot ids from the SDK reach those hooks as empty strings. Reward, click and completion
 * callbacks are accepted and ignored here, so subclasses override them directly when they need
 * them.
 */
package com.lorsalin.video.common

import i5.AdShowListener

/**
 * Turns the ad SDK's show callbacks into the hooks the app overrides. A failure, from the SDK or
 * because no ad can be had, always ends in onAdFailed.
 */
open class AdBaseListener : AdShowListener {

    override fun onShow(sid: String?, adType: String?, platform: String?, adId: String?, extra: String?) {
        onAdShow(sid.orEmpty())
    }

    override fun onClose(sid: String?, adType: String?, platform: String?, adId: String?, extra: String?) {
        onAdClosed(sid.orEmpty())
    }

    override fun onReward(sid: String?, verified: Boolean, platform: String?, code: Int, adId: String?, adType: String?, token: String?, clientExt: String?) {
    }

    override fun onError(sid: String?, code: Int, message: String?) {
        onAdFailed(sid.orEmpty())
    }

    override fun onAdClicked(slotId: String, adType: String, sourceType: String, eventType: String, materialType: String) {
    }

    override fun onAdCompleted(slotId: String, adType: String, sourceType: String, eventType: String, materialType: String) {
    }

    open fun onAdShow(slotId: String) {}

    open fun onAdClosed(slotId: String) {}

    open fun onAdFailed(slotId: String) {}

    /**
     * Kept apart from onAdFailed so a subclass can treat a missing ad differently from an SDK
     * error.
     */
    open fun onAdUnavailable(slotId: String) {
        onAdFailed(slotId)
    }

    /**
     * Scene reported with a rewarded video; 1 is a plain in-app video.
     */
    open fun getScene(): Int = 1
}
