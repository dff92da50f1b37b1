/*
 * Runs the app's first launch and saves a PNG of each screen reached. firstRun starts the launcher
 * intent, accepts the privacy dialog and launches the login activity. It then ticks the checkbox,
 * signs in and launches started activities until one is MainActivity with its video tab resumed.
 * shot draws the activity's decor view and each dialog showing over it onto one bitmap, and writes
 * it to the screens directory under a running number.
 */
package com.lorsalin.video.start

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import com.lorsalin.video.MainActivity
import com.lorsalin.video.R
import com.lorsalin.video.testing.AppTest
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start command (mvn -q test -Pstart): boots the app under Robolectric as Android does, the
 * manifest's Application and then its launcher activity, on the backend stand-in, and goes the way
 * a new user goes: privacy consent, WeChat sign-in, the main screen. Each screen reached is saved
 * as a PNG under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    /**
     * The screens.dir system property overrides the output directory, and mkdirs creates it when
     * it is missing.
     */
    private val dir = File(System.getProperty("screens.dir", "target/screens")).apply { mkdirs() }
    /**
     * Numbers the files in the order shot is called.
     */
    private var count = 0

    @Test
    fun firstRun() {
        println("backend stand-in: ${backend.baseUrl}")
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = launch(launcher)
        idle()
        shot(splash, "privacy dialog")

        ShadowDialog.getLatestDialog().findViewById<View>(R.id.accept).performClick()
        waitUntil("the login screen") { hasStartedActivity() }
        val login = launchNext()!!
        shot(login, "WeChat sign-in")

        login.findViewById<CheckBox>(R.id.checkbox).performClick()
        login.findViewById<View>(R.id.login).performClick()
        shot(login, "signing in")
        var next: Activity? = null
        // Activities started along the way are launched and passed over until MainActivity
        // appears, with a longer limit of 10000.
        waitUntil("the main screen", 10000) {
            launchNext()?.let { if (it is MainActivity) next = it }
            next != null
        }
        val main = next as MainActivity
        waitUntil("the video tab") { main.supportFragmentManager.findFragmentByTag(MainActivity.TAB_VIDEO)?.isResumed == true }
        Thread.sleep(300)
        idle()
        shot(main, "main screen, video tab")
    }

    private fun hasStartedActivity(): Boolean =
        org.robolectric.Shadows.shadowOf(app).peekNextStartedActivity() != null

    /** Draws the activity and the dialogs showing over it, as the screen shows them. */
    private fun shot(activity: Activity, name: String) {
        idle()
        val root = activity.window.decorView
        // coerceAtLeast(1) keeps createBitmap from getting a zero size when the decor view has not
        // been laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        // Only dialogs with no owner or owned by this activity are drawn, so dialogs of other
        // activities stay out of the shot.
        ShadowDialog.getShownDialogs().filter { it.isShowing && it.ownerActivity.let { o -> o == null || o == activity } }
            .forEach { drawDialog(canvas, it, bitmap.width, bitmap.height) }
        // Each name gets a two-digit number, and runs of non-letters become dashes; for example,
        // the first shot, "privacy dialog", becomes 01-privacy-dialog.png.
        val file = File(dir, "%02d-%s.png".format(++count, name.replace(Regex("[^a-zA-Z]+"), "-").trim('-')))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${activity.javaClass.simpleName} ($name) -> ${file.path}")
    }

    private fun drawDialog(canvas: Canvas, dialog: Dialog, width: Int, height: Int) {
        val view = dialog.window?.decorView ?: return
        // A dialog that is not laid out yet has zero size and is skipped.
        if (view.width == 0 || view.height == 0) return
        // A translucent black layer with alpha 0x66 dims whatever lies under the dialog.
        canvas.drawColor(Color.argb(0x66, 0, 0, 0))
        val gravity = dialog.window!!.attributes.gravity
        val x = (width - view.width) / 2f
        // Only the vertical gravity is read: top, bottom, or else centred, while the dialog is
        // always centred horizontally. For example, a 400-high dialog with centre gravity on an
        // 800-high bitmap is drawn from y 200.
        val y = when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.TOP -> 0f
            Gravity.BOTTOM -> (height - view.height).toFloat()
            else -> (height - view.height) / 2f
        }
        // save and restore undo the translate, so the next dialog starts from the origin.
        canvas.save()
        canvas.translate(x, y)
        view.draw(canvas)
        canvas.restore()
    }
}
