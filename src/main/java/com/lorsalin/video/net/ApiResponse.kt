/*
 * Wraps one response; only code 0 is success, so the default -1 never is.
 */
package com.lorsalin.video.net

/**
 * The backend's envelope: {"code": 0, "msg": "...", "data": ...}; code 0 is success.
 */
class ApiResponse<T>(
    val code: Int = -1,
    val msg: String? = null,
    val data: T? = null,
) {
    val isSuccess: Boolean
        get() = code == 0
}
