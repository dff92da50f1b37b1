/*
 * Each test runs under Robolectric with its own BackendServer and with static SDK state reset in
 * startBackend; stopBackend tears down every activity built through start, newest first, then
 * stops the server. Flows are driven from the test thread: waitUntil pumps the main looper while
 * the backend and OkHttp answer on their own threads, and launchNext creates the activity the app
 * asked for, since Robolectric only records the intent. signIn runs acceptPrivacy,
 * UserManager.login and launchNext in that order.
 */
package com.lorsalin.video.testing

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import api.ApiClient
import backend.BackendServer
import com.lorsalin.video.App
import com.lorsalin.video.AppConfig
import com.lorsalin.video.AppInitializer
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.common.WeChatManager
import com.lorsalin.video.ui.viewmodel.UserManager
import i5.AdSdk
import kotlinx.coroutines.MainScope
import model.UserInfo
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Base of the app's tests: each test gets a fresh backend stand-in on 127.0.0.1 with the base-URL
 * setting pointed at it, and a new Application whose SDKs start as in a new process.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    lateinit var backend: BackendServer
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    val app: App get() = App.instance

    @Before
    fun startBackend() {
        backend = BackendServer.start()
        // Set before AppConfig.baseUrl is read on the next line.
        System.setProperty("lorsalin.baseUrl", backend.baseUrl)
        // Static SDK state outlives the previous test's Application; a new process starts without it.
        ApiClient.getInstance().init(app, AppConfig.baseUrl)
        AdSdk.noFill = false
        // getDeclaredField finds the private field on the WeChatManager object's class and set
        // writes null on that singleton; a renamed field throws NoSuchFieldException here.
        WeChatManager::class.java.getDeclaredField("api").apply { isAccessible = true }.set(WeChatManager, null)
    }

    @After
    fun stopBackend() {
        // Activities of this test must not observe the app-wide state of the next one.
        controllers.reversed().forEach { c -> runCatching { c.pause() }; runCatching { c.stop() }; runCatching { c.destroy() } }
        backend.stop()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, waiting for answers from the backend's threads. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 5000, done: () -> Boolean) {
        // The deadline is wall-clock time because the answers come from real threads; each pass
        // idles the looper to deliver posted callbacks before checking, and the 10 ms sleep lets
        // those threads run.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** The privacy consent as SplashActivity stores it, then the SDK start that follows it. */
    fun acceptPrivacy() {
        AppPrefs.setPrivacyUserAccepted(true)
        AppInitializer.init(app)
        idle()
    }

    /** Signs in through UserManager.login, the WeChat stand-in and WXEntryActivity. */
    fun signIn(): UserInfo {
        acceptPrivacy()
        var result: Result<UserInfo>? = null
        UserManager.login(MainScope()) { result = it }
        // Login either starts an activity, which launchNext creates so the flow can go on, or
        // answers directly; the second wait covers the answer, and getOrThrow rethrows a failed
        // login into the test.
        waitUntil("the WeChat answer") { launchNext() != null || result != null }
        waitUntil("the sign-in") { result != null }
        return result!!.getOrThrow()
    }

    /** Creates the activity that the app started next, as Android would; null when none was. */
    fun launchNext(): Activity? {
        while (true) {
            // nextStartedActivity removes the intent it returns; intents without a component are
            // skipped, so only explicit starts are created.
            val intent = shadowOf(app).nextStartedActivity ?: return null
            // permission requests are answered by the test, not started
            if (intent.component != null) return launch(intent)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun launch(intent: Intent): Activity =
        start(Class.forName(intent.component!!.className) as Class<Activity>, intent)

    inline fun <reified T : Activity> start(intent: Intent? = null): T = start(T::class.java, intent)

    fun <T : Activity> start(type: Class<T>, intent: Intent?): T =
        Robolectric.buildActivity(type, intent).also { controllers += it }.setup().get()

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
}
