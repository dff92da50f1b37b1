/*
 * Pulls remote settings into AppPrefs through three independent calls. fetchPromotionConfig queues
 * an asynchronous GET. Its ConfigCallback hands a successful body to applyJsonConfig, which parses
 * the JSON and stores each key, using a fixed default when the key is absent. fetchPaymentConfig
 * polls the payment-channel endpoint from a main-thread coroutine, and ip stores the city looked
 * up from the IP. None of them reports failure to its caller, and no call order is required.
 */
package com.lorsalin.video.common

import android.text.TextUtils
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.httpClient
import com.lorsalin.video.net.requestSimple
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

object Config {

    /**
     * If the body is not a JSON object, the JSONObject constructor throws and runCatching swallows
     * the error before any preference is written. A missing key still overwrites its preference
     * with the default.
     */
    private fun applyJsonConfig(json: String?) {
        if (TextUtils.isEmpty(json)) return

        runCatching {
            val root = JSONObject(json)

            val prefs = AppPrefs
            prefs.setTargetVersionCode(root.optInt("target_version_code", 10003))
            // When ad_enable is missing, the stored flag comes from prefs.isAfterCutoffDate()
            // instead of a constant.
            prefs.setAdEnabled(root.optBoolean("ad_enable", prefs.isAfterCutoffDate()))
            prefs.setOneCircleNotIbu(root.optLong("one_circle_not_ibu", 3600L))
            prefs.setOneCircle(root.optLong("one_circle", 3600L))
            prefs.setOsAdEnabled(root.optBoolean("os_ad_enabled", false))
            prefs.setOsChargeEnabled(root.optBoolean("os_charge_enabled", false))
            prefs.setSceneShowInterval(root.optInt("scene_show_interval", 30))
            prefs.setDailyNotifyTimePoints(
                root.optString("daily_notify_time_points", "10,18")
            )
            prefs.setRedRainTimePoints(
                root.optString("red_rain_time_points_v1", "")
            )
            prefs.setNoAdDuration(root.optInt("nv_no_adur", 15))
        }
    }

    private class ConfigCallback : Callback {
        /**
         * Network errors are ignored, so every preference keeps its previous value.
         */
        override fun onFailure(call: Call, e: IOException) {
        }

        override fun onResponse(call: Call, response: Response) {
            // use closes the response even if reading or applying the body throws, and non-2xx
            // responses are skipped.
            response.use {
                if (it.isSuccessful) applyJsonConfig(it.body?.string())
            }
        }
    }

    fun fetchPromotionConfig() {
        val request = Request.Builder()
                .url("http://res.example/config/video/lucky-shuadd-promotion-config.json")
                .get()
                .build()
        httpClient().newCall(request).enqueue(ConfigCallback())
    }

    fun fetchPaymentConfig() {
        MainScope().launch {
            // Up to 3 attempts, 5 s apart; the scope is cancelled once a config arrives
            repeat(3) {
                val paymentConfig = apiService().getPaymentChannelConfig().requestSimple()
                if (paymentConfig != null) {
                    AppPrefs.setPaymentConfig(paymentConfig)
                    cancel()
                } else {
                    // A null result on the third attempt still waits 5 s before the coroutine
                    // ends.
                    delay(5000)
                }
            }
        }
    }

    fun ip() {
        GlobalScope.launch {
            apiService().getConfigIp().requestSimple()?.also {
                AppPrefs.setIpCity(it)
            }
        }
    }
}
