package com.lorsalin.video.net

import com.lorsalin.video.AppConfig
import com.lorsalin.video.common.MYGSON
import com.lorsalin.video.net.interceptor.CommonParamsInterceptor
import com.lorsalin.video.net.interceptor.HeaderInterceptor
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Hosts the code names; requests to them go to the base URL instead, path and query kept.
 */
private val REWRITTEN_HOSTS = setOf("config.host.example", "pay.host.example", "res.example")

private val client: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .addInterceptor(Interceptor { chain ->
            val request = chain.request()
            if (request.url.host in REWRITTEN_HOSTS) {
                val base = AppConfig.baseUrl.toHttpUrl()
                val url = request.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
                chain.proceed(request.newBuilder().url(url).build())
            } else {
                chain.proceed(request)
            }
        })
        .addInterceptor(HeaderInterceptor())
        .addInterceptor(CommonParamsInterceptor(null))
        .build()
}

private var service: Pair<String, ApiService>? = null

fun httpClient(): OkHttpClient = client

/**
 * Built on first use and again whenever the base URL setting changes.
 */
@Synchronized
fun apiService(): ApiService {
    val baseUrl = AppConfig.baseUrl
    service?.takeIf { it.first == baseUrl }?.let { return it.second }
    val api = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(MYGSON))
        .build()
        .create(ApiService::class.java)
    service = baseUrl to api
    return api
}
