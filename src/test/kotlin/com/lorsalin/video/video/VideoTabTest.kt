/*
 * Checks the reward ring on the video tab: while the video plays, CountDownManager ticks fill
 * CircleProgress, the first two full rings claim VC0001 on their own, and the third waits for a
 * tap that opens RewardDialog in a TransActivity. The main looper runs on Robolectric's fake clock
 * with the Choreographer paused, so ticks and frames happen only as advance moves that clock.
 * freshRing resets the ring's static state before each test, openVideoTab must run before any view
 * getter, and closeTab hides and destroys the activity afterwards.
 */
package com.lorsalin.video.video

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.lorsalin.video.CountDownManager
import com.lorsalin.video.MainActivity
import com.lorsalin.video.R
import com.lorsalin.video.base.TransActivity
import com.lorsalin.video.dialog.RewardDialog
import com.lorsalin.video.testing.AppTest
import com.lorsalin.video.ui.CircleFloatView
import com.lorsalin.video.ui.HomeFragment
import com.lorsalin.video.ui.viewmodel.UserManager
import com.lorsalin.video.view.CircleProgress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

class VideoTabTest : AppTest() {

    private lateinit var controller: ActivityController<MainActivity>
    private val main get() = controller.get()
    private val circle get() = main.findViewById<View>(R.id.reward_circle)
    private val ring get() = circle.findViewById<CircleProgress>(R.id.progress)
    private val status get() = circle.findViewById<TextView>(R.id.status).text.toString()
    private val user get() = backend.state.users.values.single()

    @Before
    fun freshRing() {
        // The ring's count lives in CircleFloatView's companion, as in one process; each test is a new start.
        CountDownManager.listenerSets.clear()
        // Companion properties compile to static fields on CircleFloatView, hence set(null,
        // value); each boxed value must match its field's type, and a renamed field throws
        // NoSuchFieldException.
        mapOf("circleCount" to 0, "savedProgress" to 0f, "circleBusy" to false).forEach { (name, value) ->
            CircleFloatView::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
    }

    @After
    fun closeTab() {
        // A test that fails before openVideoTab leaves controller unset, so the teardown is
        // skipped; the Choreographer is unpaused either way.
        if (::controller.isInitialized) {
            // A shown window left behind would draw into the next test's graphics.
            main.window.decorView.viewRootImpl?.dispatchAppVisibility(false)
            controller.pause().stop().destroy()
            advance(50)
        }
        ShadowChoreographer.setPaused(false)
    }

    private fun openVideoTab() {
        signIn()
        ShadowChoreographer.setPaused(true)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        advance(20)
        // Marks the window visible to its views, as a device does once the app is shown; the
        // advances on either side let layout and the first frames run.
        main.window.decorView.viewRootImpl.dispatchAppVisibility(true)
        advance(20)
    }

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Like waitUntil, but lets the app's clock run too (the rewarded-video flow waits on it). */
    private fun advanceUntil(what: String, done: () -> Boolean) {
        // Checks before each step: at most 100 steps of 50 ms on the fake clock, 5 s of app time,
        // each with 20 ms of real sleep for the backend's threads.
        repeat(100) {
            if (done()) return
            advance(50)
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    @Test
    fun ticksWhilePlayingFillTheRingAndAFullRingClaimsItsReward() {
        openVideoTab()
        val home = main.supportFragmentManager.findFragmentByTag(MainActivity.TAB_VIDEO) as HomeFragment
        assertTrue(home.childFragmentManager.findFragmentById(R.id.container)!!.isResumed)
        val redBefore = UserManager.redBagLiveData.value ?: 0L

        advance(1800)
        // About half the ring after 1800 ms means a ring takes about 3.6 s; the next 1900 ms bring
        // the total to 3700 ms, past full.
        assertEquals(0.5f, ring.progress, 0.06f)
        assertEquals("0/3", status)

        advance(1900)
        waitUntil("the VC0001 claim") { user.red == 3L && circle.findViewById<View>(R.id.amount).isShown }
        assertEquals("+3", circle.findViewById<TextView>(R.id.amount).text.toString())
        assertEquals(redBefore + 3, UserManager.redBagLiveData.value)
        assertEquals("1/3", status)
    }

    @Test
    fun pausingStopsTheTicksAndResumingRestartsThem() {
        openVideoTab()
        var ticks = 0
        CountDownManager.listenerSets.add(object : CountDownManager.TickListener {
            override fun onTick(millis: Long) {
                ticks++
            }
        })
        advance(1000)
        // At least 9 ticks per simulated second; after the pause, none come in 3000 ms and the
        // progress holds exactly.
        assertTrue(ticks >= 9)

        val ring = ring
        controller.pause()
        val progress = ring.progress
        ticks = 0
        advance(3000)
        assertEquals(0, ticks)
        assertEquals(progress, ring.progress)

        controller.resume()
        advance(1000)
        assertTrue(ticks >= 9)
        assertTrue(ring.progress > progress)
    }

    @Test
    fun theThirdFullRingWaitsForAClickThenItsRewardResetsTheRing() {
        openVideoTab()
        // At most 40 steps of 500 ms, 20 s of fake time, stopping at 3/3; the first two rings paid
        // 3 each, 6 in all.
        repeat(40) { if (status != "3/3") advance(500) }
        assertEquals("3/3", status)
        waitUntil("two VC0001 claims") { user.red == 6L }

        advance(1000)
        assertEquals(1f, ring.progress)
        // A second later the third ring is still full and no VC0002 offer exists, so this ring
        // does not claim itself.
        assertNull(user.offers["VC0002"])
        // Drains earlier starts so the launchNext below sees only the one the tap makes.
        while (shadowOf(app).nextStartedActivity != null) continue

        circle.performClick()
        var trans: Activity? = null
        waitUntil("the reward dialog's activity") { trans = launchNext(); trans != null }
        assertTrue(trans is TransActivity)
        val dialog = latestDialog() as RewardDialog
        val offer = user.offers.getValue("VC0002")
        assertEquals("+${offer.red}", dialog.findViewById<TextView>(R.id.redBagValue).text.toString())

        dialog.findViewById<View>(R.id.mainBtn).performClick()
        // The claim waits on the app's clock, hence advanceUntil; once it succeeds the status
        // reads 0/3 and the TransActivity finishes.
        advanceUntil("the VC0002 claim") { user.red == 6L + offer.red && status == "0/3" }
        assertFalse(dialog.isShowing)
        assertTrue(trans!!.isFinishing)
        assertTrue(ring.progress < 0.5f)
    }
}
