/*
 * Holds one credited reward: dispatch adds its red amount to the user's balance, then posts itself
 * on GotRedAndCoinEvent.
 */
package com.lorsalin.video.entity

import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.flowbus.GotRedAndCoinEvent
import com.lorsalin.video.ui.viewmodel.UserManager
import reward.RewardResult
import java.io.Serializable

/**
 * A reward credited to the user: red packets in cents and coins.
 */
class AppReward(
    var redAmount: Long = 0,
    var coinAmount: Long = 0,
) : Serializable {

    /**
     * Adds the red packet to the balance and announces the reward.
     */
    fun dispatch() {
        UserManager.addRedBag(redAmount)
        FlowBus.post(GotRedAndCoinEvent, this)
    }

    companion object {
        /**
         * Only coins are taken from the result, and redAmount stays 0, so dispatching it leaves
         * the red balance unchanged.
         */
        fun from(reward: RewardResult): AppReward = AppReward(coinAmount = reward.coinAmount)
    }
}
