/*
 * Exercises the withdrawal tab of MainActivity against the backend's user record. Each test sets
 * the user's red balance in cents, opens the tab through openTab, and then checks the amounts
 * shown, the submit button, the dialogs and the balance both on the backend and in
 * UserManager.redBagLiveData. Balances are kept in cents and shown in yuan, so 1000 shows as 10,
 * and a 0.3 withdrawal leaves 970. openTab must run before any view lookup, because it assigns
 * activity and returns the tab's root view.
 */
package com.lorsalin.video.main

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lorsalin.video.MainActivity
import com.lorsalin.video.R
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.dialog.AliPayAccountDialog
import com.lorsalin.video.dialog.WithdrawalSuccessDialog
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.flowbus.SwitchTabEvent
import com.lorsalin.video.testing.AppTest
import com.lorsalin.video.ui.viewmodel.UserManager
import model.PaymentConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WithdrawalTest : AppTest() {


    /**
     * Assigned by openTab; the tests read its fragments only after the tab has opened.
     */
    private lateinit var activity: MainActivity

    /** Signs in with [red] cents, opens the withdrawal tab and waits for its amounts. */
    private fun openTab(red: Long, arrange: (backend.User) -> Unit = {}): View {
        // The backend record is changed before start(), so the tab's first load reads the given
        // balance and whatever arrange sets.
        val user = backend.state.users.getValue(signIn().id)
        user.red = red
        arrange(user)
        AppPrefs.setBarrageEnabled(false)
        activity = start()
        // Switches tabs through the same bus event the app posts, then looks the fragment up by
        // its tag.
        FlowBus.post(SwitchTabEvent, MainActivity.TAB_WITHDRAWAL)
        val view = activity.supportFragmentManager.findFragmentByTag(MainActivity.TAB_WITHDRAWAL)!!.requireView()
        // The submit button reads "Cash out" until the amounts arrive, so any other text means the
        // list has loaded.
        waitUntil("the amounts") { view.text(R.id.submit) != "Cash out" }
        return view
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Formats a yuan amount into the submit button's label; for example, "0.3" gives the label
     * expected for the smallest amount.
     */
    private fun submitText(yuan: String) = app.getString(R.string.main_withdraw_amount, yuan)

    @Test
    fun withdrawalWithinTheBalanceSucceedsAndLowersIt() {
        val view = openTab(1000)
        assertEquals("10", view.text(R.id.red_balance))
        assertEquals(submitText("0.3"), view.text(R.id.submit))

        view.findViewById<View>(R.id.submit).performClick()
        waitUntil("the success dialog") { latestDialog() is WithdrawalSuccessDialog }
        // Withdrawing 0.3 yuan takes 30 cents, so the backend holds 1000 − 30 = 970 at once.
        // UserManager only catches up later, hence the wait that follows.
        assertEquals(970L, backend.state.users.values.first().red)
        waitUntil("the new balance") { UserManager.redBagLiveData.value == 970L }
        assertEquals("9.7", view.text(R.id.red_balance))

        // The success dialog's button switches the main screen to the video tab.
        latestDialog()!!.findViewById<View>(R.id.btn).performClick()
        assertTrue(activity.supportFragmentManager.findFragmentByTag(MainActivity.TAB_VIDEO)!!.isVisible)
    }

    @Test
    fun withdrawalAboveTheBalanceIsRefused() {
        // 10 cents is below the 0.3 yuan amount, so the withdrawal is refused. The toast must
        // differ from the generic failure string, and no balance changes.
        val view = openTab(10)
        view.findViewById<View>(R.id.submit).performClick()
        waitUntil("the refusal") { latestToast() != null }
        assertNotEquals(app.getString(R.string.main_withdraw_fail), latestToast())
        assertFalse(latestDialog() is WithdrawalSuccessDialog)
        assertEquals(10L, backend.state.users.values.first().red)
        assertEquals(10L, UserManager.redBagLiveData.value)
    }

    @Test
    fun theFirstAmountWithWithdrawalsLeftIsChosen() {
        // With withdrawn[1] set to 1 the 0.3 amount has none left, so the tab picks 1 yuan.
        val view = openTab(1000) { it.withdrawn[1] = 1 }
        assertEquals(submitText("1"), view.text(R.id.submit))
    }

    @Test
    fun alipayAccountIsEnteredThenConfirmed() {
        // Alipay enabled with defaultChannel 1 makes the tab preselect Alipay. The wait makes sure
        // AppPrefs holds this config before the tab opens.
        backend.state.payment = PaymentConfig(wechat = true, alipay = true, defaultChannel = 1)
        acceptPrivacy()
        waitUntil("the payment config") { AppPrefs.getPaymentConfig().defaultChannel == 1 }
        val view = openTab(1000)
        assertTrue(view.findViewById<View>(R.id.alipay).isSelected)

        view.findViewById<View>(R.id.submit).performClick()
        val dialog = latestDialog() as AliPayAccountDialog
        assertTrue(dialog.findViewById<View>(R.id.commit).isShown)
        // Committing with empty fields shows the empty-account toast and keeps the dialog open.
        dialog.findViewById<View>(R.id.commit).performClick()
        assertEquals(app.getString(R.string.main_alipay_empty), latestToast())
        assertTrue(dialog.isShowing)

        dialog.findViewById<EditText>(R.id.account).setText("lilei@example.com")
        dialog.findViewById<EditText>(R.id.name).setText("Li Lei")
        dialog.findViewById<View>(R.id.commit).performClick()
        assertFalse(dialog.isShowing)
        waitUntil("the success dialog") { latestDialog() is WithdrawalSuccessDialog }
        assertEquals(970L, backend.state.users.values.first().red)

        latestDialog()!!.dismiss()
        // After one 0.3 withdrawal, the reloaded tab offers 1 yuan, as in
        // theFirstAmountWithWithdrawalsLeftIsChosen.
        waitUntil("the reload") { view.text(R.id.submit) == submitText("1") }
        view.findViewById<View>(R.id.submit).performClick()
        // On the second withdrawal the dialog shows the stored account with the field disabled,
        // and a sure button in place of commit.
        val confirm = latestDialog() as AliPayAccountDialog
        assertTrue(confirm.findViewById<View>(R.id.sure).isShown)
        assertFalse(confirm.findViewById<View>(R.id.commit).isShown)
        assertEquals("lilei@example.com", confirm.account)
        assertFalse(confirm.findViewById<EditText>(R.id.account).isEnabled)
    }
}
