// Stand-in for the WeChat open SDK's BaseResp (WeChat's answer to a request).
package com.tencent.mm.opensdk.modelbase

abstract class BaseResp {
    var errCode: Int = 0
    var errStr: String? = null

    /**
     * Only ERR_OK is defined, while the SDK's ErrCode also has failure codes such as
     * ERR_USER_CANCEL.
     */
    object ErrCode {
        const val ERR_OK = 0
    }
}
