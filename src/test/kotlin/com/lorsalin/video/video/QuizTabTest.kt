/*
 * Tests the answer tab of the main screen against the per-test backend. openQuizTab signs in, taps
 * the tab button tagged TAB_ANSWER and waits for the first page, filling root and list for every
 * helper after it. Rows are compared with backend.state.questions, whose first entry is taken to
 * be the top row's question, and rewards with the offers the backend stores. The last test empties
 * the questions before opening the tab, to reach the empty page.
 */
package com.lorsalin.video.video

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.VideoView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorsalin.video.MainActivity
import com.lorsalin.video.R
import com.lorsalin.video.base.EmptyAdapter
import com.lorsalin.video.dialog.RewardDialog
import com.lorsalin.video.player.custom.ui.TikTokVideoView
import com.lorsalin.video.testing.AppTest
import com.lorsalin.video.ui.adapter.VideoAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class QuizTabTest : AppTest() {

    private lateinit var root: ViewGroup
    private lateinit var list: RecyclerView
    /**
     * single() throws unless the backend holds exactly one user, which one sign-in on a fresh
     * backend gives.
     */
    private val user get() = backend.state.users.values.single()

    private fun openQuizTab() {
        signIn()
        val main = start<MainActivity>()
        main.window.decorView.findViewWithTag<View>(MainActivity.TAB_ANSWER).performClick()
        idle()
        root = main.supportFragmentManager.findFragmentByTag(MainActivity.TAB_ANSWER)!!.requireView() as ViewGroup
        list = root.findViewById(R.id.recyclerView)
        // The page arrives from the backend asynchronously, so the wait needs both an adapter and
        // a laid-out row.
        waitUntil("the first page") { list.adapter != null && list.childCount > 0 }
    }

    /** The shown row's answer view with the given text. */
    private fun answer(right: Boolean): TextView {
        val question = backend.state.questions.first()
        val text = if (right) question.right else question.wrong
        val row = list.getChildAt(0)
        // single() throws unless exactly one of the two answer views carries the text, so a
        // question whose right and wrong texts match fails here.
        return listOf(R.id.answer1, R.id.answer2).map { row.findViewById<TextView>(it) }.single { it.text == text }
    }

    @Test
    fun aRightAnswerOpensTheRewardDialogWithTheServersAmounts() {
        openQuizTab()
        assertEquals(10, (list.adapter as VideoAdapter).itemCount)
        assertEquals(backend.state.questions.first().question, list.getChildAt(0).findViewById<TextView>(R.id.question).text)

        answer(right = true).performClick()
        // The verdict toast is checked with no idle after the tap, so it is shown on the tap
        // itself.
        assertEquals(app.getString(R.string.correct), latestToast())
        waitUntil("the reward dialog") { latestDialog() is RewardDialog }
        val offer = user.offers.getValue("DVQ0001")
        val dialog = latestDialog() as RewardDialog
        assertTrue(dialog.isShowing)
        assertEquals("+${offer.red}", dialog.findViewById<TextView>(R.id.redBagValue).text.toString())
        assertEquals("+${offer.coin}", dialog.findViewById<TextView>(R.id.coinValue).text.toString())
    }

    @Test
    fun aWrongAnswerIsToldOnceAndASecondTapOnlyShowsTheAnsweredToast() {
        openQuizTab()
        answer(right = false).performClick()
        assertEquals(app.getString(R.string.wrong), latestToast())

        answer(right = true).performClick()
        idle()
        assertEquals(app.getString(R.string.answered_toast), latestToast())
        assertFalse(latestDialog() is RewardDialog)
        // No DVQ0001 offer on the backend shows that the second tap sent no reward request.
        assertNull(user.offers["DVQ0001"])
    }

    @Test
    fun aVideoEndingUnansweredShowsTheGuideHand() {
        openQuizTab()
        val before = root.childCount
        val player = list.getChildAt(0).findViewById<TikTokVideoView>(R.id.videoView).getChildAt(0) as VideoView
        // Calls the completion listener that Robolectric's VideoView shadow holds, as if the video
        // had ended; the hand is added to the page root as a new last ImageView.
        shadowOf(player).onCompletionListener.onCompletion(null)
        assertEquals(before + 1, root.childCount)
        assertTrue(root.getChildAt(before) is ImageView)

        answer(right = false).performClick()
        assertEquals(before, root.childCount)
        shadowOf(player).onCompletionListener.onCompletion(null)
        assertEquals(before, root.childCount)
    }

    @Test
    fun anEmptyPageShowsTheEmptyRowWhoseTapRetries() {
        // toList copies the questions before clear empties the backend's list, so they can be
        // restored below.
        val questions = backend.state.questions.toList()
        backend.state.questions.clear()
        openQuizTab()
        assertTrue(list.adapter is EmptyAdapter)

        backend.state.questions.addAll(questions)
        // Tapping the empty row reloads the page, which now finds the restored questions.
        list.getChildAt(0).performClick()
        waitUntil("the retried page") { list.adapter is VideoAdapter && list.childCount > 0 }
        assertEquals(10, list.adapter!!.itemCount)
    }
}
