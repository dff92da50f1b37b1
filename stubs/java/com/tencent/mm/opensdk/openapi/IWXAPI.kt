// Stand-in for the WeChat open SDK's IWXAPI.
package com.tencent.mm.opensdk.openapi

import android.content.Intent
import com.tencent.mm.opensdk.modelbase.BaseReq

/**
 * Declares only these four members; the SDK's IWXAPI also has openWXApp, unregisterApp and others.
 */
interface IWXAPI {
    val isWXAppInstalled: Boolean

    fun registerApp(appId: String?): Boolean

    fun sendReq(req: BaseReq): Boolean

    /** Hands an answer carried by an intent WeChat started to the handler; false if it has none. */
    fun handleIntent(intent: Intent?, handler: IWXAPIEventHandler?): Boolean
}
