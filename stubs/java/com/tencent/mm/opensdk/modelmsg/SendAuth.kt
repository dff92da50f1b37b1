// Stand-in for the WeChat open SDK's SendAuth (sign-in request and answer).
package com.tencent.mm.opensdk.modelmsg

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp

class SendAuth private constructor() {

    class Req : BaseReq() {
        var scope: String? = null
        var state: String? = null
    }

    /**
     * Resp keeps only code and state; the SDK's answer also carries lang, country and url.
     */
    class Resp : BaseResp() {
        var code: String? = null
        var state: String? = null
    }
}
