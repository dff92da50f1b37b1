/*
 * Builds analytics event names by appending amounts; for example, 50 coins gives coin_earned_50.
 */
package com.lorsalin.video.net

import analytics.Analytics
import com.lorsalin.video.base.AppPrefs

/**
 * Reports app events and coin earnings to analytics.
 */
object EventReporter {

    fun report(event: String) {
        Analytics.onEvent(event)
    }

    fun reportCoinEarned(amount: Long) {
        if (amount > 0) report("coin_earned_$amount")
    }

    fun reportCoinEarnedAd(amount: Long) {
        if (amount > 0) report("coin_earned_ad_$amount")
    }

    /**
     * Adds to the stored running total of coins earned and reports the new total.
     */
    fun reportCoinEarnedTotal(amount: Long) {
        if (amount <= 0) return
        // With 1000 stored and 50 earned, 1050 is saved and coin_earned_total_1050 is reported;
        // amounts of 0 or less change nothing.
        val total = AppPrefs.getGoldAddupAmount() + amount
        AppPrefs.setGoldAddupAmount(total)
        report("coin_earned_total_$total")
    }
}
