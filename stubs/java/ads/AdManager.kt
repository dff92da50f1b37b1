// Stand-in for the ad SDK's static helper: the user id handed to reward callbacks, platform codes.
package ads

import i5.AdFeature

object AdManager {
    internal var currentUserId: String? = null

    private val platforms = listOf(AdFeature.PLATFORM, "gdt", "baidu")

    @JvmStatic
    fun setUserId(userId: String) {
        currentUserId = userId
    }

    /** 1-based code of a known platform, 0 for any other. */
    @JvmStatic
    fun getPlatformType(platform: String?): Int = platforms.indexOf(platform) + 1
}
