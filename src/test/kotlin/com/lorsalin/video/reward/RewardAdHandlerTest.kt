/*
 * Checks how RewardAdHandler.onReward decides a reward from the ad platform, the verification flag
 * and the code. It does so through a Handler subclass that counts onAdFinished calls and chooses
 * what needsReward returns. Every call passes the same fixed ad id, trans id and extra values, so
 * the report's fields show which of them the handler kept.
 */
package com.lorsalin.video.reward

import com.lorsalin.video.common.RewardAdHandler
import com.lorsalin.video.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class RewardAdHandlerTest : AppTest() {

    /**
     * required is what needsReward returns; finished counts the onAdFinished calls.
     */
    private class Handler(private val required: Boolean = true) : RewardAdHandler() {
        var finished = 0
        override fun needsReward() = required
        override fun onAdFinished() {
            finished++
        }
    }

    @Before
    fun signedIn() {
        signIn()
    }

    /**
     * Feeds one reward callback with fixed ids and returns the handler, so checks can follow the
     * call.
     */
    private fun Handler.reward(platform: String, verified: Boolean, code: Int = 0) = apply {
        onReward("reward_main", verified, platform, code, "ad1", "reward", "token1", "ext1")
    }

    @Test
    fun csjCode10111IsNoRewardAndARequiredRewardStopsWithTheToast() {
        val required = Handler().reward("csj", verified = true, code = 10111)
        assertFalse(required.isRewarded())
        assertEquals(0, required.finished)
        assertNull(required.getReport().adId)
        // The expected toast is looked up by its raw resource id.
        assertEquals(app.getString(2131820729), latestToast())

        // The reward dialog needs no reward: it goes on and pays what the server gives.
        val optional = Handler(required = false).reward("csj", verified = true, code = 10111)
        assertFalse(optional.isRewarded())
        assertEquals(1, optional.finished)
        assertEquals("ad1", optional.getReport().adId)
    }

    @Test
    fun baiduAlwaysRewardsOthersFollowTheVerification() {
        val baidu = Handler().reward("baidu", verified = false)
        assertTrue(baidu.isRewarded())
        assertEquals(1, baidu.finished)

        // Other platforms pass only when verified, so an unverified ks callback does not finish.
        assertEquals(0, Handler().reward("ks", verified = false).finished)

        val gdt = Handler().reward("gdt", verified = true)
        assertEquals(1, gdt.finished)
        assertEquals("token1", gdt.getReport().transId)
        assertEquals("ext1", gdt.getReport().clientExt)
        // csj keeps no trans id even when verified, unlike gdt.
        assertNull(Handler().reward("csj", verified = true).getReport().transId)
    }
}
