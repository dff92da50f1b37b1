/*
 * Receives WeChat SDK callbacks: a fresh launch and a reuse both pass their intent to the SDK's
 * handleIntent, which calls back into this handler, and the activity then finishes at once.
 * Responses go to WeChatManager.onLoginResponse, and requests are ignored.
 */
package com.lorsalin.video.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lorsalin.video.common.WeChatManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * WeChat answers here; the reply is handed to WeChatManager and the screen closes.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WeChatManager.getApi().handleIntent(intent, this)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the new intent rather than the one that first started
        // the activity.
        setIntent(intent)
        WeChatManager.getApi().handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        WeChatManager.onLoginResponse(resp)
    }
}
