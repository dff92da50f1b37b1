/*
 * Coordinates an interstitial slot and a rewarded-video slot through the ad SDK, which is
 * reachable only once AdSdk reports it is initialized. The slot ids come from string resources.
 * Each load method refuses to start while its loading flag is set, and sets the flag after issuing
 * the request. RewardLoadCallback or resetLoadingFlags clears the reward flag again. Reward
 * results are kept in rewardAd. Availability is published through a replaying shared flow.
 * refreshAd publishes whether a rewarded video exists, and release empties both slot caches and
 * publishes false.
 */
package com.lorsalin.video.common

import android.app.Activity
import android.util.Log
import com.lorsalin.video.App
import com.lorsalin.video.R
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.dialog.LoadingDialog
import com.lorsalin.video.utils.pxToDp
import api.ApiClient
import i5.AdFeature
import i5.AdRequest
import i5.AdSdk
import i5.UserInfo
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

object AdManager {

    /**
     * These flags block a second load request for the same slot while one is pending. Each is set
     * to true right after manager.load is called.
     */
    private var rewardLoading = false
    private var interLoading = false

    private var dialog: LoadingDialog? = null

    private var rewardAd: UserInfo? = null

    /**
     * With replay = 1, a new collector receives the latest availability value at once. The extra
     * buffer slot with DROP_OLDEST means tryEmit never fails, and a newer value replaces an
     * unconsumed older one.
     */
    private val flow = MutableSharedFlow<Boolean>(
        replay = 1,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    private var cachedSlotIds: MutableList<String> = mutableListOf()

    fun setInterLoading(interLoading: Boolean) {
        this.interLoading = interLoading
    }

    fun setRewardLoading(rewardLoading: Boolean) {
        this.rewardLoading = rewardLoading
    }

    fun getDialog(): LoadingDialog? {
        return dialog
    }

    fun setDialog(dialog: LoadingDialog?) {
        this.dialog = dialog
    }

    fun getAdManager(): AdFeature? {
        // Returns null until the SDK is initialized. Callers below either return early or report
        // unavailability when it is null.
        return if (AdSdk.isInitialized()) AdSdk.getInstance() else null
    }

    fun getCachedSlotIds(): List<String> {
        return cachedSlotIds
    }

    fun getResultFlow(): MutableSharedFlow<Boolean> {
        return flow
    }

    fun setRewardAd(ad: UserInfo?) {
        rewardAd = ad
    }

    fun getRewardAd(): UserInfo? {
        return rewardAd
    }

    fun loadInterstitial() {
        val manager = getAdManager() ?: return
        val inter = App.instance.getString(R.string.inter_sid)
        // An already cached ad ends the call. The pending-load check comes after it, so a cached
        // ad wins even while a load is marked as running.
        if (manager.hasAd(inter)) return
        if (interLoading) {
            Log.e("#", "inter is loading")
            return
        }
        val windowWidth = App.instance.resources.displayMetrics.widthPixels
        // The requested width is the screen width in pixels, converted by pxToDp, minus 48; if
        // pxToDp gives 360, the request asks for 312. The main activity is passed when present,
        // otherwise the application.
        manager.load(
            App.instance.mainActivity ?: App.instance,
            AdRequest.Builder()
                .setSlotId(inter)
                .setWidth(windowWidth.pxToDp() - 48)
                .build(),
            InterstitialLoadCallback()
        )
        // Stays true until setInterLoading(false) or resetLoadingFlags runs, and until then every
        // later call returns early.
        interLoading = true
    }

    fun loadReward(callback: ((UserInfo?) -> Unit)? = null) {
        val manager = getAdManager() ?: run {
            callback?.invoke(null)
            return
        }
        val rewardVideo = App.instance.getString(R.string.reward_video_sid)
        // A cached reward ad is answered at once with the first ad of the slot, without starting a
        // new load.
        if (manager.hasAd(rewardVideo)) {
            val ads = getAdManager()?.getAds(rewardVideo)
            rewardAd = ads?.firstOrNull()
            callback?.invoke(rewardAd)
            return
        }
        // While a reward load is pending, this call's callback is never invoked. A caller such as
        // refreshAd therefore publishes nothing for it, and only the pending RewardLoadCallback
        // reports back.
        if (rewardLoading) {
            Log.e("#", "reward is loading")
            return
        }
        manager.load(
            App.instance.mainActivity ?: App.instance,
            AdRequest.Builder().setSlotId(rewardVideo).build(),
            RewardLoadCallback(rewardVideo, callback)
        )
        // RewardLoadCallback clears this flag on both success and error.
        rewardLoading = true
    }

    fun release() {
        getAdManager()?.clearCache(App.instance.getString(R.string.reward_video_sid))
        getAdManager()?.clearCache(App.instance.getString(R.string.inter_sid))
        showToast(App.instance.getString(R.string.not_available))
        // Tells collectors of the flow that no rewarded video is available now.
        flow.tryEmit(false)
    }

    /**
     * Loads both slots and publishes whether a rewarded video can be had.
     */
    fun refreshAd() {
        loadInterstitial()
        // Emits true only when loadReward hands back a non-null ad.
        loadReward { flow.tryEmit(it != null) }
    }

    fun resetLoadingFlags() {
        rewardLoading = false
        interLoading = false
    }

    fun showInterstitial(activity: Activity) {
        val slotId = App.instance.getString(R.string.inter_sid)
        // Nothing is shown when ads are disabled in AppPrefs or no ad is cached. This method never
        // starts a load.
        if (!AppPrefs.isAdEnabled()) return
        if (getAdManager()?.hasAd(slotId) == true) {
            getAdManager()?.show(activity, null, slotId, InterstitialShowCallback())
        }
    }

    fun showRewardVideo(
        activity: Activity,
        listener: RewardAdHandler,
        useCachedAd: Boolean = true
    ) {
        val slotId = App.instance.getString(R.string.reward_video_sid)
        val manager = getAdManager() ?: run {
            listener.onAdUnavailable(slotId)
            return
        }
        if (!AppPrefs.isAdEnabled()) {
            listener.onAdUnavailable(slotId)
            return
        }
        // Passing false for useCachedAd forces a fresh load even when an ad is cached.
        if (useCachedAd && manager.hasAd(slotId)) {
            manager.show(activity, null, slotId, listener)
        } else {
            // Before a fresh load, a non-null forbidden-all result from ApiClient stops here and
            // shows its client message. The listener gets no call in that case.
            val forbiddenAll = ApiClient.getInstance().getForbiddenAll()
            if (forbiddenAll != null) {
                showToastGravity(forbiddenAll.clientMessage)
                return
            }
            // The dialog is stored in the shared dialog field, so it stays reachable through
            // getDialog while RewardShowCallback waits for the load.
            dialog = LoadingDialog(activity).apply { show() }
            manager.load(
                activity,
                AdRequest.Builder().setSlotId(slotId).build(),
                RewardShowCallback(manager, slotId, activity, listener)
            )
        }
    }
}
