// Stand-in for the statistics SDK's HelperUtils: MD5 as lower-case hex.
package com.umeng.commonsdk.statistics.common

import java.security.MessageDigest

object HelperUtils {
    @JvmStatic
    fun getMD5(value: String?): String {
        val digest = MessageDigest.getInstance("MD5").digest((value ?: "").toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }
}
