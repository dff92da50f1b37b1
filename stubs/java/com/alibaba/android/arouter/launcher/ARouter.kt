// Stand-in for the router library's ARouter. The real one reads route tables from the APK's dex
// files, which don't exist on the JVM; this one finds the app's @Route classes on the class path.
package com.alibaba.android.arouter.launcher

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.template.IProvider

/**
 * getInstance returns the router even before init, whereas ARouter's getInstance throws
 * InitException until init has run.
 */
class ARouter private constructor() {

    companion object {
        private val instance = ARouter()
        private var app: Application? = null
        private var routes: Map<String, Class<*>>? = null
        private val providers = HashMap<Class<*>, IProvider>()

        @JvmStatic
        fun init(application: Application) {
            synchronized(instance) {
                // A second init with a different Application replaces it and drops the cached
                // providers; ARouter ignores every init after the first.
                if (app !== application) providers.clear()
                app = application
            }
        }

        @JvmStatic
        fun getInstance(): ARouter = instance
    }

    fun build(path: String): Postcard = Postcard(path)

    /** Fills the target's @Autowired fields from the extras of the intent that started it. */
    fun inject(thiz: Any) {
        // Only an Activity's intent extras are read, so any other target is left untouched;
        // ARouter's injection also fills a Fragment's fields from its arguments.
        val extras = (thiz as? Activity)?.intent?.extras ?: return
        var cls: Class<*>? = thiz.javaClass
        while (cls != null && !cls.name.startsWith("android")) {
            val info = RouteScanner.readClass(cls) ?: break
            for ((field, annotations) in info.fieldAnnotations) {
                val autowired = annotations[RouteScanner.AUTOWIRED] ?: continue
                val key = autowired["name"].takeUnless { it.isNullOrEmpty() } ?: field
                val value = extras.get(key) ?: continue
                runCatching {
                    cls!!.getDeclaredField(field).apply { isAccessible = true }.set(thiz, value)
                }.onFailure { Log.w("ARouter", "can't inject $field", it) }
            }
            cls = cls.superclass
        }
    }

    internal fun navigate(postcard: Postcard, context: Context?): Any? {
        val ctx = context ?: app ?: throw IllegalStateException("ARouter::init(application) first")
        val target = synchronized(this) {
            routes ?: RouteScanner.findRoutes(app ?: ctx.applicationContext).also { routes = it }
        }[postcard.path]
        if (target == null) {
            Log.w("ARouter", "no route for ${postcard.path}")
            return null
        }
        return when {
            Activity::class.java.isAssignableFrom(target) -> {
                val intent = Intent(ctx, target).putExtras(postcard.extras)
                if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(intent)
                null
            }
            Fragment::class.java.isAssignableFrom(target) ->
                (target.getDeclaredConstructor().newInstance() as Fragment).apply { arguments = postcard.extras }
            IProvider::class.java.isAssignableFrom(target) -> synchronized(this) {
                providers.getOrPut(target) {
                    (target.getDeclaredConstructor().newInstance() as IProvider)
                        .apply { init(app ?: ctx.applicationContext) }
                }
            }
            else -> null
        }
    }
}
