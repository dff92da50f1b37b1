/*
 * Builds and caches the OkHttp client and the Retrofit API service, and moves requests for a fixed
 * set of code-named hosts onto the configured base URL. apiService always asks httpClient first,
 * so a new client also forces a new service.
 */
package com.lorsalin.video.net

import com.lorsalin.video.App
import com.lorsalin.video.AppConfig
import com.lorsalin.video.common.MYGSON
import com.lorsalin.video.net.interceptor.CommonParamsInterceptor
import com.lorsalin.video.net.interceptor.HeaderInterceptor
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Hosts the code names; requests to them go to the base URL instead, path and query kept.
 */
private val REWRITTEN_HOSTS = setOf("config.host.example", "pay.host.example", "res.example")

/**
 * The same path and query on the base URL's scheme, host and port.
 */
fun HttpUrl.onBaseUrl(): HttpUrl {
    val base = AppConfig.baseUrl.toHttpUrl()
    // Only scheme, host and port change, and the base URL's own path is not prepended, so
    // res.example/a?x=1 keeps path /a and query x=1.
    return newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
}

private var client: Pair<App, OkHttpClient>? = null

/**
 * Built for the running Application, whose context the interceptors keep, and again for a new one.
 */
@Synchronized
fun httpClient(): OkHttpClient {
    // The comparison is by identity: the cached client is reused only for the very same App
    // instance.
    client?.takeIf { it.first === App.instance }?.let { return it.second }
    // The rewriting interceptor is added first, so the header and common parameter interceptors
    // already see the rewritten URL.
    val built = OkHttpClient.Builder()
        .addInterceptor(Interceptor { chain ->
            val request = chain.request()
            if (request.url.host in REWRITTEN_HOSTS) {
                chain.proceed(request.newBuilder().url(request.url.onBaseUrl()).build())
            } else {
                chain.proceed(request)
            }
        })
        .addInterceptor(HeaderInterceptor())
        .addInterceptor(CommonParamsInterceptor(null))
        .build()
    client = App.instance to built
    return built
}

private var service: Triple<String, OkHttpClient, ApiService>? = null

/**
 * Built on first use and again whenever the base URL setting or the client changes.
 */
@Synchronized
fun apiService(): ApiService {
    val baseUrl = AppConfig.baseUrl
    val http = httpClient()
    // The service is reused only when the base URL string is equal and the client is the same
    // object.
    service?.takeIf { it.first == baseUrl && it.second === http }?.let { return it.third }
    val api = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(http)
        .addConverterFactory(GsonConverterFactory.create(MYGSON))
        .build()
        .create(ApiService::class.java)
    service = Triple(baseUrl, http, api)
    return api
}
