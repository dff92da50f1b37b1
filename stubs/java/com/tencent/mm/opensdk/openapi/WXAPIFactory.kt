// Stand-in for the WeChat open SDK's WXAPIFactory and its API object (a sign-in service that can't
// be had here). A sign-in request is answered the way WeChat answers: it starts the app's
// <package>.wxapi.WXEntryActivity with an OK SendAuth.Resp carrying the request's state and a new
// code "<openId>:<nonce>" (openId stable per install). Shares are accepted and kept in sharedMessages.
package com.tencent.mm.opensdk.openapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import java.util.UUID

object WXAPIFactory {

    /** Every share request sent, oldest first. */
    val sharedMessages: MutableList<SendMessageToWX.Req> = mutableListOf()

    @JvmStatic
    fun createWXAPI(context: Context, appId: String?, checkSignature: Boolean): IWXAPI = Api(context, appId)

    private const val KEY_TYPE = "_wxapi_resp_type"
    private const val KEY_ERR = "_wxapi_err_code"
    private const val KEY_CODE = "_wxauth_code"
    private const val KEY_STATE = "_wxauth_state"

    private class Api(private val context: Context, private var appId: String?) : IWXAPI {

        /**
         * Always true, whereas the SDK reports whether WeChat is installed on the device.
         */
        override val isWXAppInstalled: Boolean get() = true

        /**
         * Always succeeds whatever the id, while the SDK returns false when WeChat is missing.
         */
        override fun registerApp(appId: String?): Boolean {
            this.appId = appId
            return true
        }

        override fun sendReq(req: BaseReq): Boolean = when (req) {
            is SendAuth.Req -> {
                Handler(Looper.getMainLooper()).post { answerAuth(req) }
                true
            }
            is SendMessageToWX.Req -> {
                sharedMessages.add(req)
                true
            }
            else -> false
        }

        private fun answerAuth(req: SendAuth.Req) {
            val pkg = context.packageName
            val intent = Intent().setClassName(pkg, "$pkg.wxapi.WXEntryActivity")
                .putExtra(KEY_TYPE, "auth")
                .putExtra(KEY_ERR, BaseResp.ErrCode.ERR_OK)
                .putExtra(KEY_CODE, openId() + ":" + UUID.randomUUID())
                .putExtra(KEY_STATE, req.state)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        private fun openId(): String {
            val prefs = context.getSharedPreferences("wechat_openid", Context.MODE_PRIVATE)
            return prefs.getString("open_id", null)
                ?: UUID.randomUUID().toString().replace("-", "").also { prefs.edit().putString("open_id", it).apply() }
        }

        override fun handleIntent(intent: Intent?, handler: IWXAPIEventHandler?): Boolean {
            if (intent?.getStringExtra(KEY_TYPE) != "auth" || handler == null) return false
            handler.onResp(SendAuth.Resp().apply {
                errCode = intent.getIntExtra(KEY_ERR, BaseResp.ErrCode.ERR_OK)
                code = intent.getStringExtra(KEY_CODE)
                state = intent.getStringExtra(KEY_STATE)
            })
            return true
        }
    }
}
