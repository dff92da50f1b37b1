// Stand-in for the router library's IProvider: a service route, created once and given the app context.
package com.alibaba.android.arouter.facade.template

import android.content.Context

interface IProvider {
    fun init(context: Context)
}
