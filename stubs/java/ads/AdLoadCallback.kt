// Stand-in for the ad SDK's splash load callback.
package ads

interface AdLoadCallback {
    fun onAdLoaded(slotId: String)
    fun onError(slotId: String)
}
