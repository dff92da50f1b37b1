/*
 * Single app-wide wrapper around the WeChat Open SDK for login and sharing, built on the API
 * object that getApi creates lazily. sendAuthRequest starts a login, and the SDK's reply enters
 * onLoginResponse, which pushes it into whatever LiveData a caller stored. shareLink turns a
 * bundled image into a thumbnail for shareWebpage, which sends a webpage message to a chat or the
 * timeline. Both send paths toast and stop when WeChat is missing.
 */
package com.lorsalin.video.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.lifecycle.MutableLiveData
import com.lorsalin.video.App
import com.lorsalin.video.net.EventReporter
import com.lorsalin.video.R
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WeChatManager {

    /**
     * While this is null, login responses are silently dropped.
     */
    private var loginResult: MutableLiveData<BaseResp>? = null
    fun getLoginResult() = loginResult
    fun setLoginResult(liveData: MutableLiveData<BaseResp>?) {
        loginResult = liveData
    }

    private var api: IWXAPI? = null
    fun getApi(): IWXAPI {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(App.instance, "YOUR_WECHAT_APP_ID", true)
            api!!.registerApp("YOUR_WECHAT_APP_ID")
        }
        return api!!
    }

    private fun postLoginResult(resp: BaseResp) {
        // LiveData.setValue must be called on the main thread.
        loginResult?.value = resp
    }

    fun onLoginResponse(resp: BaseResp) {
        // Success is posted only for SendAuth.Resp, so successful non-login responses are ignored;
        // any error or cancel code is posted as received.
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                if (resp is SendAuth.Resp) {
                    EventReporter.report("wx_login_succ")
                    postLoginResult(resp)
                }
            }

            else -> {
                postLoginResult(resp)
            }
        }
    }

    fun isInstalled() = getApi().isWXAppInstalled

    fun sendAuthRequest(): Boolean {
        if (!isInstalled()) {
            2131821043.showToastResGravity()
            return false
        }
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "wechat_sdk_baitao"
        getApi().sendReq(req)
        return true
    }

    fun shareWebpage(
        toSession: Boolean,
        bitmap: Bitmap?,
        webpageUrl: String?,
        transaction: String?,
        description: String
    ) {
        if (!isInstalled()) {
            2131821043.showToastResGravity()
            return
        }
        try {
            val webpage = WXWebpageObject()
            webpage.webpageUrl = webpageUrl
            val msg = WXMediaMessage(webpage)
            // Chat shares use the app name as title, while timeline shares show the description as
            // the title too.
            msg.title = if (toSession) App.instance.getString(R.string.app_name) else description
            msg.description = description
            // A null bitmap throws here; the catch swallows it and nothing is sent.
            val th = Bitmap.createScaledBitmap(bitmap!!, 150, 150, true)
            msg.thumbData = toJpegBytes(th, true)
            val req = SendMessageToWX.Req()
            req.transaction = transaction
            req.message = msg
            req.scene =
                if (toSession) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
            getApi().sendReq(req)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun createThumb(bitmap: Bitmap?): Bitmap {
        val thumb = Bitmap.createBitmap(bitmap?.width ?: 150, bitmap?.height ?: 150, Bitmap.Config.ARGB_8888)
        // Null input yields a blank 150x150 bitmap; otherwise the image is copied over white at
        // its own size, so transparent areas become white.
        bitmap ?: return thumb
        val canvas = Canvas(thumb)
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(bitmap, 0f, 0f, Paint())
        return thumb
    }

    fun shareLink(shareToSession: Boolean, url: String?) {
        shareWebpage(shareToSession,
            createThumb(BitmapFactory.decodeResource(App.instance.resources, 2131623936)),
            url,
            System.currentTimeMillis().toString(),
            "跟我一起赚零花钱吧，金豆红包无限畅领!")
    }

}
