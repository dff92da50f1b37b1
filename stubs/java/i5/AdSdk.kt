// Stand-in for the ad SDK's entry point (an ad service that can't be had here): init completes on
// the main looper and is reported; getInstance gives the one AdFeature.
package i5

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

object AdSdk {
    private var feature: AdFeature? = null
    private var completed = false

    /** When set (by a test), loads asked for from then on answer "no fill" and shows fail. */
    @JvmStatic
    var noFill = false

    @JvmStatic
    fun init(context: Context, onCompleted: (() -> Unit)?) {
        feature = AdFeature(context.applicationContext ?: context)
        completed = false
        Handler(Looper.getMainLooper()).post {
            completed = true
            Log.d("AdSdk", "init completed")
            onCompleted?.invoke()
        }
    }

    @JvmStatic
    fun isInitialized(): Boolean = feature != null

    @JvmStatic
    fun isAdInitCompleted(): Boolean = completed

    @JvmStatic
    fun getInstance(): AdFeature = feature ?: throw IllegalStateException("AdSdk.init first")
}
