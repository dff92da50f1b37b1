// Stand-in for the ad SDK's show listener.
package i5

interface AdShowListener {
    fun onShow(sid: String?, adType: String?, platform: String?, adId: String?, extra: String?)
    fun onClose(sid: String?, adType: String?, platform: String?, adId: String?, extra: String?)
    fun onReward(sid: String?, verified: Boolean, platform: String?, code: Int, adId: String?, adType: String?, token: String?, clientExt: String?)
    fun onError(sid: String?, code: Int, message: String?)
    fun onAdClicked(slotId: String, adType: String, sourceType: String, eventType: String, materialType: String)
    fun onAdCompleted(slotId: String, adType: String, sourceType: String, eventType: String, materialType: String)
}
