/*
 * Drives the main screen's task tab and the sign page against the per-test backend from AppTest,
 * then checks both the drawn rows and the backend's user record. Each test builds its screen
 * through taskTab or signPage: these call signedIn, start the screen, wait until
 * TaskManager.signInfo is loaded again, and settle so the lists lay out. Rows are read with
 * findViewHolderForAdapterPosition, so a read only works after such a layout pass. Backend fields
 * are set before a tap to shape the server's answer, and read after it to see what the app sent.
 */
package com.lorsalin.video.task

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import backend.User
import com.lorsalin.video.MainActivity
import com.lorsalin.video.PageContainer
import com.lorsalin.video.R
import com.lorsalin.video.navigate
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.dialog.RewardDialog
import com.lorsalin.video.dialog.SignRuleDialog
import com.lorsalin.video.dialog.SignSuccessDialog
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.flowbus.SwitchTabEvent
import com.lorsalin.video.testing.AppTest
import com.lorsalin.video.ui.SignFragment
import com.lorsalin.video.ui.TaskFragment
import com.lorsalin.video.ui.viewmodel.TaskManager
import com.lorsalin.video.ui.viewmodel.UserManager
import com.lorsalin.video.view.HighlightView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.LocalDate

/** The task tab of the main screen and the sign page, on the backend and ad stand-ins. */
class TaskTabTest : AppTest() {

    private lateinit var user: User

    private fun signedIn() {
        // TaskManager is app-wide, so a signInfo left by an earlier test would satisfy the waits
        // in taskTab and signPage at once; clearing it makes them wait for this test's own load.
        TaskManager.signInfo.value = null
        user = backend.state.users.getValue(signIn().id)
        user.day = LocalDate.now().toString()
        user.counts["VC0002"] = 1
    }

    private fun taskTab(): TaskFragment {
        signedIn()
        val main = start<MainActivity>()
        FlowBus.post(SwitchTabEvent, MainActivity.TAB_TASK)
        val tab = main.supportFragmentManager.findFragmentByTag(MainActivity.TAB_TASK) as TaskFragment
        // signInfo is filled only after the backend answers on another thread, so waitUntil pumps
        // the looper until then; settle afterwards lets the strip and the list lay out.
        waitUntil("the tasks") { TaskManager.signInfo.value != null }
        settle()
        return tab
    }

    /** Lets the clock run, so posted work and the next layout pass happen. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    private fun list(page: androidx.fragment.app.Fragment, id: Int) = page.requireView().findViewById<RecyclerView>(id)

    /**
     * findViewHolderForAdapterPosition is null for a position that is not laid out yet, and the !!
     * turns that into an exception, which is why callers settle first.
     */
    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Searches depth first; a HighlightView is counted once and its own children are not searched,
     * so 1 means exactly one guide on screen.
     */
    private fun guides(group: ViewGroup): Int =
        group.children.sumOf { if (it is HighlightView) 1 else if (it is ViewGroup) guides(it) else 0 }

    @Test
    fun theCoinRowPlaysAVideoThenClaimsAndRefreshes() {
        val tasks = list(taskTab(), R.id.recycler_view)
        assertEquals(app.getString(R.string.task_get_gold_action, 10), row(tasks, 0).text(R.id.left))

        row(tasks, 0).findViewById<View>(R.id.action).performClick()
        // settle runs inside the wait because the refresh needs the fake clock to move as well as
        // the backend to answer; the row is looked up afresh on every pass.
        waitUntil("the refreshed coin row") { settle(); row(tasks, 0).text(R.id.left) == app.getString(R.string.task_get_gold_action, 9) }
        assertEquals(user.coin, UserManager.coinLiveData.value)
    }

    @Test
    fun aCompletedTaskIsClaimedInTheRewardDialogAndAnUnfinishedOneOpensTheVideoTab() {
        val tab = taskTab()
        val tasks = list(tab, R.id.recycler_view)
        assertEquals(app.getString(R.string.task_status_over), row(tasks, 1).text(R.id.action))

        row(tasks, 1).findViewById<View>(R.id.action).performClick()
        waitUntil("the reward dialog") { latestDialog() is RewardDialog }
        val offer = user.offers.getValue("DVC10001")
        assertEquals("+${offer.coin}", latestDialog()!!.findViewById<TextView>(R.id.coinValue).text.toString())
        latestDialog()!!.findViewById<View>(R.id.mainBtn).performClick()
        // The !! assumes filteredTasks is loaded, which taskTab waited for; claiming removes
        // DVC10001 from it.
        waitUntil("the completed task") { TaskManager.filteredTasks.value!!.none { it.taskCode == "DVC10001" } }
        assertTrue(offer.redPaid)

        // Thread.sleep lets real time pass, which settle's fake clock does not; settle then relays
        // the list, so position 1 now holds the task that moved up after DVC10001 left.
        Thread.sleep(600)
        settle()
        row(tasks, 1).findViewById<View>(R.id.action).performClick()
        waitUntil("the video tab") { tab.isHidden }
    }

