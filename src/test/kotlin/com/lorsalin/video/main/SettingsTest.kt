/*
 * Drives the settings and about screens through their clicks and checks where each one lands.
 * Logging out through the confirmation dialog clears the sign-in, finishes the screen and starts
 * the WeChat login activity. Each of the two links in the about text starts WebViewActivity with a
 * title and an .html address. Each test signs in or accepts privacy before it starts its activity,
 * so the settings screen has a user id to show.
 */
package com.lorsalin.video.main

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.lorsalin.video.R
import com.lorsalin.video.WXLoginActivity
import com.lorsalin.video.dialog.TipDialog2
import com.lorsalin.video.testing.AppTest
import com.lorsalin.video.ui.AboutActivity
import com.lorsalin.video.ui.SettingActivity
import com.lorsalin.video.ui.WebViewActivity
import com.lorsalin.video.ui.viewmodel.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {


    @Test
    fun logoutReturnsToTheLoginScreen() {
        val user = signIn()
        val activity = start<SettingActivity>()
        assertEquals(user.id.toString(), activity.findViewById<TextView>(R.id.id).text.toString())

        activity.findViewById<View>(R.id.logout).performClick()
        val dialog = latestDialog() as TipDialog2
        // The right-hand button of TipDialog2 confirms the logout, and idle() lets the queued work
        // run before the checks read its effects.
        dialog.findViewById<View>(R.id.tv_dialog_btn_right).performClick()
        idle()

        assertFalse(UserManager.isLoggedIn())
        assertTrue(activity.isFinishing)
        assertEquals(WXLoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun aboutLinksOpenTheWebPage() {
        acceptPrivacy()
        val activity = start<AboutActivity>()
        val text = activity.findViewById<TextView>(R.id.app_welcome).text as Spanned
        val links = text.getSpans(0, text.length, ClickableSpan::class.java)
        assertEquals(2, links.size)

        links.forEach { it.onClick(activity.findViewById(R.id.app_welcome)) }
        // nextStartedActivity removes and returns one intent per call and gives null once none are
        // left, so generateSequence collects every activity the two clicks started, in order.
        val pages = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertEquals(listOf(WebViewActivity::class.java.name, WebViewActivity::class.java.name), pages.map { it.component?.className })
        // Titles are compared as a set, so the check does not depend on which span comes first in
        // the text.
        assertEquals(
            setOf(app.getString(R.string.user_protocol), app.getString(R.string.privacy_protocol)),
            pages.map { it.getStringExtra("title") }.toSet()
        )
        assertTrue(pages.all { it.getStringExtra("url")!!.endsWith(".html") })
    }
}
