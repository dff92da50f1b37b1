/*
 * Suspending helpers run a Retrofit Call's blocking execute on the IO dispatcher and turn every
 * failure into null or false, rethrowing only coroutine cancellation. The ApiResponse variants
 * also require the envelope's own isSuccess. A last helper serializes a map into a JSON request
 * body.
 */
package com.lorsalin.video.net

import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Response

/**
 * okhttp请求
 */
suspend fun <T> Call<T>.requestBody(): T? {
    // Any exception from execute, including network failures, becomes null; a cancelled caller's
    // cancellation goes on. execute blocks, so it runs on the IO dispatcher.
    val response = runCatching<Response<T>> {
        withContext(Dispatchers.IO) {
            this@requestBody.execute()
        }
    }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    return if (response != null && response.isSuccessful) response.body() else null
}

/**
 * Null covers a thrown error, a non-2xx status, an empty body or isSuccess false, and also a
 * successful envelope whose data is null, so callers cannot tell these cases apart.
 */
suspend fun <T> Call<ApiResponse<T>>.requestSimple(): T? {
    val resp = runCatching<Response<ApiResponse<T>>> {
        withContext(Dispatchers.IO) {
            this@requestSimple.execute()
        }
    }.onFailure { if (it is CancellationException) throw it }.getOrNull()

    val body = if (resp != null && resp.isSuccessful) resp.body() else null

    if (body != null && body.isSuccess) {
        return body.data
    }

    return null
}

/**
 * Only the two success checks matter here; data is never read, so any T works.
 */
suspend fun <T> Call<ApiResponse<T>>.requestSimpleNoData(): Boolean {
    val resp = runCatching<Response<ApiResponse<T>>> {
        withContext(Dispatchers.IO) {
            this@requestSimpleNoData.execute()
        }
    }.onFailure { if (it is CancellationException) throw it }.getOrNull()

    val body = if (resp != null && resp.isSuccessful) resp.body() else null

    return body != null && body.isSuccess
}

/**
 * Gson writes the map as a JSON object, and a new Gson is built on each call.
 */
fun <K, V> Map<K, V>.toJsonRequestBody(): RequestBody {
    val jsonStr = Gson().toJson(this)
    return jsonStr.toRequestBody("application/json; charset=utf-8".toMediaType())
}
