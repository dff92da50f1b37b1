/*
 * Reads the SIM operator from TelephonyManager and returns an empty string when the service is
 * missing, the call throws, or the value is null.
 */
package com.lorsalin.video.utils

import android.content.Context
import android.telephony.TelephonyManager

object OperatorUtils {
    /**
     * The SIM operator code (MCC+MNC), or "" without one.
     */
    @JvmStatic
    fun getOperator(context: Context): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return ""
        return runCatching { tm.simOperator }.getOrNull().orEmpty()
    }
}
