// Stand-in for the ad SDK's status helper.
package ads

import i5.AdSdk

object AdStatus {
    @JvmStatic
    fun isAdSdkReady(): Boolean = AdSdk.isAdInitCompleted()
}
