/*
 * Checks how Config fetches remote settings and stores them in AppPrefs. The promotion config is
 * applied from the backend's map, ignored when its JSON is malformed, and filled with defaults for
 * missing keys. The payment config is retried after failures, with the retry delays run on the
 * main looper's clock, and is given up after three tries. The IP lookup stores the city and
 * province that the backend maps to the client's address.
 */
package com.lorsalin.video.launch

import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.common.Config
import com.lorsalin.video.net.httpClient
import com.lorsalin.video.testing.AppTest
import model.CityInfo
import model.PaymentConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

class ConfigTest : AppTest() {

    /**
     * The fetch runs on the shared OkHttp client, so it counts as done once the dispatcher has no
     * running or queued call.
     */
    private fun fetchPromotion() {
        Config.fetchPromotionConfig()
        waitUntil("the promotion config") {
            httpClient().dispatcher.let { it.runningCallsCount() + it.queuedCallsCount() == 0 }
        }
    }

    @Test
    fun promotionConfigIsStoredInAppPrefs() {
        backend.state.promotion.putAll(
            mapOf("target_version_code" to 10003, "ad_enable" to false, "one_circle" to 1800, "one_circle_not_ibu" to 900,
                "daily_notify_time_points" to "9,21", "red_rain_time_points_v1" to "12,20")
        )
        fetchPromotion()
        assertFalse(AppPrefs.isAdEnabled())
        assertEquals(1800L, AppPrefs.getOneCircle())
        assertEquals(900L, AppPrefs.getOneCircleNotIbu())
        assertEquals("9,21", AppPrefs.getDailyNotifyTimePoints())
        assertEquals("12,20", AppPrefs.getRedRainTimePoints())
    }

    @Test
    fun badJsonChangesNothingAndMissingKeysTakeTheDefaults() {
        AppPrefs.setAdEnabled(false)
        AppPrefs.setOneCircle(1800)
        AppPrefs.setRedRainTimePoints("12,20")
        AppPrefs.setDailyNotifyTimePoints("9,21")

        // Truncated JSON must leave every value set above in place, as the next asserts check.
        backend.state.promotionRaw = "{\"one_circle\": 60, "
        fetchPromotion()
        assertFalse(AppPrefs.isAdEnabled())
        assertEquals(1800L, AppPrefs.getOneCircle())

        backend.state.promotionRaw = "{}"
        fetchPromotion()
        // An empty object leaves every key missing. ad_enable then falls back to whether the
        // cutoff date has passed, one_circle to 3600, the red-rain points to an empty string, and
        // the notify points to "10,18".
        assertEquals(AppPrefs.isAfterCutoffDate(), AppPrefs.isAdEnabled())
        assertEquals(3600L, AppPrefs.getOneCircle())
        assertEquals("", AppPrefs.getRedRainTimePoints())
        assertEquals("10,18", AppPrefs.getDailyNotifyTimePoints())
    }

    /** Runs the retry delays on the main looper's clock while the tries reach the backend. */
    private fun advanceUntil(what: String, done: () -> Boolean) = waitUntil(what) {
        // Each check first moves the looper clock 500 ms, so any pending retry delay fires before
        // done is tested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        done()
    }

    @Test
    fun paymentConfigIsStoredAfterFailedTries() {
        backend.state.payment = PaymentConfig(wechat = false, alipay = true, defaultChannel = 1)
        // Two failures and then a success: the third try stores the config, and the failure
        // counter is used up to 0.
        backend.state.paymentFailures = 2
        Config.fetchPaymentConfig()
        advanceUntil("the stored payment config") { AppPrefs.getPaymentConfig().defaultChannel == 1 }
        assertFalse(AppPrefs.getPaymentConfig().wechat)
        assertEquals(0, backend.state.paymentFailures)
    }

    @Test
    fun paymentConfigGivesUpAfterThreeTries() {
        backend.state.payment = PaymentConfig(wechat = false, alipay = true, defaultChannel = 1)
        // Four failures against three tries: after the third try one failure is left, and the
        // stored config keeps its default, with wechat true.
        backend.state.paymentFailures = 4
        Config.fetchPaymentConfig()
        advanceUntil("the third try") { backend.state.paymentFailures == 1 }
        // Another 100 s of looper time, with real sleeps for network answers, gives any further
        // try the chance to reach the backend, which would lower the count.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            Thread.sleep(25)
        }
        assertEquals(1, backend.state.paymentFailures)
        assertTrue(AppPrefs.getPaymentConfig().wechat)
    }

    @Test
    fun ipStoresTheIpCity() {
        // Requests from the test client come from the loopback address, so this entry decides the
        // city that Config.ip receives.
        backend.state.cities["127.0.0.1"] = CityInfo("Zhejiang", "Hangzhou")
        Config.ip()
        waitUntil("the IP city") { AppPrefs.getIpCity() != null }
        assertEquals("Hangzhou", AppPrefs.getIpCity()!!.city)
        assertEquals("Zhejiang", AppPrefs.getIpCity()!!.province)
    }
}
