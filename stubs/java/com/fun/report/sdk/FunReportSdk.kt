// Stand-in for the install-attribution report SDK: events are logged. With no attribution service
// the user never counts as coming from a paid campaign (f() is false).
package com.`fun`.report.sdk

import android.util.Log

object FunReportSdk {

    enum class PaymentCurrency { CNY }

    @JvmStatic
    fun b(): FunReportSdk = this

    fun f(): Boolean = false

    /** Starts reporting (after the permission flow). */
    fun l() {
        Log.d("FunReportSdk", "start")
    }

    /** Reports the app as active. */
    fun a() {
        Log.d("FunReportSdk", "active")
    }

    /** Reports a paying event. */
    fun k(event: String, amount: Double, currency: PaymentCurrency, extra: Map<String, Any>?) {
        Log.d("FunReportSdk", "$event $amount $currency ${extra ?: ""}")
    }
}
