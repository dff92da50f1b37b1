/*
 * Checks UserManager's sign-in against the test backend. A full sign-in sets the logged-in user,
 * gives the new-user gift as both the check count and the coins, and stores the acceptance flag.
 * When the backend is stopped, sign-in fails and nobody is logged in. The config-IP request is
 * answered by the backend at the base URL. Each test starts with WeChatManager's api field
 * cleared, so no handle from an earlier test carries over.
 */
package com.lorsalin.video.core

import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.common.WeChatManager
import com.lorsalin.video.net.apiService
import com.lorsalin.video.testing.AppTest
import com.lorsalin.video.ui.viewmodel.UserManager
import kotlinx.coroutines.MainScope
import model.CityInfo
import model.UserInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class UserManagerLoginTest : AppTest() {

    @Before
    fun freshWeChatApi() {
        // Reflection is used because the field is not public, and setting it to null on the
        // WeChatManager object means the next use in this test must create it again.
        WeChatManager::class.java.getDeclaredField("api").apply { isAccessible = true }.set(WeChatManager, null)
    }

    @Test
    fun newUserSignsInWithWeChatCode() {
        val user = signIn()

        assertTrue(UserManager.isLoggedIn())
        assertEquals(user.id, UserManager.appUserLiveData.value?.id)
        val gift = backend.state.newUserGift
        assertEquals(gift, UserManager.newCheckCountLiveData.value)
        assertEquals(gift, UserManager.coins)
        assertTrue(AppPrefs.isNuopAccepted())
    }

    @Test
    fun unreachableServerFailsWithIllegalArgument() {
        acceptPrivacy()
        backend.stop()

        var result: Result<UserInfo>? = null
        UserManager.login(MainScope()) { result = it }
        waitUntil("the WeChat answer") { launchNext() != null }
        waitUntil("the sign-in") { result != null }

        // With the backend unreachable, the callback still runs, and it carries an
        // IllegalArgumentException rather than a user.
        assertTrue(result!!.exceptionOrNull() is IllegalArgumentException)
        assertFalse(UserManager.isLoggedIn())
    }

    @Test
    fun namedHostsAreRewrittenOntoTheBaseUrl() {
        backend.state.defaultCity = CityInfo("Zhejiang", "Hangzhou")

        val answer = apiService().getConfigIp().execute().body()

        assertTrue(answer!!.isSuccess)
        assertEquals("Hangzhou", answer.data?.city)
    }
}
