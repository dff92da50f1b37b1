/*
 * Reads the active network's capabilities through ConnectivityManager and reports whether they
 * exist and which transport they use.
 */
package com.lorsalin.video.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkUtils {

    private fun capabilities(context: Context): NetworkCapabilities? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        // A null active network gives null capabilities, and any exception is swallowed and also
        // treated as no network.
        return runCatching { cm.getNetworkCapabilities(cm.activeNetwork) }.getOrNull()
    }

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean = capabilities(context) != null

    /**
     * "wifi", "mobile", "ethernet", "other" or "none".
     */
    @JvmStatic
    fun getNetworkType(context: Context): String {
        val caps = capabilities(context) ?: return "none"
        // The checks run in order, so a network with both Wi-Fi and cellular transports reports
        // wifi.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }
}
