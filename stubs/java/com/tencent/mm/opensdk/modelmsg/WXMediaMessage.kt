// Stand-in for the WeChat open SDK's WXMediaMessage (a shared message).
package com.tencent.mm.opensdk.modelmsg

/**
 * Takes only a WXWebpageObject and mediaObject can't be reassigned; the SDK's constructor takes
 * any IMediaObject and also has a no-argument form.
 */
class WXMediaMessage(val mediaObject: WXWebpageObject?) {
    var title: String? = null
    var description: String? = null
    var thumbData: ByteArray? = null
}
