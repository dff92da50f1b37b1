/*
 * Runs the startup that follows consent: the ad SDK, then the API client pointed at
 * AppConfig.baseUrl, then three remote config fetches. When the ad SDK finishes, its callback
 * posts AdInitCompletedEvent on FlowBus.
 */
package com.lorsalin.video

import android.app.Application
import api.ApiClient
import com.lorsalin.video.common.Config
import com.lorsalin.video.flowbus.AdInitCompletedEvent
import com.lorsalin.video.flowbus.FlowBus
import i5.AdSdk

/**
 * Starts the SDKs and remote config; runs after the privacy consent (or at start when it was given
 * before), once per Application. MMKV and ARouter are ready before: App.onCreate starts them.
 */
object AppInitializer {

    private var initializedApp: Application? = null

    fun init(app: Application) {
        // The identity check makes a second call with the same Application a no-op.
        if (initializedApp === app) return
        initializedApp = app
        AdSdk.init(app) {
            FlowBus.post(AdInitCompletedEvent)
        }
        ApiClient.getInstance().init(app, AppConfig.baseUrl)
        Config.fetchPromotionConfig()
        Config.fetchPaymentConfig()
        Config.ip()
    }
}
