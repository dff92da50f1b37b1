/*
 * Tests RewardDialog, which offers a red packet and coins for task code DVR0001, through its
 * buttons and the claim it sends. Before each test a user signs in and the starting balances are
 * kept in red0 and coin0. offer asks the server for a claim offer, and dialog shows a RewardDialog
 * on a new activity whose callback result goes to results. observeRewards records each
 * GotRedAndCoinEvent in events. The checks compare the callback result, the events, the
 * UserManager balances and the backend's record of what it paid.
 */
package com.lorsalin.video.reward

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.lorsalin.video.MainActivity
import com.lorsalin.video.R
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.dialog.RewardDialog
import com.lorsalin.video.entity.AppReward
import com.lorsalin.video.entity.MaxAppReward
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.flowbus.GotRedAndCoinEvent
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.requestSimple
import com.lorsalin.video.testing.AppTest
import com.lorsalin.video.ui.AboutActivity
import com.lorsalin.video.ui.viewmodel.UserManager
import i5.AdSdk
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

class RewardDialogTest : AppTest() {

    /**
     * Results handed to the dialog's callback; click expects exactly one.
     */
    private val results = mutableListOf<Result<AppReward>>()
    private val events = mutableListOf<AppReward>()
    private var red0 = 0L
    private var coin0 = 0L

    @Before
    fun signedIn() {
        signIn()
        red0 = UserManager.redBagLiveData.value!!
        coin0 = UserManager.coinLiveData.value!!
    }

    private fun observeRewards(host: FragmentActivity) {
        FlowBus.observe(host, GotRedAndCoinEvent) { events += it as AppReward }
    }

    /**
     * runBlocking waits for the API call, so the test has the offer's amounts before the dialog is
     * built.
     */
    private fun offer(): MaxAppReward = runBlocking { apiService().claimMaxReward("DVR0001", "", "").requestSimple()!! }

    private fun dialog(o: MaxAppReward): Dialog {
        val host = start<FragmentActivity>()
        observeRewards(host)
        // The amounts come from the offer, so a claim can be checked against what the server
        // proposed.
        return RewardDialog(host, "DVR0001", o.redAmount, o.onlyRedAmount, o.coinAmount) { results += it }
            .apply { show() }
    }

    private fun click(d: Dialog, id: Int): Result<AppReward> {
        d.findViewById<View>(id).performClick()
        waitUntil("the dialog's result") { results.isNotEmpty() }
        // single fails if the callback reported more than once.
        return results.single()
    }

    private fun user() = backend.state.users.values.single()

    @Test
    fun videoRedEntranceVideoClaimsRedPacketAndCoins() {
        val main = start<MainActivity>()
        observeRewards(main)
        main.showRewardDialog("DVR0001")
        waitUntil("the reward dialog") { latestDialog() is RewardDialog }
        val d = latestDialog()!!
        // The offer the backend made for DVR0001, used to check both the amounts shown and the
        // amounts paid.
        val o = user().offers.getValue("DVR0001")
        assertEquals("+${o.red}", d.findViewById<TextView>(R.id.redBagValue).text.toString())
        assertEquals("+${o.coin}", d.findViewById<TextView>(R.id.coinValue).text.toString())
        // The video tab's circle pays small red packets of its own meanwhile, so count from here.
        val red = UserManager.redBagLiveData.value!!
        val coin = UserManager.coinLiveData.value!!
        d.findViewById<View>(R.id.mainBtn).performClick()
        waitUntil("the reward event") { events.isNotEmpty() }
        assertFalse(d.isShowing)
        assertEquals(o.red, events.single().redAmount)
        assertEquals(o.coin, events.single().coinAmount)
        assertEquals(red + o.red, UserManager.redBagLiveData.value)
        assertEquals(coin + o.coin, UserManager.coinLiveData.value)
        // The backend marks both the red part and the coin part as paid.
        assertTrue(o.redPaid && o.coinPaid)
    }

    @Test
    fun onlyRedPacketClaimsTheSmallerAmountWithoutVideo() {
        val o = offer()
        val reward = click(dialog(o), R.id.onlyRedBag).getOrThrow()
        assertEquals(o.onlyRedAmount, reward.redAmount)
        assertEquals(red0 + o.onlyRedAmount, UserManager.redBagLiveData.value)
        assertEquals(coin0, UserManager.coinLiveData.value)
        // Each only-red-packet click raises the stored count by one.
        assertEquals(1, AppPrefs.getSomethingInt("action_only_red_click_count"))
        assertFalse(user().offers.getValue("DVR0001").coinPaid)
    }

    @Test
    fun fourthOnlyRedClickInARowClaimsEverything() {
        // With three clicks already stored, the fourth claims the full red and coin amounts and
        // the count goes back to 0.
        AppPrefs.putSomethingInt("action_only_red_click_count", 3)
        val o = offer()
        val reward = click(dialog(o), R.id.onlyRedBag).getOrThrow()
        assertEquals(o.redAmount, reward.redAmount)
        assertEquals(o.coinAmount, reward.coinAmount)
        assertEquals(coin0 + o.coinAmount, UserManager.coinLiveData.value)
        assertEquals(0, AppPrefs.getSomethingInt("action_only_red_click_count"))
    }

    @Test
    fun aClosingScreenShowsNoDialogAndItsClaimStopsWithIt() {
        val screen = Robolectric.buildActivity(AboutActivity::class.java).setup()
        var claimed = false
        // The backend answers only once the screen is gone, so the claim is still on its way when it closes.
        val claim = synchronized(backend.state) {
            val claim = screen.get().lifecycleScope.launch {
                apiService().claimMaxReward("DVR0001", "", "").requestSimple()
                claimed = true
            }
            screen.get().finish()
            val d = RewardDialog(screen.get(), "DVR0001", 30, 10, 300) { results += it }.apply { show() }
            // A dialog on a finishing activity is not shown.
            assertFalse(d.isShowing)

            screen.pause().stop().destroy()
            claim
        }
        // Destroying the screen cancels its lifecycleScope, so the coroutine completes without
        // ever reaching claimed = true.
        waitUntil("the cancelled claim") { claim.isCompleted }
        assertFalse(claimed)
    }

    @Test
    fun closeReportsClose() {
        val d = dialog(offer())
        // The close button reports a failure whose message is close.
        assertEquals("close", click(d, R.id.close).exceptionOrNull()?.message)
        assertFalse(d.isShowing)
    }

    @Test
    fun adFailureReportsNoAd() {
        // noFill makes the ad SDK load no ad, so the main button fails with no_ad and the balance
        // stays at red0.
        AdSdk.noFill = true
        val d = dialog(offer())
        assertEquals("no_ad", click(d, R.id.mainBtn).exceptionOrNull()?.message)
        assertEquals(app.getString(R.string.dialog_err_ad_failed), latestToast())
        assertEquals(red0, UserManager.redBagLiveData.value)
    }

    @Test
    fun claimsTheServerRefusesReportNoReward() {
        // No offer was asked for, so the server pays neither the red packet nor the coins.
        val d = dialog(MaxAppReward(50, 10, 500))
        assertEquals("no_reward", click(d, R.id.mainBtn).exceptionOrNull()?.message)
        assertEquals(app.getString(R.string.dialog_err_get_reward_failed), latestToast())
        assertEquals(red0, UserManager.redBagLiveData.value)
        assertEquals(coin0, UserManager.coinLiveData.value)
        // No GotRedAndCoinEvent is posted for a refused claim.
        assertTrue(events.isEmpty())
    }
}
