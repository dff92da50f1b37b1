package com.lorsalin.video

import android.app.Application
import api.ApiClient
import com.alibaba.android.arouter.launcher.ARouter
import com.lorsalin.video.common.Config
import com.lorsalin.video.flowbus.AdInitCompletedEvent
import com.lorsalin.video.flowbus.FlowBus
import com.tencent.mmkv.MMKV
import i5.AdSdk

/**
 * Starts the SDKs and remote config; runs after the privacy consent (or at start when it was given
 * before), once per Application.
 */
object AppInitializer {

    private var initializedApp: Application? = null

    fun init(app: Application) {
        if (initializedApp === app) return
        initializedApp = app
        MMKV.initialize(app)
        ARouter.init(app)
        AdSdk.init(app) {
            FlowBus.post(AdInitCompletedEvent)
        }
        ApiClient.getInstance().init(app, AppConfig.baseUrl)
        Config.fetchPromotionConfig()
        Config.fetchPaymentConfig()
        Config.ip()
    }
}
