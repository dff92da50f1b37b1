/*
 * Exercises MainActivity's tabs, back handling, start-up permissions and barrage. The task and
 * withdrawal tabs show a login dialog until the user is signed in, and switch once login succeeds,
 * even if the dialog was closed. A second back within two seconds finishes the activity.
 * Permissions are asked one at a time through a banner; then AppReadyEvent is posted and a new
 * user is offered the invitation code. Barrage lines float over the video tab only while its
 * switch is on. The helpers answer permission requests by reflection and move the main looper
 * forward in one-second steps, with real sleeps so that backend answers can arrive.
 */
package com.lorsalin.video.main

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import com.lorsalin.video.AppReadyEvent
import com.lorsalin.video.MainActivity
import com.lorsalin.video.R
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.common.BarrageHelper
import com.lorsalin.video.dialog.InviteCodeDialog
import com.lorsalin.video.dialog.LoginDialog
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.flowbus.SwitchTabEvent
import com.lorsalin.video.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class MainScreenTest : AppTest() {

    /** Answers the pending permission request as Android's permission screen does: all denied. */
    private fun MainActivity.answerPermissions() {
        // Robolectric records the last permission request, and its names and request code are
        // replayed in the answer.
        val request = shadowOf(this).lastRequestedPermission
        val names = request.requestedPermissions
        val result = Intent().putExtra(NAMES, names)
            .putExtra(RESULTS, IntArray(names.size) { PackageManager.PERMISSION_DENIED })
        // Calls the Activity's dispatchRequestPermissionsResult by reflection, with names and
        // results under the extra keys from the companion object, so the denial reaches the
        // activity through its normal result path.
        ReflectionHelpers.callInstanceMethod<Unit>(
            this, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode),
            ClassParameter.from(Intent::class.java, result)
        )
    }

    /**
     * Finds a tab by its tag among the tab layout's children; first throws when no tab matches.
     */
    private fun MainActivity.tab(tag: String) =
        findViewById<LinearLayout>(R.id.tabLayout).children.first { it.tag == tag }

    /**
     * Gives true only when a fragment with this tag exists and is visible; a missing fragment
     * gives false.
     */
    private fun MainActivity.shows(tag: String) =
        supportFragmentManager.findFragmentByTag(tag)?.isVisible == true

    @Test
    fun taskAndWithdrawalTabsAskForLoginFirst() {
        acceptPrivacy()
        AppPrefs.setBarrageEnabled(false)
        val activity = start<MainActivity>()
        assertTrue(activity.shows(MainActivity.TAB_VIDEO))

        activity.tab(MainActivity.TAB_TASK).performClick()
        val dialog = latestDialog() as LoginDialog
        assertTrue(dialog.isShowing)
        // Before login, the tap only shows the dialog and the task fragment is not shown.
        assertFalse(activity.shows(MainActivity.TAB_TASK))

        dialog.findViewById<View>(R.id.login).performClick()
        waitUntil("the WeChat answer") { launchNext() != null }
        waitUntil("the log-in and the switch") { activity.shows(MainActivity.TAB_TASK) }
        assertFalse(dialog.isShowing)
        assertTrue(activity.tab(MainActivity.TAB_TASK).isSelected)

        // A SwitchTabEvent switches tabs directly, hiding the task fragment.
        FlowBus.post(SwitchTabEvent, MainActivity.TAB_WITHDRAWAL)
        assertTrue(activity.shows(MainActivity.TAB_WITHDRAWAL))
        assertFalse(activity.shows(MainActivity.TAB_TASK))
    }

    @Test
    fun aLoginThatSucceedsAfterItsDialogClosedStillSwitches() {
        acceptPrivacy()
        AppPrefs.setBarrageEnabled(false)
        val activity = start<MainActivity>()
        activity.tab(MainActivity.TAB_TASK).performClick()
        val dialog = latestDialog() as LoginDialog
        dialog.findViewById<View>(R.id.login).performClick()
        // Dismissing the dialog while the login is still running must not drop the pending switch
        // or show the login-failure toast.
        dialog.dismiss()

        waitUntil("the WeChat answer") { launchNext() != null }
        waitUntil("the log-in and the switch") { activity.shows(MainActivity.TAB_TASK) }
        assertNotEquals(app.getString(R.string.login_fail), latestToast())
    }

    @Test
    fun secondBackWithinTwoSecondsExits() {
        signIn()
        AppPrefs.setBarrageEnabled(false)
        val activity = start<MainActivity>()
        idle()

        activity.onBackPressed()
        assertEquals(app.getString(R.string.double_click_exit), latestToast())
        assertFalse(activity.isFinishing)

        // A real 2.1 s pause passes the two-second window, so this back counts as a first press
        // again; the next one, within the window, finishes the activity.
        Thread.sleep(2100)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun permissionsAreAskedInTurnThenTheAppIsReady() {
        signIn()
        AppPrefs.setBarrageEnabled(false)
        // Signing in with another install id creates a second backend user, whose invite code is
        // bound later.
        val other = backend.state.login("other-install:1").second
        val activity = start<MainActivity>()
        var ready = false
        FlowBus.observe(activity, AppReadyEvent) { ready = true }
        val banner = activity.findViewById<View>(R.id.permissionApply)
        val desc = activity.findViewById<TextView>(R.id.permissionApplyDesp)

        val asked = mutableListOf<String>()
        // Each pass records the banner text and denies the request. ready must stay false while
        // the banner shows, and the limit of 4 ends a banner that never hides.
        while (banner.visibility == View.VISIBLE && asked.size < 4) {
            asked += desc.text.toString()
            assertFalse(ready)
            activity.answerPermissions()
        }
        assertEquals(app.getString(R.string.access_device_info), asked[0])
        assertEquals(app.getString(R.string.access_storage), asked[1])
        // Both permissions were denied, yet each is recorded as acquired in AppPrefs.
        assertTrue(AppPrefs.isPermissionAcquired("READ_PHONE_STATE"))
        assertTrue(AppPrefs.isPermissionAcquired("EXTERNAL_STORAGE"))
        assertTrue(ready)

        // A new user is offered the invitation code; an empty one is refused.
        val invite = latestDialog() as InviteCodeDialog
        assertTrue(invite.isShowing)
        invite.findViewById<View>(R.id.know_btn).performClick()
        // An empty code gives a toast and leaves the dialog open.
        assertEquals("请填写邀请码", latestToast())
        assertTrue(invite.isShowing)

        // The code is padded with spaces, and the bind still succeeds.
        invite.findViewById<EditText>(R.id.edit_text).setText(" ${other.inviteCode} ")
        invite.findViewById<View>(R.id.know_btn).performClick()
        assertFalse(invite.isShowing)
        waitUntil("the bound code") { latestToast() == app.getString(R.string.submit_invitation_code_success) }
        // The signed-in user is the backend user that is not other, and its inviter is now other.
        assertEquals(other.id, backend.state.users.values.first { it.id != other.id }.invitedBy)
        assertFalse(AppPrefs.isNuopAccepted())
    }

    /** Lets [seconds] pass on the main looper, a second at a time, with time for the backend's answers. */
    private fun pass(seconds: Int) = repeat(seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(50)
        idle()
    }

    @Test
    fun barrageFloatsWhileTheVideoTabShowsAndTheSwitchIsOn() {
        signIn()
        val activity = start<MainActivity>()
        val layer = activity.findViewById<ConstraintLayout>(R.id.barrageLayout)
        val switch = activity.findViewById<CompoundButton>(R.id.barrageSwitch)
        assertTrue(switch.isChecked)
        // Robolectric plays each 12 s float through at once, so the floats are counted as added.
        val floated = mutableListOf<Pair<Long, CharSequence>>()
        layer.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) {
                // Each float is logged with the looper clock time at which it was added and its
                // text.
                floated += SystemClock.uptimeMillis() to child.findViewById<TextView>(R.id.content).text
            }

            override fun onChildViewRemoved(parent: View, child: View) {}
        })

        // Real time, not looper time, limits the wait for two floats to 20 s.
        val end = System.currentTimeMillis() + 20_000
        while (floated.size < 2 && System.currentTimeMillis() < end) pass(1)
        assertTrue(floated.size >= 2)
        // Successive floats start at least 5000 ms apart on the looper clock, and the first two
        // show different non-empty lines.
        assertTrue(floated.zipWithNext().all { (a, b) -> b.first - a.first >= 5000 })
        assertTrue(floated[0].second.isNotEmpty() && floated[0].second != floated[1].second)

        // Turning the switch off stores the choice and clears the layer at once, and 30 more
        // seconds add no float.
        switch.isChecked = false
        assertFalse(AppPrefs.isBarrageEnabled())
        assertEquals(0, layer.childCount)
        val count = floated.size
        pass(30)
        assertEquals(count, floated.size)

        switch.isChecked = true
        waitUntil("the barrage again") { floated.size > count }
        // Leaving the video tab also clears the layer and stops new floats.
        activity.tab(MainActivity.TAB_TASK).performClick()
        assertEquals(0, layer.childCount)
        val after = floated.size
        pass(30)
        assertEquals(after, floated.size)
    }

    @Test
    fun aBarrageStoppedWhileItsListLoadsStaysOff() {
        signIn()
        (BarrageHelper::class.java.getDeclaredField("barrages").apply { isAccessible = true }.get(BarrageHelper) as MutableList<*>).clear()
        // The helper's cached list is cleared by reflection and the backend's lines are emptied,
        // so the first load finds nothing.
        val lines = backend.state.broadcasts.toList()
        backend.state.broadcasts.clear()
        val activity = start<MainActivity>()
        var floated = 0
        activity.findViewById<ViewGroup>(R.id.barrageLayout).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) { floated++ }

            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        // The empty list is asked for again 10 s on; the switch goes off meanwhile.
        pass(2)
        activity.findViewById<CompoundButton>(R.id.barrageSwitch).isChecked = false
        // The lines come back only after the switch is off, so the reload that finds them must not
        // start floating.
        backend.state.broadcasts += lines
        pass(30)
        assertEquals(0, floated)
    }

    companion object {
        /**
         * These extras carry the requested names and their results into
         * dispatchRequestPermissionsResult.
         */
        private const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        private const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }
}
