/*
 * Tests the hourly red packet page, ReceiveCashActivity, against a backend whose clock reads the
 * field now, so each packet's state follows a fixed time of day. Before each test the clock is
 * set, TaskManager's cached packets are dropped and a user signs in. open then starts the page and
 * waits until TaskManager holds data stamped with now and the grid shows eight slots. It also lets
 * a frame pass, so view holders exist for clickSlot. The countdown test moves now forward and runs
 * the main looper to reach the hour.
 */
package com.lorsalin.video.reward

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorsalin.video.R
import com.lorsalin.video.SplashActivity
import com.lorsalin.video.dialog.CurrentCircleRewardDialog
import com.lorsalin.video.dialog.RewardDialog
import com.lorsalin.video.testing.AppTest
import com.lorsalin.video.ui.ReceiveCashActivity
import com.lorsalin.video.ui.viewmodel.TaskManager
import com.lorsalin.video.ui.viewmodel.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId

/** The backend's clock is 10:25:30.5 today: its 8:00 packet expired, 10:00 is claimable, 12:00 on not started. */
class ReceiveCashTest : AppTest() {

    /**
     * Epoch milliseconds of the backend's clock. A test may reassign it, and the lambda set in
     * signedIn reads the current value on every call.
     */
    private var now = at(10, 25, 30, 500)

    /**
     * Builds today's local time as epoch milliseconds; ms is turned into nanoseconds for atTime,
     * so 500 ms becomes 500_000_000 ns.
     */
    private fun at(h: Int, m: Int, s: Int = 0, ms: Int = 0) =
        LocalDate.now().atTime(h, m, s, ms * 1_000_000).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Before
    fun signedIn() {
        backend.state.clock = { now }
        // TaskManager outlives a test: drop the last test's packets, so the page shows this backend's.
        TaskManager.rewardTaskData.value = null
        signIn()
    }

    private fun open(intent: Intent? = null): ReceiveCashActivity {
        val page = start<ReceiveCashActivity>(intent)
        // Both checks are needed: data stamped with now shows this test's load has landed, and
        // eight children show the grid has bound it.
        waitUntil("the hourly packets") { TaskManager.rewardTaskData.value?.time == now && grid(page).childCount == 8 }
        layOut(page)
        return page
    }

    /** Lets a frame pass, so the grid binds the rows anew. */
    private fun layOut(page: ReceiveCashActivity) = shadowOf(page.mainLooper).idleFor(Duration.ofMillis(50))

    private fun grid(page: ReceiveCashActivity) = page.findViewById<RecyclerView>(R.id.rewardRecycler)

    private fun clickSlot(page: ReceiveCashActivity, index: Int) =
        grid(page).findViewHolderForAdapterPosition(index)!!.itemView.performClick()

    /**
     * Folds h:m:s into seconds; for example, "00:34:29" gives (0*60+34)*60+29 = 2069.
     */
    private fun seconds(hms: String) = hms.split(":").fold(0) { acc, part -> acc * 60 + part.toInt() }

    private fun text(page: ReceiveCashActivity, id: Int) = page.findViewById<TextView>(id).text.toString()

    @Test
    fun claimingTheCurrentPacketRaisesTheBalance() {
        val page = open()
        val red = UserManager.redBagLiveData.value!!
        // Slot 1 is the 10:00 packet, the one that can be claimed at 10:25.
        clickSlot(page, 1)
        waitUntil("the reward dialog", 15_000) { latestDialog() is RewardDialog }
        latestDialog()!!.findViewById<View>(R.id.mainBtn).performClick()
        val user = backend.state.users.values.single()
        waitUntil("the claim", 15_000) { UserManager.redBagLiveData.value != red }
        // The paid amount is read from the user's cash entry under key 2 after the claim, so the
        // expected balance follows what the backend actually paid.
        val paid = user.cash.getValue(2)[0]
        assertEquals(red + paid, UserManager.redBagLiveData.value)
        // The grid reloads after the claim; the reload is done once it shows eight items again and
        // the user has exactly one cash entry.
        waitUntil("the grid's reload") { grid(page).adapter!!.itemCount == 8 && user.cash.size == 1 }
    }

    @Test
    fun expiredPacketAsksOneByOneAndClaimedPacketShowsItsReward() {
        // An entry under key 2 for today gives the 10:00 packet a claimed reward of 35 red and 350
        // coins, which the dialog must show.
        backend.state.users.values.single().apply {
            day = LocalDate.now().toString()
            cash[2] = longArrayOf(35, 350)
        }
        val page = open()
        // Slot 0, the expired 8:00 packet, is refused with the one-by-one toast.
        clickSlot(page, 0)
        assertEquals(page.getString(R.string.req_one_by_one), latestToast())
        clickSlot(page, 1)
        val dialog = latestDialog() as CurrentCircleRewardDialog
        assertTrue(dialog.isShowing)
        assertEquals("+35", dialog.findViewById<TextView>(R.id.redBagValue).text.toString())
        assertEquals("+350", dialog.findViewById<TextView>(R.id.coinValue).text.toString())
    }

    @Test
    fun countsDownToTheNextHourTurnsTheCarouselAndReloadsAtTheHour() {
        val page = open()
        // 34:29 is left at 10:25:30.5; the looper's clock has moved on a little while the page loaded.
        val left = seconds(text(page, R.id.countDown))
        // From 10:25:30.5 to 11:00 is 34:29.5, shown as 34:29. The range allows up to four seconds
        // of looper time to pass while the page loaded.
        assertTrue("$left", left in 34 * 60 + 25..34 * 60 + 29)
        val line = text(page, R.id.carouse)
        shadowOf(page.mainLooper).idleFor(Duration.ofSeconds(3))
        // Three seconds of looper time lower the count by exactly three and turn the carousel to
        // another line.
        assertEquals(left - 3, seconds(text(page, R.id.countDown)))
        assertNotEquals(line, text(page, R.id.carouse))

        // The page reloads when the count ends; with the backend's clock moved on to 12:00 the
        // 10:00 packet has expired by then.
        now = at(12, 0, 1)
        shadowOf(page.mainLooper).idleFor(Duration.ofSeconds(left - 3L))
        waitUntil("the reload at the hour", 15_000) {
            // Each poll also runs the looper for 200 ms, so the page's reload can go on between
            // checks.
            shadowOf(page.mainLooper).idleFor(Duration.ofMillis(200))
            TaskManager.rewardTaskData.value?.time == now
        }
        // At 12:00:01 the next hour is 59:59 away, so the count starts with 00:59:5.
        assertTrue(text(page, R.id.countDown).startsWith("00:59:5"))
        layOut(page)
        // Slot 1, the 10:00 packet, has expired by 12:00 and now gets the one-by-one toast.
        clickSlot(page, 1)
        assertEquals(page.getString(R.string.req_one_by_one), latestToast())
    }

    @Test
    fun backFromOutsideGoesToTheSplashScreenWhenNoMainScreenRuns() {
        // FROM_OUT set to true opens the page as if from outside the app. With no MainActivity
        // running, back starts SplashActivity and finishes the page.
        val page = open(Intent(app, ReceiveCashActivity::class.java).putExtra(ReceiveCashActivity.FROM_OUT, true))
        page.onBackPressed()
        assertEquals(SplashActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        assertTrue(page.isFinishing)
    }
}
