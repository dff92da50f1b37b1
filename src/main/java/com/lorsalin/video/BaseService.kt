/*
 * Exposes the Application as a Context through ARouter: BaseServiceProvider is registered at
 * /service/base/init, the path baseService looks up, and returns App.instance.
 */
package com.lorsalin.video

import android.content.Context
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.facade.template.IProvider

interface BaseService : IProvider {
    val context: Context
}

@Route(path = "/service/base/init")
class BaseServiceProvider : BaseService {
    override val context: Context
        get() = App.instance

    override fun init(context: Context) {}
}
