/*
 * Runs a red-packet rain inside a TransActivity. Creating the activity shows RedRainDialog, whose
 * callback builds a RedRainController, starts it and fills it with items half a second later. When
 * the controller's constructor callback fires, a max reward is claimed from the server and shown
 * in RewardDialog. A shared reference carries the reward chosen in that dialog to the moment its
 * ad is shown, which opens ReceiveCashActivity and finishes this activity.
 */
package com.lorsalin.video.net

import analytics.Analytics
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.lorsalin.video.base.TransActivity
import com.lorsalin.video.common.AdManager
import com.lorsalin.video.dialog.RedRainDialog
import com.lorsalin.video.dialog.RewardDialog
import com.lorsalin.video.entity.AppReward
import com.lorsalin.video.entity.MaxAppReward
import com.lorsalin.video.ui.ReceiveCashActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import redrain.RainItem
import redrain.RainResult
import redrain.RedRainController

/**
 * 红包雨
 */
class RedRainNotifyHolder(val round: Int) : TransActivity.TransActivityDelegate() {

    /**
     * Null until showRedPacketRain builds it, so an earlier startRain only logs the event and
     * schedules an item load that does nothing.
     */
    private var rainController: RedRainController? = null
    private var rewardDialog: RewardDialog? = null

    override fun onCreated(activity: TransActivity, bundle: Bundle?) {
        super.onCreated(activity, bundle)
        RedRainDialog(activity) {
            showRedPacketRain(activity)
        }.show()
    }

    fun startRain(activity: TransActivity) {
        Analytics.onEvent("red_rain_p_show")
        rainController?.start()
        // Items are set 500 ms after start, posted on the decor view so they load on the main
        // thread.
        activity.window.decorView.postDelayed({ loadIceItems() }, 500)
    }

    private fun showRedPacketRain(activity: TransActivity) {

        // Mutable holder captured by both RewardDialog lambdas: the result callback writes the
        // reward, and onAdShown reads it, passing null if no successful result arrived first.
        val appReward = Ref.ObjectRef<AppReward?>()

        rainController = RedRainController(activity) { data ->
            showRewardDialog(activity, appReward, data)
        }

        startRain(activity)
    }

    private fun loadIceItems() {
        val rewards = mutableListOf<RainItem>()
        // Builds 32 items with ids 0 to 31, named "ice 0" to "ice 31".
        repeat(32) {
            rewards.add(RainItem().apply {
                setId(it)
                setName("ice $it")
            })
        }
        // Every callback here is empty; the reward flow starts only from the lambda given to the
        // controller's constructor.
        rainController?.setData(0, rewards, object : RedRainController.Callback {
            override fun onStart() {

            }

            override fun onStop() {
            }

            override fun onHit(result: RainResult?) {
            }

            override fun onFinish() {
            }
        })
    }

    private fun showRewardDialog(
        activity: TransActivity,
        appReward: Ref.ObjectRef<AppReward?>,
        data: Any?
    ) {
        activity.lifecycleScope.launch {
            // A failed claim falls back to MaxAppReward.empty(), so the dialog still shows. A
            // missing reward ad's unitId or ecpm is sent as an empty string.
            val maxReward = apiService().claimMaxReward(
                "DVT0001",
                AdManager.getRewardAd()?.unitId ?: "",
                AdManager.getRewardAd()?.ecpm?.toInt()?.toString() ?: ""
            ).requestSimple() ?: MaxAppReward.empty()

            // A failure whose message is not "close" is ignored and leaves the activity open; a
            // success only stores the reward and shows nothing by itself.
            this@RedRainNotifyHolder.rewardDialog = RewardDialog(
                activity, "DVT0001", maxReward.redAmount, maxReward.onlyRedAmount, maxReward.coinAmount
            ) {
                if (it.isSuccess) {
                    appReward.element = it.getOrNull()
                } else {
                    // 用户关闭了dialog，直接结束当前Activity
                    if (it.exceptionOrNull()?.message == "close") {
                        activity.finish()
                    }
                }
            }

            this@RedRainNotifyHolder.rewardDialog?.apply {
                // The dialog receives the round plus one.
                setRound(this@RedRainNotifyHolder.round + 1)
                setPostRewardEvent(false)
                setOnAdShown {
                    this@RedRainNotifyHolder.rewardDialog?.dismiss()
                    ReceiveCashActivity.start(activity, true, appReward.element)
                    activity.finish()
                }
                show()
            }
        }
    }

}
