// Stand-in for the ad SDK's show statistics: logs and counts shows per ad type.
package stats

import android.util.Log

class AdStatistics private constructor() {

    companion object {
        private val instance = AdStatistics()

        @JvmStatic
        fun getInstance(): AdStatistics = instance
    }

    private val shows = HashMap<String?, Int>()

    fun recordShow(deviceId: String, adType: String?, platform: String?, adId: String?) {
        val count = (shows[adType] ?: 0) + 1
        shows[adType] = count
        Log.d("AdStatistics", "show #$count type=$adType platform=$platform ad=$adId device=$deviceId")
    }
}
