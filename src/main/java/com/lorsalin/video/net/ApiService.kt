/*
 * Declares the Retrofit endpoints for questions, users, tasks, clock-in, withdrawals, broadcasts,
 * payment config and invitations, each returning an unexecuted Call that the caller must enqueue
 * or execute. Every method carries the Anonymous:true header, so HeaderInterceptor never adds the
 * accessToken header to these calls. Most responses are wrapped in ApiResponse.
 */
package com.lorsalin.video.net

import com.lorsalin.video.entity.AppReward
import com.lorsalin.video.entity.MaxAppReward
import com.lorsalin.video.entity.Video
import model.ApiResult
import model.ApiResult2
import model.Broadcast
import model.CityInfo
import model.InviteInfo
import model.ListResponse
import model.PaymentConfig
import model.UserInfo
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    /**
     * pageSize is fixed at 10 in the path and Retrofit appends pageIndex, so pageIndex=2 requests
     * question?pageSize=10&pageIndex=2.
     */
    @GET("api/v1/question?pageSize=10")
    @Headers("Anonymous:true")
    fun getQuestions(@Query("pageIndex") pageIndex: Int): Call<ApiResponse<ListResponse<Video>>>

    /**
     * An absolute URL replaces the Retrofit base URL, so this call goes to a separate config host.
     */
    @GET("https://config.host.example/api/v1/config/ip")
    @Headers("Anonymous:true")
    fun getConfigIp(): Call<ApiResponse<CityInfo>>

    @GET("api/v1/users")
    @Headers("Anonymous:true")
    fun getUsers(): Call<ApiResponse<UserInfo>>

    @Headers("Anonymous:true")
    @POST("api/v1/task/clockin")
    fun clockIn(@Body body: RequestBody): Call<ApiResponse<ApiResult>>

    @Headers("Anonymous:true")
    @POST("api/v1/task/reward")
    fun claimTaskReward(@Body body: RequestBody): Call<ApiResponse<AppReward>>

    /**
     * Returns the raw body, so the caller parses the task JSON itself.
     */
    @GET("api/v1/task")
    @Headers("Anonymous:true")
    fun getTasks(): Call<ResponseBody>

    @GET("api/v1/task/withdrawal")
    @Headers("Anonymous:true")
    fun getWithdrawal(): Call<ResponseBody>

    @Headers("Anonymous:true")
    @POST("api/v1/task/withdrawal")
    fun submitWithdrawal(@Body body: RequestBody): Call<ApiResponse<Any>>

    @Headers("Anonymous:true")
    @POST("api/v1/task/clockin/do")
    fun doClockIn(): Call<ApiResponse<ApiResult2>>

    @Headers("Anonymous:true")
    @POST("api/v1/task/exp")
    fun submitTaskExp(): Call<ApiResponse<ApiResult2>>

    /**
     * Uses the same task/reward path as claimTaskReward, but over GET with query parameters
     * instead of a POST body.
     */
    @GET("api/v1/task/reward")
    @Headers("Anonymous:true")
    fun claimMaxReward(
        @Query("taskCode") taskCode: String,
        @Query("adid") adid: String,
        @Query("amount") amount: String
    ): Call<ApiResponse<MaxAppReward>>

    @GET("api/v1/broadcast")
    @Headers("Anonymous:true")
    fun getBroadcasts(): Call<ApiResponse<List<Broadcast>>>

    /**
     * The leading slash makes Retrofit resolve this path from the host root, dropping any path
     * segment of the base URL.
     */
    @GET("/api/v1/broadcast/reward")
    @Headers("Anonymous:true")
    fun getBroadcastRewards(): Call<ApiResponse<List<Broadcast>>>

    @GET("https://pay.host.example/api/v1/payment/channel/config")
    @Headers("Anonymous:true")
    fun getPaymentChannelConfig(): Call<ApiResponse<PaymentConfig>>

    @Headers("Anonymous:true")
    @POST("api/v1/invitation/bindCode")
    fun bindInvitationCode(@Body body: RequestBody): Call<ApiResponse<Any>>

    @Headers("Anonymous:true")
    @POST("api/v1/invitation/award")
    fun claimInvitationAward(@Body body: RequestBody): Call<ApiResponse<Long>>

    @GET("api/v1/invitation/info")
    @Headers("Anonymous:true")
    fun getInvitationInfo(): Call<ApiResponse<InviteInfo>>

}
