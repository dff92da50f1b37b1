/*
 * Follows the app from launch to sign-in. On first launch the splash screen shows the privacy
 * dialog. Its links open agreement pages, and accepting stores consent, initialises the ad SDK and
 * passes the launch URI to the WeChat login screen; rejecting asks for confirmation and can close
 * the app. The login screen needs its checkbox ticked and disables its button while signing in. It
 * then opens MainActivity with the URI, or offers a retry dialog when the backend is down.
 * Returning users see a splash ad, or go straight to MainActivity when ads are off or the ad fails
 * to show.
 */
package com.lorsalin.video.launch

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.lorsalin.video.MainActivity
import com.lorsalin.video.R
import com.lorsalin.video.SplashActivity
import com.lorsalin.video.WXLoginActivity
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.dialog.ConfirmDialog
import com.lorsalin.video.dialog.LoadingDialog
import com.lorsalin.video.dialog.PrivacyDialog
import com.lorsalin.video.dialog.TipDialog2
import com.lorsalin.video.testing.AppTest
import com.lorsalin.video.ui.WebViewActivity
import com.lorsalin.video.ui.viewmodel.UserManager
import com.lorsalin.video.wxapi.WXEntryActivity
import i5.AdSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class LaunchTest : AppTest() {
    /**
     * Every launched screen gets this URI, so each test can check that it is carried on to the
     * next activity.
     */
    private val uri = Uri.parse("com.short.video.sdd.daily.notify")

    /**
     * Pops the oldest activity start recorded by Robolectric, or gives null when none is left.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    private fun splash(): SplashActivity =
        Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN, uri)).setup().get()

    private fun loginScreen(): WXLoginActivity =
        start(Intent(app, WXLoginActivity::class.java).setData(uri))

    @Test
    fun firstLaunchAcceptStoresConsentInitialisesAndOpensLogin() {
        val splash = splash()
        val privacy = latestDialog() as PrivacyDialog
        val content = privacy.findViewById<TextView>(R.id.content).text as Spanned
        val links = content.getSpans(0, content.length, ClickableSpan::class.java)
        // Exactly two clickable spans are expected, and the first opens the user agreement.
        assertEquals(2, links.size)
        links[0].onClick(privacy.findViewById(R.id.content))
        val page = launchNext() as WebViewActivity
        assertEquals(app.getString(R.string.user_agreement), page.findViewById<TextView>(R.id.title).text.toString())
        val web = shadowOf(page.findViewById<android.webkit.WebView>(R.id.web_view))
        // The agreement page is loaded from the backend's base URL, so the web view's last URL is
        // built from it.
        assertEquals(backend.baseUrl + "static/app/user_agreement.html", web.lastLoadedUrl)

        privacy.findViewById<View>(R.id.accept).performClick()
        idle()

        assertTrue(AppPrefs.isPrivacyUserAccepted())
        assertTrue(AdSdk.isAdInitCompleted())
        val next = nextStarted()!!
        assertEquals(WXLoginActivity::class.java.name, next.component!!.className)
        // The URI that opened the splash screen is handed on unchanged to the login screen.
        assertEquals(uri, next.data)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun rejectThenAgreeReopensPrivacyAndRejectThenDeclineCloses() {
        val splash = splash()
        (latestDialog() as PrivacyDialog).findViewById<View>(R.id.reject).performClick()
        (latestDialog() as ConfirmDialog).findViewById<View>(R.id.ok).performClick()
        // Rejecting and then confirming with ok brings the privacy dialog back instead of closing
        // the app.
        val again = latestDialog() as PrivacyDialog
        assertTrue(again.isShowing)

        again.findViewById<View>(R.id.reject).performClick()
        (latestDialog() as ConfirmDialog).findViewById<View>(R.id.cancel).performClick()
        // cancel on the confirm dialog finishes the splash screen without storing consent or
        // starting another screen.
        idle()

        assertTrue(splash.isFinishing)
        assertFalse(AppPrefs.isPrivacyUserAccepted())
        assertNull(nextStarted())
    }

    @Test
    fun weChatSignInOpensMainWithTheUri() {
        acceptPrivacy()
        val login = loginScreen()
        val button = login.findViewById<View>(R.id.login)
        login.findViewById<CheckBox>(R.id.checkbox).isChecked = true
        button.performClick()
        // The button is disabled and the loading dialog shows as soon as the tap happens, before
        // WeChat answers.
        assertFalse(button.isEnabled)
        assertTrue((latestDialog() as LoadingDialog).isShowing)

        waitUntil("the WeChat answer") { launchNext() is WXEntryActivity }
        waitUntil("the sign-in") { login.isFinishing }

        assertTrue(UserManager.isLoggedIn())
        // A first sign-in creates exactly one user on the backend.
        assertEquals(1, backend.state.users.size)
        val next = nextStarted()!!
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(uri, next.data)
    }

    @Test
    fun loginWithoutTheTickSendsNothing() {
        acceptPrivacy()
        val login = loginScreen()
        login.findViewById<View>(R.id.login).performClick()
        idle()

        // The toast uses a custom view, so its text is read from toast_content.
        val toast = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toast_content)
        assertEquals(app.getString(R.string.login_agree_first), toast.text.toString())
        assertNull(nextStarted())
        // An empty user map on the backend shows that no sign-in request was sent.
        assertTrue(backend.state.users.isEmpty())
        assertTrue(login.findViewById<View>(R.id.login).isEnabled)
    }

    @Test
    fun unreachableServerShowsTheRetryDialog() {
        acceptPrivacy()
        val login = loginScreen()
        // The backend is stopped only after the screen opens, so only the sign-in request fails.
        backend.stop()
        login.findViewById<CheckBox>(R.id.checkbox).isChecked = true
        login.findViewById<View>(R.id.login).performClick()
        waitUntil("the WeChat answer") { launchNext() is WXEntryActivity }
        waitUntil("the retry dialog") { latestDialog() is TipDialog2 }

        val tip = latestDialog() as TipDialog2
        val retry = tip.findViewById<TextView>(R.id.tv_dialog_btn_one)
        assertEquals(app.getString(R.string.login_retry), retry.text.toString())
        // The retry dialog has no close icon, and the login button is enabled again so the user
        // can try once more.
        assertEquals(View.GONE, tip.findViewById<View>(R.id.iv_close).visibility)
        assertTrue(login.findViewById<View>(R.id.login).isEnabled)
        assertFalse(login.isFinishing)
        retry.performClick()
        assertFalse(tip.isShowing)
    }

    @Test
    fun returningLaunchShowsTheSplashAdThenMain() {
        signIn()
        val splash = splash()
        // The progress bar shows while the splash ad is being fetched.
        assertEquals(View.VISIBLE, splash.findViewById<ProgressBar>(R.id.progress_bar).visibility)
        idle()
        assertTrue(splash.findViewById<FrameLayout>(R.id.ad_container).childCount > 0)
        assertFalse(splash.isFinishing)

        // 1.5 s on the looper clock is enough for the ad to finish and the splash to move on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))

        assertTrue(splash.isFinishing)
        val next = nextStarted()!!
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(uri, next.data)
    }

    @Test
    fun aLoadedSplashAdThatFailsToShowGoesStraightOn() {
        signIn()
        // The ad is asked for on create and answered once the screen shows; it fails to show.
        val screen = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN, uri)).create()
        AdSdk.noFill = true
        val splash = screen.start().resume().visible().get()
        idle()

        // No ad view is added, and the splash finishes and starts MainActivity anyway.
        assertEquals(0, splash.findViewById<FrameLayout>(R.id.ad_container).childCount)
        assertTrue(splash.isFinishing)
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun returningLaunchWithAdsOffGoesStraightOn() {
        backend.state.promotion["ad_enable"] = false
        signIn()
        // signIn leads to a promotion fetch, so the test waits for ads to be off before it builds
        // the splash screen.
        waitUntil("the promotion config") { !AppPrefs.isAdEnabled() }
        val splash = splash()
        idle()

        assertTrue(splash.isFinishing)
        assertEquals(0, splash.findViewById<FrameLayout>(R.id.ad_container).childCount)
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
