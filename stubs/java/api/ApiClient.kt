// Stand-in for the coin SDK client: signs in with a WeChat code, keeps the session, and calls the
// backend (stubs/server) over HTTP at the base URL given to init. Callbacks run on the main looper.
package api

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import auth.TokenHelper
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.lorsalin.coin.sdk.entity.AppType
import com.lorsalin.coin.sdk.entity.CustomerServiceType
import model.UserInfo
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import reward.RewardResult
import task.RewardTask
import taskcallback.ApiCallback
import taskerror.CallbackError
import taskmodel.TaskResponse
import java.io.IOException

class ApiClient private constructor() {

    private val gson = Gson()
    private val http = OkHttpClient()
    private val main = Handler(Looper.getMainLooper())
    private var prefs: SharedPreferences? = null
    private var baseUrl = "http://127.0.0.1:8080/"
    private var forbiddenAll: CallbackError? = null

    fun init(context: Context, baseUrl: String) {
        prefs = TokenHelper.prefs(context)
        this.baseUrl = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
    }

    fun getAccessToken(): String = prefs?.getString(TokenHelper.KEY_TOKEN, null).orEmpty()

    fun getUserId(): Long = prefs?.getLong(KEY_USER, 0L) ?: 0L

    fun getAppType(): AppType =
        prefs?.getString(KEY_TYPE, null)?.let { runCatching { AppType.valueOf(it) }.getOrNull() } ?: AppType.N

    /** The block on rewarded videos for this account, or null. */
    fun getForbiddenAll(): CallbackError? = forbiddenAll

    fun isLoggedIn() = getAccessToken().isNotEmpty()

    fun loginWithWeChat(code: String, callback: ApiCallback<UserInfo>) {
        request("sdk/v1/login", mapOf("code" to code), callback) { data ->
            prefs?.edit()?.putString(TokenHelper.KEY_TOKEN, data.asJsonObject["token"].asString)?.apply()
            keep(gson.fromJson(data.asJsonObject["user"], UserInfo::class.java))
        }
    }

    fun logout() {
        prefs?.edit()?.clear()?.apply()
        forbiddenAll = null
    }

    /** Starts the session after the permission flow: loads the user's type and state. */
    fun start() = refresh()

    fun refresh(callback: ((UserInfo?) -> Unit)? = null) {
        if (!isLoggedIn()) {
            callback?.let { main.post { it(null) } }
            return
        }
        request("sdk/v1/user", null, object : ApiCallback<UserInfo> {
            override fun onSuccess(t: UserInfo) {
                callback?.invoke(t)
            }

            override fun onError(error: CallbackError?) {
                callback?.invoke(null)
            }
        }) { keep(gson.fromJson(it, UserInfo::class.java)) }
    }

    fun getTasks(callback: ApiCallback<TaskResponse>) {
        request("sdk/v1/task", null, callback) { TaskResponse.parse(JSONObject(it.toString())) }
    }

    fun requestCoinReward(state: RewardTask.RewardTaskState, callback: ApiCallback<RewardResult>) {
        request("sdk/v1/reward", state, callback) { gson.fromJson(it, RewardResult::class.java) }
    }

    /** Hands the customer-service account for the type to result; nothing on failure. */
    fun fetchConfig(type: CustomerServiceType, result: (String) -> Unit) {
        request("sdk/v1/config?type=${type.name}", null, object : ApiCallback<String> {
            override fun onSuccess(t: String) = result(t)
            override fun onError(error: CallbackError?) {}
        }) { it.asJsonObject["customerService"]?.asString.orEmpty() }
    }

    private fun keep(user: UserInfo): UserInfo {
        prefs?.edit()?.putLong(KEY_USER, user.id)?.putString(KEY_TYPE, (user.appType ?: AppType.N).name)?.apply()
        forbiddenAll = user.forbidden?.let { CallbackError(CODE_FORBIDDEN, it) }
        return user
    }

    /** GET without a body, POST with one (as JSON); the answer is the envelope {code, msg, data}. */
    private fun <T> request(path: String, body: Any?, callback: ApiCallback<T>, parse: (JsonElement) -> T) {
        val builder = Request.Builder().url(baseUrl + path).header("accessToken", getAccessToken())
        if (body != null) builder.post(gson.toJson(body).toRequestBody("application/json; charset=utf-8".toMediaType()))
        http.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { callback.onError(CallbackError(-1, e.message.orEmpty())) }
            }

            override fun onResponse(call: Call, response: Response) {
                val outcome = runCatching {
                    val root = JsonParser.parseString(response.body?.string()).asJsonObject
                    val code = root["code"].asInt
                    val msg = root["msg"]?.takeIf { !it.isJsonNull }?.asString
                    if (code != 0) return@runCatching { callback.onError(CallbackError(code, msg.orEmpty())) }
                    val data = root["data"]
                    val value = parse(data)
                    return@runCatching {
                        callback.onMessage(msg)
                        callback.onResponseBody(data.toString())
                        callback.onSuccess(value)
                    }
                }.getOrElse { e -> { callback.onError(CallbackError(-2, e.message.orEmpty())) } }
                main.post(outcome)
            }
        })
    }

    companion object {
        private const val KEY_USER = "user_id"
        private const val KEY_TYPE = "app_type"
        const val CODE_FORBIDDEN = 403

        private val client by lazy { ApiClient() }

        @JvmStatic
        fun getInstance(): ApiClient = client
    }
}
