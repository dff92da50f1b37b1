// Stand-in for the device-id SDK: the Android id and MD5 are computed for real; the OAID and IMEI
// aren't readable on this platform, so they come back empty.
package com.`fun`.openid.sdk

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.umeng.commonsdk.statistics.common.HelperUtils

object FunOpenIDSdk {

    fun interface OnGetOaidListener {
        fun onGetOaid(oaid: String)
    }

    @JvmStatic
    fun getOaid(context: Context, listener: OnGetOaidListener) {
        listener.onGetOaid("")
    }

    @JvmStatic
    fun getImei(context: Context): String? = null

    @JvmStatic
    fun getImeiNew(context: Context): String? = null

    @JvmStatic
    fun getMD5(value: String): String = HelperUtils.getMD5(value)

    @JvmStatic
    fun getAndroidId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    @JvmStatic
    fun onRPSPermissionGranted() {
        Log.d("FunOpenIDSdk", "permissions granted")
    }
}
