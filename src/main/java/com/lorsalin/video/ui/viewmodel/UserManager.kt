/*
 * Holds the signed-in user's state as LiveData and drives WeChat sign-in, refresh and logout
 * through ApiClient. login turns two callback APIs into one suspend chain: requestAuthCode waits
 * for WeChat's reply through a LiveData handed to WeChatManager, then signIn exchanges that code
 * with ApiClient. Every user answer passes through onUser, which sets the user and balances and
 * posts AppTypeChangedEvent when the app type changes. logout resets the same fields before
 * closing the screens.
 */
package com.lorsalin.video.ui.viewmodel

import android.content.Context
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import api.ApiClient
import com.lorsalin.coin.sdk.entity.AppType
import com.lorsalin.video.App
import com.lorsalin.video.WXLoginActivity
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.common.WeChatManager
import com.lorsalin.video.dialog.LoginDialog
import com.lorsalin.video.flowbus.AppTypeChangedEvent
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.mainHandler
import com.lorsalin.video.net.RedRainTaskCallback
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import model.UserInfo
import task.AppTaskDto
import taskcallback.ApiCallback
import taskerror.CallbackError
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * The signed-in user: WeChat sign-in, session, balances.
 */
object UserManager {

    /**
     * Null until a user is received, and set back to null by logout.
     */
    val appUserLiveData = MutableLiveData<UserInfo?>()

    /** Coins. */
    val coinLiveData = MutableLiveData(0L)

    /** Red packets in cents. */
    val redBagLiveData = MutableLiveData(0L)

    /** The new-user gift to show, set on a first sign-in. */
    val newCheckCountLiveData = MutableLiveData<Long?>()

    /** The cash red packet that can be claimed now. */
    val redItemMediatorLiveData = MediatorLiveData<AppTaskDto.CashRedItem?>().apply {
        // A MediatorLiveData follows its source only while it has an active observer; each task
        // update picks the first cash red item with status 0, or null when there is none.
        addSource(TaskManager.rewardTaskData) { task ->
            value = task?.cashRedItems?.firstOrNull { it.status == 0 }
        }
    }

    val coins: Long
        get() = coinLiveData.value ?: 0L

    /**
     * The last app type posted on FlowBus, kept so the event is posted only on a change.
     */
    private var appType: AppType? = null

    fun isLoggedIn(): Boolean = ApiClient.getInstance().isLoggedIn()

    /**
     * Asks WeChat for an auth code and signs in with it. Fails with IllegalStateException when
     * WeChat gives no code, with IllegalArgumentException when the server can't sign in.
     */
    fun login(scope: CoroutineScope, callback: (Result<UserInfo>) -> Unit) {
        // LiveData setValue needs the main thread, so the given scope must dispatch there.
        scope.launch {
            val result = runCatching { signIn(requestAuthCode()) }
            // runCatching also catches cancellation; rethrowing it ends the coroutine as
            // cancelled, and the callback is then never called.
            result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            // State is updated before the callback runs, so the callback already sees the new user
            // and balances.
            result.getOrNull()?.let { onSignedIn(it) }
            callback(result)
        }
    }

    private suspend fun requestAuthCode(): String = suspendCancellableCoroutine { cont ->
        val loginResult = MutableLiveData<BaseResp>()
        // The observer is lateinit because release refers to it before it is built.
        lateinit var observer: Observer<BaseResp>
        // release clears WeChatManager's slot only while it still holds this request's LiveData,
        // so a newer login request is not cut off.
        val release = {
            loginResult.removeObserver(observer)
            if (WeChatManager.getLoginResult() === loginResult) WeChatManager.setLoginResult(null)
        }
        // The observer releases first, so it runs at most once for this request.
        observer = Observer { resp ->
            release()
            val code = (resp as? SendAuth.Resp)?.code
            // Success needs both ERR_OK and a non-null code; anything else fails with the error
            // code in the message.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK && code != null) {
                cont.resume(code)
            } else {
                cont.resumeWithException(IllegalStateException("WeChat auth failed: ${resp.errCode}"))
            }
        }
        loginResult.observeForever(observer)
        WeChatManager.setLoginResult(loginResult)
        // Cancellation handlers can run on any thread and removeObserver needs the main thread, so
        // release is posted to mainHandler.
        cont.invokeOnCancellation { mainHandler.post { release() } }
        // When the auth request cannot be sent, release and fail at once; otherwise the coroutine
        // would wait for a reply that never comes.
        if (!WeChatManager.sendAuthRequest()) {
            release()
            cont.resumeWithException(IllegalStateException("WeChat is not installed"))
        }
    }

    private suspend fun signIn(code: String): UserInfo = suspendCancellableCoroutine { cont ->
        ApiClient.getInstance().loginWithWeChat(code, object : ApiCallback<UserInfo> {
            override fun onSuccess(t: UserInfo) {
                // isActive stops a late answer from resuming a coroutine that is already
                // cancelled, which would throw.
                if (cont.isActive) cont.resume(t)
            }

            override fun onError(error: CallbackError?) {
                // The message is null when error itself is null.
                if (cont.isActive) cont.resumeWithException(IllegalArgumentException(error?.clientMessage))
            }
        })
    }

    private fun onSignedIn(user: UserInfo) {
        // Only a positive newUserCount counts as a first sign-in and publishes the gift.
        if (user.newUserCount > 0) {
            AppPrefs.acceptNuop()
            newCheckCountLiveData.value = user.newUserCount.toLong()
        }
        onUser(user)
    }

    private fun onUser(user: UserInfo) {
        appUserLiveData.value = user
        redBagLiveData.value = user.balance
        coinLiveData.value = user.coin
        if (appType != user.appType) {
            appType = user.appType
            FlowBus.post(AppTypeChangedEvent, user.appType)
        }
    }

    /**
     * Reloads the user; the answer also goes to RedRainTaskCallback.
     */
    fun refreshUser() {
        ApiClient.getInstance().refresh { user ->
            user?.let { onUser(it) }
            // RedRainTaskCallback is called with the answer even when it is null; a null answer
            // leaves the current user and balances as they were.
            RedRainTaskCallback(user)
        }
    }

    /**
     * Ends the session and closes every screen; the login screen opens when showLogin.
     */
    fun logout(showLogin: Boolean = true) {
        ApiClient.getInstance().logout()
        // Resetting appType to null makes the next user's non-null type count as a change, so the
        // event is posted again.
        appType = null
        appUserLiveData.value = null
        coinLiveData.value = 0L
        redBagLiveData.value = 0L
        newCheckCountLiveData.value = null
        // Every screen is finished first, and then the login screen is started from the
        // application context.
        App.instance.finishAllActivities()
        if (showLogin) {
            WXLoginActivity.start(App.instance)
        }
    }

    /**
     * True when signed in; otherwise shows the login dialog, whose success runs block.
     */
    fun checkLogin(context: Context, block: (() -> Unit)? = null): Boolean {
        if (isLoggedIn()) return true
        LoginDialog(context).apply {
            // block runs only when the dialog reports a successful login.
            setLoginCallback { if (it) block?.invoke() }
        }.show()
        // This returns false before the dialog ends, so callers must do their follow-up inside
        // block rather than on the return value.
        return false
    }

    fun addCoins(coins: Long) {
        // A null value counts as 0; a negative argument deducts coins.
        coinLiveData.value = this.coins + coins
    }

    fun addRedBag(amount: Long) {
        redBagLiveData.value = (redBagLiveData.value ?: 0L) + amount
    }
}
