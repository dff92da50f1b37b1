/*
 * Tests the red rain that RedRainTaskCallback starts for a signed-in user; its timing follows the
 * local hour. Each test first sets the default time zone so that local time now is half past a
 * chosen hour. It then drains the activities started by sign-in, builds the callback and follows
 * the activities and dialogs it leads to. restoreZone puts the original zone back after each test.
 */
package com.lorsalin.video.reward

import android.view.View
import com.lorsalin.video.R
import com.lorsalin.video.base.TransActivity
import com.lorsalin.video.dialog.RedRainDialog
import com.lorsalin.video.dialog.RewardDialog
import com.lorsalin.video.net.RedRainTaskCallback
import com.lorsalin.video.testing.AppTest
import com.lorsalin.video.ui.ReceiveCashActivity
import com.lorsalin.video.ui.viewmodel.TaskManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone

class RedRainTest : AppTest() {
    /**
     * The default zone when the test is built. It is restored after each test, because localTime
     * changes the zone for the whole process.
     */
    private val zone = TimeZone.getDefault()

    /** Picks the zone whose local time now is hour:30, as the rain's timing follows the local hour. */
    private fun localTime(hour: Int) {
        val utc = ZonedDateTime.now(ZoneOffset.UTC)
        // The offset is the wanted local minutes minus the UTC minutes, folded into −720..719. For
        // example, at 03:10 UTC for hour 17: 1050 − 190 = 860, which folds to −580, giving 17:30
        // of the previous day.
        val minutes = Math.floorMod(hour * 60 + 30 - utc.hour * 60 - utc.minute + 720, 1440) - 720
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(minutes * 60)))
    }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    @Test
    fun noRainWhenTheOpenPacketsHourIsLongPast() {
        localTime(17)
        // The last packet of the day, at 14:00, is still open at 17:30.
        backend.state.cashHours.removeAll { it > 14 }
        val user = signIn()
        // Drains the intents started during sign-in, so later checks see only what the callback
        // starts.
        while (shadowOf(app).nextStartedActivity != null) Unit
        RedRainTaskCallback(user)
        waitUntil("the tasks") { TaskManager.rewardTaskData.value != null }
        idle()
        // Launches every started activity, so any rain dialog would have been shown before the
        // check.
        while (launchNext() != null) Unit
        assertFalse(latestDialog() is RedRainDialog)
    }

    @Test
    fun rainEndsInTheRewardDialogAndItsVideoOpensTheDailyCashPage() {
        localTime(14)
        val user = signIn()
        while (shadowOf(app).nextStartedActivity != null) Unit
        RedRainTaskCallback(user)
        var rain: TransActivity? = null
        waitUntil("the rain screen") { rain = launchNext() as? TransActivity; rain != null }
        val intro = latestDialog() as RedRainDialog
        intro.findViewById<View>(R.id.nowGetRed).performClick()
        assertTrue(!intro.isShowing)
        // Twelve seconds of the rain screen's looper run the rain to its end.
        shadowOf(rain!!.mainLooper).idleFor(Duration.ofSeconds(12))
        waitUntil("the reward dialog") { latestDialog() is RewardDialog }
        latestDialog()!!.findViewById<View>(R.id.mainBtn).performClick()
        var page: android.content.Intent? = null
        // Waits until the rain activity has started the next screen.
        waitUntil("the daily cash page") { page = shadowOf(rain).nextStartedActivity; page != null }
        assertEquals(ReceiveCashActivity::class.java.name, page!!.component!!.className)
        assertTrue(page!!.getBooleanExtra(ReceiveCashActivity.FROM_OUT, false))
        assertTrue(rain!!.isFinishing)
    }
}
