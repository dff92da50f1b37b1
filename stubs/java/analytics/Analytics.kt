// Stand-in for the analytics SDK: events are logged.
package analytics

import android.util.Log

object Analytics {
    @JvmStatic
    fun onEvent(event: String) {
        Log.d("Analytics", event)
    }
}
