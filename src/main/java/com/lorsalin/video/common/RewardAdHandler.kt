/*
 * Base listener for rewarded ads: its final callbacks do the bookkeeping, and subclasses override
 * needsReward and the three empty hooks. onShow logs the impression, stamps the play start time,
 * preloads an interstitial, refreshes the API client and then calls onAdRewardReady. onReward
 * decides per platform whether the reward counts. If it counts, or needsReward is false, it grants
 * experience, fills the shared report and calls onAdFinished. onClose only forwards to onAdClosed.
 */
package com.lorsalin.video.common

import ads.AdManager
import api.ApiClient
import com.`fun`.report.sdk.FunReportSdk
import com.lorsalin.video.App
import com.lorsalin.video.ui.viewmodel.TaskManager
import device.DeviceUtils
import stats.AdStatistics
import task.RewardTask.RewardTaskState

open class RewardAdHandler : AdBaseListener() {

    private val report = RewardTaskState()
    private var playStartTime = 0L
    private var rewardTime = 0L
    private var rewarded = false

    fun getReport() = report
    fun isRewarded() = rewarded

    open fun needsReward() = true

    final override fun onShow(sid: String?, adType: String?, platform: String?, adId: String?, extra: String?) {
        super.onShow(sid, adType, platform, adId, extra)

        AdStatistics.getInstance().recordShow(DeviceUtils.getDeviceId(App.instance), adType, platform, adId)

        playStartTime = System.currentTimeMillis()

        AdPreloader.loadInterstitial()

        ApiClient.getInstance().refresh()

        onAdRewardReady()
    }

    final override fun onClose(sid: String?, adType: String?, platform: String?, adId: String?, extra: String?) {
        super.onClose(sid, adType, platform, adId, extra)

        onAdClosed()
    }

    final override fun onReward(sid: String?, verified: Boolean, platform: String?, code: Int, adId: String?, adType: String?, token: String?, clientExt: String?) {
        super.onReward(sid, verified, platform, code, adId, adType, token, clientExt)

        rewardTime = System.currentTimeMillis()

        FunReportSdk.b().k("rewarded_show", 0.0, FunReportSdk.PaymentCurrency.CNY, null)

        // csj fails on error code 10111; baidu always counts as rewarded
        rewarded = when (platform) {
            "csj" -> verified && code != 10111
            "baidu" -> true
            else -> verified
        }

        // A refused reward shows a toast and stops when the subclass needs one; if needsReward
        // returns false, an unverified reward still gives experience and a filled report.
        if (needsReward() && !rewarded) {
            2131820729.showToastResGravity()
            return
        }

        TaskManager.addExp()

        AdManager.setUserId(ApiClient.getInstance().getUserId().toString())

        // Construct report
        report.token = token

        // Only gdt writes transId and clientExt, using the token as transId; on other platforms
        // these fields of the reused report keep earlier values.
        if (platform == "gdt") {
            report.transId = token
            report.clientExt = clientExt
        }
        report.platformType = AdManager.getPlatformType(platform)
        report.adId = adId
        report.adType = adType
        report.startTime = playStartTime
        report.endTime = rewardTime
        // If onReward arrives without a prior onShow, playStartTime is still 0, so duration equals
        // the raw rewardTime in epoch milliseconds.
        report.duration = rewardTime - playStartTime
        report.scene = getScene()

        onAdFinished()
    }

    open fun onAdRewardReady() {}
    open fun onAdClosed() {}
    open fun onAdFinished() {}
}
