/*
 * Compile-time feature switches plus the server address, which is read from the lorsalin.baseUrl
 * system property on every access.
 */
package com.lorsalin.video

object AppConfig {
    const val inviteEnabled = true
    const val videoRedEnabled = true
    const val SERVICE_QQ_W = false

    /**
     * Every server the app talks to is reached here; runs and tests point it at the backend stand-in.
     */
    val baseUrl: String
        get() = System.getProperty("lorsalin.baseUrl") ?: "http://127.0.0.1:8080/"
}
