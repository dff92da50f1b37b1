/*
 * NativeAdLoader fixes the slot id when it is created, so each load call requests the same slot
 * and reads its native ad back from the same SDK handle after success.
 */
package com.lorsalin.video.common

import android.content.Context
import com.`fun`.ad.sdk.FunNativeAd2
import i5.AdLoadCallback
import i5.AdRequest

object ToastUtils {

    fun nativeAdLoader(sid: String) = NativeAdLoader(sid)

    class NativeAdLoader(private val sid: String) {

        /**
         * onLoaded gets the native ad once the SDK has one; without the SDK or an ad nothing happens.
         */
        fun load(context: Context, onLoaded: (FunNativeAd2) -> Unit) {
            val manager = AdManager.getAdManager() ?: return
            manager.load(context, AdRequest.Builder().setSlotId(sid).build(), object : AdLoadCallback {
                override fun onSuccess(userId: String) {
                    manager.getNativeAd(sid)?.let(onLoaded)
                }

                // Load errors are ignored; onLoaded is simply never called.
                override fun onError(error: String) {
                }
            })
        }
    }
}
