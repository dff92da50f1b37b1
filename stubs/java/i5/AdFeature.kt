// Stand-in for the ad SDK's ad manager (plain, no ad network): loads fill at once, a slot whose id
// starts with "reward" pays a verified reward when shown, a splash shows a plain card in its
// container for a second. Callbacks come on the main looper.
package i5

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ads.AdManager
import ads.AdRequestParams
import com.`fun`.ad.sdk.FunNativeAd2
import java.util.UUID

class AdFeature internal constructor(private val context: Context) {

    companion object {
        const val PLATFORM = "csj"
        private const val ECPM = 100.0
        private const val SPLASH_MS = 1000L
        private const val NO_AD = 20001
    }

    private val handler = Handler(Looper.getMainLooper())
    private val cache = HashMap<String, MutableList<UserInfo>>()
    private val splashViews = HashMap<String, View>()
    private var sequence = 0

    private fun newAd() = UserInfo((100000 + ++sequence).toString(), ECPM)

    fun hasAd(slotId: String): Boolean = cache[slotId]?.isNotEmpty() == true

    fun getAds(slotId: String): List<UserInfo>? = cache[slotId]?.toList()

    fun load(context: Context, req: AdRequest, cb: AdLoadCallback) {
        val noFill = AdSdk.noFill
        handler.post {
            if (noFill) {
                cb.onError("no fill: ${req.slotId}")
            } else {
                cache.getOrPut(req.slotId) { mutableListOf() }.add(newAd())
                cb.onSuccess(req.slotId)
            }
        }
    }

    /** The slot's first loaded ad as a native ad (used up), or null. */
    fun getNativeAd(slotId: String): FunNativeAd2? {
        val ad = cache[slotId]?.removeFirstOrNull() ?: return null
        return FunNativeAd2("推荐 ${ad.unitId}", "广告")
    }

    fun clearCache(slotId: String) {
        cache.remove(slotId)
    }

    fun show(activity: Activity, container: ViewGroup?, slotId: String, listener: AdShowListener) {
        val ad = cache[slotId]?.removeFirstOrNull()
        if (ad == null || AdSdk.noFill) {
            handler.post { listener.onError(slotId, NO_AD, "no ad") }
            return
        }
        val rewarded = slotId.startsWith("reward")
        val adType = if (rewarded) "reward" else "interstitial"
        handler.post { listener.onShow(slotId, adType, PLATFORM, ad.unitId, null) }
        if (rewarded) {
            handler.post {
                listener.onReward(slotId, true, PLATFORM, 0, ad.unitId, adType, UUID.randomUUID().toString(), AdManager.currentUserId)
            }
        }
        handler.post { listener.onClose(slotId, adType, PLATFORM, ad.unitId, null) }
    }

    /** Every feature and placement is on: the stand-in has no remote switches. */
    fun isEnabled(name: String): Boolean = true

    fun isAdPlacementEnabled(name: String): Boolean = true

    fun loadSplashAd(activity: Activity, params: AdRequestParams, callback: ads.AdLoadCallback) {
        load(activity, AdRequest.Builder().setSlotId(params.slotId).setWidth(params.width).build(), object : AdLoadCallback {
            override fun onSuccess(userId: String) = callback.onAdLoaded(params.slotId)

            override fun onError(error: String) = callback.onError(params.slotId)
        })
    }

    fun showSplashAd(activity: Activity, container: ViewGroup, slotId: String, listener: AdShowListener) {
        val ad = cache[slotId]?.removeFirstOrNull()
        if (ad == null || AdSdk.noFill) {
            handler.post { listener.onError(slotId, NO_AD, "no ad") }
            return
        }
        val card = TextView(activity).apply {
            text = "广告"
            textSize = 28f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32))
            setOnClickListener { listener.onAdClicked(slotId, "splash", PLATFORM, "click", "image") }
        }
        container.addView(card, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        splashViews[slotId] = card
        handler.post { listener.onShow(slotId, "splash", PLATFORM, ad.unitId, null) }
        handler.postDelayed({
            if (splashViews[slotId] === card) {
                listener.onAdCompleted(slotId, "splash", PLATFORM, "complete", "image")
                destroySplashAd(slotId)
                listener.onClose(slotId, "splash", PLATFORM, ad.unitId, null)
            }
        }, SPLASH_MS)
    }

    fun destroySplashAd(slotId: String) {
        splashViews.remove(slotId)?.let { (it.parent as? ViewGroup)?.removeView(it) }
    }
}
