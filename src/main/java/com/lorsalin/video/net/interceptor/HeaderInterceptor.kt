/*
 * Adds the access token to requests without an Anonymous header, and the WebView default user
 * agent once it has loaded.
 */
package com.lorsalin.video.net.interceptor

import android.webkit.WebSettings
import com.lorsalin.video.App
import api.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor : Interceptor {

    private var userAgent: String? = null

    init {
        // Loaded on IO after a 5-second delay; earlier requests get no user-agent header from
        // here.
        MainScope().launch(Dispatchers.IO) {
            delay(5000)
            try {
                userAgent = WebSettings.getDefaultUserAgent(App.instance)
            } catch (e: Throwable) {
                // the user agent header is simply left out
            }
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.headers.newBuilder()
        // Only the header's presence is checked, and it stays on the outgoing request.
        if (request.header("Anonymous") == null) {
            val accessToken = ApiClient.getInstance().getAccessToken()
            builder.add("accessToken", accessToken)
        }
        userAgent?.let { builder.add("user-agent", it) }
        return chain.proceed(request.newBuilder().headers(builder.build()).build())
    }
}
