// Stand-in for the router library's Postcard: one navigation request (path and extras).
package com.alibaba.android.arouter.facade

import android.content.Context
import android.os.Bundle
import com.alibaba.android.arouter.launcher.ARouter

class Postcard(val path: String) {

    val extras = Bundle()

    /**
     * Only string extras can be added; ARouter's Postcard also has typed setters such as withInt,
     * withBoolean and withParcelable.
     */
    fun withString(key: String?, value: String?): Postcard {
        extras.putString(key, value)
        return this
    }

    /** The new fragment or provider for the path, null for an activity route or an unknown path. */
    fun navigation(context: Context? = null): Any? = ARouter.getInstance().navigate(this, context)
}
