// Stand-in for the WeChat open SDK's BaseReq (a request sent to WeChat).
package com.tencent.mm.opensdk.modelbase

/**
 * Only transaction is kept; the SDK's BaseReq also has openId and the abstract getType and
 * checkArgs.
 */
abstract class BaseReq {
    var transaction: String? = null
}
