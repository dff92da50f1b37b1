// Stand-in for the WeChat open SDK's SendMessageToWX (share request).
package com.tencent.mm.opensdk.modelmsg

import com.tencent.mm.opensdk.modelbase.BaseReq

class SendMessageToWX private constructor() {

    class Req : BaseReq() {
        var message: WXMediaMessage? = null
        var scene: Int = WXSceneSession

        companion object {
            /**
             * Only the session and timeline scenes exist here; the SDK also defines
             * WXSceneFavorite.
             */
            const val WXSceneSession = 0
            const val WXSceneTimeline = 1
        }
    }
}
