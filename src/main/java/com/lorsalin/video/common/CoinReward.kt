/*
 * Bridges the callback-based coin-reward API into a suspending call. Two results travel
 * separately: onSuccess or onError resumes the coroutine, while onResponseBody parses the raw body
 * on its own for a server tip and shows it as a toast on the caller's activity.
 */
package com.lorsalin.video.common

import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import com.lorsalin.video.base.AppPrefs
import api.ApiClient
import reward.RewardResult
import task.RewardTask
import taskcallback.ApiCallback
import taskerror.CallbackError
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume

/**
 * Suspends until the coin-reward request answers. It resumes with null on error, and at once when
 * AppPrefs.isNotNormalType is false, so callers only ever see a result or null.
 */
suspend fun getCoinReward(taskState: RewardTask.RewardTaskState, context: Context): RewardResult? =
    suspendCancellableCoroutine { continuation ->
        if (AppPrefs.isNotNormalType()) {
            ApiClient.getInstance().requestCoinReward(taskState, object : ApiCallback<RewardResult> {
                override fun onError(apiError: CallbackError?) {
                    continuation.resume(null)
                }

                override fun onSuccess(reward: RewardResult) {
                    continuation.resume(reward)
                }

                // The tip is read from the raw body, apart from onSuccess. A null or unparsable
                // body is swallowed by runCatching, so no tip is shown.
                override fun onResponseBody(body: String?) {
                    // Tips need a FragmentActivity because showing them depends on its
                    // lifecycleScope.
                    if (context is FragmentActivity) {
                        runCatching {
                            val json = JSONObject(body ?: "")
                            // A missing or non-numeric hasTips reads as 0, so only an explicit 1
                            // shows anything.
                            if (json.optInt("hasTips", 0) == 1) {
                                val showTips = json.optString("tips", "")
                                // A missing tips field gives the empty default, so hasTips 1 with
                                // no text shows nothing.
                                if (showTips.isNotEmpty()) {
                                    // Show the tip only once the activity is resumed
                                    context.lifecycleScope.launch {
                                        context.withResumed {
                                            // showToastGravity cancels any toast it showed before,
                                            // so the tip replaces it.
                                            showToastGravity(showTips)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            })
        } else {
            continuation.resume(null)
        }
    }
