// Stand-in for the ad SDK's native ad (title and text that the app's card shows).
package com.`fun`.ad.sdk

class FunNativeAd2(val title: String, val description: String)