    @Test
    fun theSignStripSignsAnAvailableDayAfterAVideoAndGuidesOnce() {
        val tab = taskTab()
        val strip = list(tab, R.id.sign_recycler)
        val decor = tab.requireActivity().window.decorView as ViewGroup
        // The stored action_sign_guide_show flag is what keeps this guide from showing again.
        assertEquals(1, guides(decor))
        assertTrue(AppPrefs.isSomethingDone("action_sign_guide_show"))

        row(strip, 0).performClick()
        waitUntil("the success dialog") { latestDialog() is SignSuccessDialog }
        assertEquals(1, user.signedDays)
        // The strip only changes once the sign info is reloaded and its first day reports not
        // available; the guide is gone after the next pass.
        waitUntil("the signed strip") { TaskManager.signInfo.value?.items?.first()?.isAvailable() == false }
        settle()
        assertEquals(0, guides(decor))

        row(strip, 0).performClick()
        assertEquals(app.getString(R.string.signed_for_today), latestToast())
        tab.requireView().findViewById<View>(R.id.rule).performClick()
        assertTrue(latestDialog() is SignRuleDialog)
    }

    @Test
    fun aSignTheServerRefusesShowsTheFailure() {
        val strip = list(taskTab(), R.id.sign_recycler)
        // Matching lastSignDay to the user's day makes the backend refuse, while the app's loaded
        // sign info still shows day one as open, so the tap still sends the request.
        user.lastSignDay = user.day

        row(strip, 0).performClick()
        waitUntil("the failure") { latestToast() == app.getString(R.string.load_failed) }
        assertFalse(latestDialog() is SignSuccessDialog)
        assertEquals(0, user.signedDays)
    }

    @Test
    fun theMainScreenSignPopSignsOnceTodaysVideosAreWatched() {
        signedIn()
        // Setting adCount to the backend's signAds counts today's videos as watched, which brings
        // up the main screen's sign pop.
        user.adCount = backend.state.signAds
        val root = start<MainActivity>().window.decorView as ViewGroup
        val complete = app.getString(R.string.sign_complete)
        fun pop(group: ViewGroup): View? = group.children.firstNotNullOfOrNull {
            if (it is TextView && it.text.toString() == complete) it else (it as? ViewGroup)?.let(::pop)
        }
        waitUntil("the sign pop") { pop(root) != null }

        pop(root)!!.performClick()
        waitUntil("the sign") { latestToast() == app.getString(R.string.task_complete) }
        assertEquals(1, user.signedDays)
        assertEquals(null, pop(root))
    }

    private fun signPage(): SignFragment {
        signedIn()
        // Opens the sign page through the app's router; launchNext then creates the started
        // PageContainer, and the cast throws unless its fragment_container holds a SignFragment.
        navigate("/app/pageContainer", app) { withString("pagePath", "/app/sign") }
        val page = (launchNext() as PageContainer).supportFragmentManager.findFragmentById(R.id.fragment_container) as SignFragment
        waitUntil("the sign days") { TaskManager.signInfo.value != null }
        settle()
        return page
    }

    @Test
    fun theSignPageListsTheDaysAndSignsTheAvailableOne() {
        val page = signPage()
        val days = list(page, R.id.recycler_view)
        assertEquals(app.getString(R.string.viteacle, 0, 6), page.requireView().text(R.id.sign_progress))

        row(days, 0).performClick()
        waitUntil("the success dialog") { latestDialog() is SignSuccessDialog }
        assertEquals(1, user.signedDays)
        page.requireView().findViewById<View>(R.id.rule).performClick()
        assertTrue(latestDialog() is SignRuleDialog)
    }

    @Test
    fun theSignPagesFirstVisitGuidesToTheFirstDayAndItsMaskSignsIt() {
        val page = signPage()
        val decor = page.requireActivity().window.decorView as ViewGroup
        assertEquals(1, guides(decor))

        // Returns the parent of the first HighlightView, not the HighlightView itself, so the
        // click lands on the mask around the highlighted day.
        fun mask(group: ViewGroup): View? =
            group.children.firstNotNullOfOrNull { if (it is HighlightView) group else (it as? ViewGroup)?.let(::mask) }
        mask(decor)!!.performClick()
        waitUntil("the success dialog") { latestDialog() is SignSuccessDialog }
        assertEquals(1, user.signedDays)
        assertEquals(0, guides(decor))
    }
}
