/*
 * Covers screens reached from notifications and routes. The notify dialog opens MainActivity when
 * one exists and the splash screen otherwise, carrying NotifyUriHolder's URI. The forbidden screen
 * ignores back, and its button signs out. PageContainer hosts the fragment named by its pagePath
 * extra and shows a reward toast over its content when a GotRedAndCoinEvent is posted. tapCard
 * serves both notify tests and requires exactly one of the dialog's two card styles to be visible
 * before it taps their shared parent.
 */
package com.lorsalin.video.launch

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.lorsalin.video.ForbiddenDialog
import com.lorsalin.video.MainActivity
import com.lorsalin.video.PageContainer
import com.lorsalin.video.R
import com.lorsalin.video.SplashActivity
import com.lorsalin.video.WXLoginActivity
import com.lorsalin.video.common.NotifyUriHolder
import com.lorsalin.video.dialog.NotifyDialog
import com.lorsalin.video.dialog.RewardDialog
import com.lorsalin.video.entity.AppReward
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.flowbus.GotRedAndCoinEvent
import com.lorsalin.video.navigate
import com.lorsalin.video.testing.AppTest
import com.lorsalin.video.ui.HomeFragment
import com.lorsalin.video.ui.viewmodel.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ScreensTest : AppTest() {

    private fun tapCard(dialog: NotifyDialog) {
        val style1 = dialog.findViewById<View>(R.id.style1)
        val style2 = dialog.findViewById<View>(R.id.style2)
        // Comparing two booleans with != acts as an exclusive or, so the check fails when both
        // styles or neither are visible.
        assertTrue(style1.visibility == View.VISIBLE != (style2.visibility == View.VISIBLE))
        (style1.parent as View).performClick()
    }

    @Test
    fun notifyTapOpensMainWithTheUriAndMainOpensTheRewardDialog() {
        signIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // With MainActivity set up, the dialog's tap starts MainActivity rather than the splash
        // screen.
        val dialog = NotifyDialog(controller.get()).apply { show() }
        tapCard(dialog)
        assertFalse(dialog.isShowing)

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals(NotifyUriHolder.getUri(), intent.data)
        // Handing the intent to the running MainActivity through newIntent is what leads to the
        // reward dialog.
        controller.newIntent(intent)
        waitUntil("the DVR0001 reward dialog") { latestDialog() is RewardDialog }
    }

    @Test
    fun notifyTapWithoutMainOpensSplashAndCloseDismisses() {
        // A plain Activity as host means no MainActivity has been started, so the tap goes to the
        // splash screen.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = NotifyDialog(host).apply { show() }
        tapCard(dialog)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, intent.component!!.className)
        assertEquals(NotifyUriHolder.getUri(), intent.data)

        val again = NotifyDialog(host).apply { show() }
        again.findViewById<View>(R.id.close).performClick()
        // Both close views are tapped, the dialog ends up dismissed, and no activity is started.
        again.findViewById<View>(R.id.close2).performClick()
        assertFalse(again.isShowing)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun forbiddenScreenIgnoresBackAndItsButtonLogsOut() {
        signIn()
        // Here the second line is non-empty and the flag is true, so content2 shows. The next test
        // passes an empty line and false, and content2 is gone.
        ForbiddenDialog.start(app, "Account paused", "Unusual activity was found", "Contact us", "Sign out", true)
        val screen = launchNext() as ForbiddenDialog
        assertEquals("Account paused", screen.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Unusual activity was found", screen.findViewById<TextView>(R.id.content).text.toString())
        val second = screen.findViewById<TextView>(R.id.content2)
        assertEquals(View.VISIBLE, second.visibility)
        assertEquals("Contact us", second.text.toString())

        // Back is swallowed, and the screen stays open.
        screen.onBackPressed()
        assertFalse(screen.isFinishing)

        // The button signs out, finishes the screen, and opens the WeChat login screen.
        screen.findViewById<TextView>(R.id.button).apply { assertEquals("Sign out", text.toString()) }.performClick()
        assertFalse(UserManager.isLoggedIn())
        assertTrue(screen.isFinishing)
        assertEquals(WXLoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun forbiddenScreenWithoutSecondLineHidesIt() {
        ForbiddenDialog.start(app, "Account paused", "Unusual activity was found", "", "Sign out", false)
        val screen = launchNext() as ForbiddenDialog
        assertEquals(View.GONE, screen.findViewById<View>(R.id.content2).visibility)
    }

    @Test
    fun pageContainerShowsTheRoutedFragmentAndRewardsOverItsBalance() {
        signIn()
        navigate("/app/pageContainer", app) { withString("pagePath", "/app/video") }
        val page = launchNext() as PageContainer
        assertTrue(page.supportFragmentManager.findFragmentById(R.id.fragment_container) is HomeFragment)
        // The container adds the routed fragment under the path string as its tag, as well as in
        // fragment_container.
        assertTrue(page.supportFragmentManager.findFragmentByTag("/app/video") is HomeFragment)

        val content = page.findViewById<FrameLayout>(android.R.id.content)
        // The reward toast is added as a new child of the content frame, so the child count before
        // the post locates it.
        val before = content.childCount
        // Delivered at once on the main thread; the toast fades out by itself later.
        FlowBus.post(GotRedAndCoinEvent, AppReward(30, 100))
        assertEquals(before + 1, content.childCount)
        val toast = content.getChildAt(before)
        // AppReward(30, 100) is shown as "0.3" in red_value, so the first value appears divided by
        // 100.
        assertEquals(page.getString(R.string.main_reward_red, "0.3"), toast.findViewById<TextView>(R.id.red_value).text.toString())
    }

    @Test
    fun pageContainerWithoutAPathStaysEmpty() {
        // Without a pagePath extra, no fragment is added and the container stays empty.
        val page = start<PageContainer>()
        assertNull(page.supportFragmentManager.findFragmentById(R.id.fragment_container))
        assertEquals(0, page.findViewById<FrameLayout>(R.id.fragment_container).childCount)
    }
}
