/*
 * Top-level shortcuts: a main-thread Handler, lazily resolved ARouter services, and navigate.
 * navigate builds a Postcard for a path, lets the caller configure it, and returns whatever
 * navigation yields.
 */
package com.lorsalin.video

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.launcher.ARouter

val mainHandler = Handler(Looper.getMainLooper())

val appBridgeManager: AppBridgeService by lazy {
    navigate("/app/service/config") as AppBridgeService
}

/**
 * Resolved via ARouter on first read; a null or other-typed result throws at the cast and is
 * retried next read.
 */
val baseService: BaseService by lazy {
    navigate("/service/base/init") as BaseService
}

/**
 * Reading appContext resolves baseService on first use, so ARouter.init in App.onCreate must
 * already have run.
 */
inline val appContext: Context get() = baseService.context

fun navigate(path: String, context: Context? = null, block: (Postcard.() -> Unit)? = null): Any? {
    val postcard = ARouter.getInstance().build(path).apply {
        block?.invoke(this)
    }
    return postcard.navigation(context)
}
