// Stand-in for the analytics SDK (one class for the app's Analytics, AdAnalytics and p7.Analytics):
// events are logged.
package analytics

import android.util.Log

object Analytics {
    @JvmStatic
    fun onEvent(event: String) {
        Log.d("Analytics", event)
    }
}
