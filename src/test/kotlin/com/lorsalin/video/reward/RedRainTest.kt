package com.lorsalin.video.reward

import android.view.View
import com.lorsalin.video.R
import com.lorsalin.video.base.TransActivity
import com.lorsalin.video.dialog.RedRainDialog
import com.lorsalin.video.dialog.RewardDialog
import com.lorsalin.video.net.RedRainTaskCallback
import com.lorsalin.video.testing.AppTest
import com.lorsalin.video.ui.ReceiveCashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class RedRainTest : AppTest() {

    @Test
    fun rainEndsInTheRewardDialogAndItsVideoOpensTheDailyCashPage() {
        val user = signIn()
        while (shadowOf(app).nextStartedActivity != null) Unit
        RedRainTaskCallback(user)
        var rain: TransActivity? = null
        waitUntil("the rain screen") { rain = launchNext() as? TransActivity; rain != null }
        val intro = latestDialog() as RedRainDialog
        intro.findViewById<View>(R.id.nowGetRed).performClick()
        assertTrue(!intro.isShowing)
        shadowOf(rain!!.mainLooper).idleFor(Duration.ofSeconds(12))
        waitUntil("the reward dialog") { latestDialog() is RewardDialog }
        latestDialog()!!.findViewById<View>(R.id.mainBtn).performClick()
        var page: android.content.Intent? = null
        waitUntil("the daily cash page") { page = shadowOf(rain).nextStartedActivity; page != null }
        assertEquals(ReceiveCashActivity::class.java.name, page!!.component!!.className)
        assertTrue(page!!.getBooleanExtra(ReceiveCashActivity.FROM_OUT, false))
        assertTrue(rain!!.isFinishing)
    }
}
