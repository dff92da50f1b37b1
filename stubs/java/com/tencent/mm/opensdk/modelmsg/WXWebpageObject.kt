// Stand-in for the WeChat open SDK's WXWebpageObject (a shared link).
package com.tencent.mm.opensdk.modelmsg

/**
 * Only the no-argument constructor exists; the SDK's class can also take the URL in its
 * constructor.
 */
class WXWebpageObject {
    var webpageUrl: String? = null
}
