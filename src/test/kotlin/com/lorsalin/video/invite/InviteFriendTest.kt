/*
 * Drives the invite-friend page through Robolectric. A user is signed in on the backend, and
 * friends are added as users whose invitedBy points at that user. The activity is then built and
 * waited on until its invite-code text matches. The tests check the reward tiers, the copy and
 * share actions, claiming a tier, binding an inviter's code only once, and how the friend list
 * shows zero, three or more entries. Every built controller is kept in started, so
 * finishActivities can pause, stop and destroy it after each test.
 */
package com.lorsalin.video.invite

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.User
import com.lorsalin.video.MainActivity
import com.lorsalin.video.R
import com.lorsalin.video.common.formatWan
import com.lorsalin.video.dialog.InviteRewardDialog
import com.lorsalin.video.testing.AppTest
import com.lorsalin.video.ui.InviteFriendActivity
import com.lorsalin.video.ui.viewmodel.UserManager
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** The invite page, opened from the main screen's entrance, on the backend and WeChat stand-ins. */
class InviteFriendTest : AppTest() {

    private lateinit var me: User
    private lateinit var page: InviteFriendActivity
    /**
     * Holds every controller this test builds, including MainActivity's, so teardown closes all of
     * them and not only the page.
     */
    private val started = mutableListOf<ActivityController<*>>()

    @After
    fun finishActivities() = started.forEach { it.pause().stop().destroy() }

    /**
     * With no intent, the page opens after a fresh sign-in with friends added. With an intent,
     * signedIn must already have run, because me is read while waiting.
     */
    private fun openPage(friends: Int, intent: Intent? = null) {
        if (intent == null) signedIn(friends)
        page = Robolectric.buildActivity(InviteFriendActivity::class.java, intent).setup().also { started += it }.get()
        // The page loads its invitation info asynchronously, and the shown code matching
        // me.inviteCode marks that the load is done. settle then lets the posted UI work run.
        waitUntil("the invitation info") { text(R.id.invite_code) == me.inviteCode }
        settle()
    }

    private fun signedIn(friends: Int) {
        me = backend.state.users.getValue(signIn().id)
        // Friend ids start at 100, so friends = 3 gives users 100, 101 and 102, named friend0 to
        // friend2, each invited by me.
        repeat(friends) { i ->
            backend.state.users[100L + i] = User(100L + i, "friend$i").apply { invitedBy = me.id }
        }
    }

    /**
     * Moves the main looper's clock 300 ms forward, running everything posted within that time.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    private fun text(id: Int) = page.findViewById<TextView>(id).text.toString()

    private fun shown(id: Int) = page.findViewById<View>(id).visibility == View.VISIBLE

    private val friendList get() = page.findViewById<RecyclerView>(R.id.recycler_view)

    /**
     * Position 0 is the first reward tier. Its view holder is non-null only once the list has laid
     * it out, so callers must have settled first.
     */
    private fun firstTier() = friendList.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.left_status)

    @Test
    fun showsTheInvitationAndPaysAClaimableTier() {
        signedIn(1)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }.get()
        main.findViewById<View>(R.id.invite).performClick()
        // Pops started activities one by one until the one for InviteFriendActivity appears,
        // skipping any others MainActivity started on the way.
        val intent = generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.component?.className == InviteFriendActivity::class.java.name }
        openPage(1, intent)

        assertEquals("${20000L.formatWan()}元", text(R.id.get_amount_tips1))
        assertEquals(app.getString(R.string.invite_friend_num, 1), text(R.id.friend_get_amount1))
        page.findViewById<View>(R.id.invite_code_copy).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(me.inviteCode, clipboard.primaryClip!!.getItemAt(0).text.toString())
        page.findViewById<View>(R.id.moment_share).performClick()
        // The moment share must send a web page whose URL ends with the user's invite code as the
        // code parameter.
        assertTrue(WXAPIFactory.sharedMessages.last().message!!.mediaObject!!.webpageUrl!!.endsWith("code=${me.inviteCode}"))

        val coins = me.coin
        firstTier().performClick()
        waitUntil("the invitation reward") { latestDialog() is InviteRewardDialog }
        // Claiming the first tier credits 2000 coins on the backend, and the coin LiveData then
        // holds the same value as the backend.
        assertEquals(coins + 2000, me.coin)
        assertEquals(me.coin, UserManager.coinLiveData.value)
        // settle runs inside the wait so that the reloaded list is laid out again between checks.
        waitUntil("the reloaded tier") { settle(); firstTier().text == "已获得" }
    }

    @Test
    fun aClaimTheServerRefusesShowsItsToast() {
        openPage(1)
        // This entry in friendAwards makes the backend refuse the claim that follows, so neither
        // coins nor the reward dialog appear.
        me.friendAwards += "100:1"

        firstTier().performClick()
        waitUntil("the failure") { latestToast() == app.getString(R.string.claim_failed_retry) }
        assertFalse(latestDialog() is InviteRewardDialog)
    }

    @Test
    fun aCodeBindsOnceOnly() {
        openPage(0)
        val inviter = User(50, "inviter").also { backend.state.users[it.id] = it }
        // Opens the fill-code dialog, enters the inviter's code, confirms, and waits until the
        // toast named by result is shown.
        fun bind(result: Int) {
            page.findViewById<View>(R.id.fill_invite_code).performClick()
            latestDialog()!!.findViewById<EditText>(R.id.edit_text).setText(inviter.inviteCode)
            latestDialog()!!.findViewById<View>(R.id.know_btn).performClick()
            waitUntil("the bind result") { latestToast() == app.getString(result) }
        }
        bind(R.string.fill_invite_code_success)
        assertEquals(inviter.id, me.invitedBy)
        // The same code a second time must give the failure toast, because the user already has an
        // inviter.
        bind(R.string.fill_invite_code_fail)
    }

    @Test
    fun anEmptyFriendListShowsTheEmptyLayout() {
        openPage(0)
        assertTrue(shown(R.id.empty_layout))
        assertFalse(shown(R.id.recycler_view))
        assertFalse(shown(R.id.check_more))
    }

    @Test
    fun moreThanThreeFriendsShowThreeUntilMore() {
        openPage(5)
        // With five friends only three rows are listed until check_more is tapped; after that all
        // five show and the button hides.
        assertEquals(3, friendList.adapter!!.itemCount)
        assertTrue(shown(R.id.check_more))

        page.findViewById<View>(R.id.check_more).performClick()
        assertEquals(5, friendList.adapter!!.itemCount)
        assertFalse(shown(R.id.check_more))
    }
}
