// Stand-in for the ad SDK's DeviceUtils: the device id is the Android id, or an id made once per
// install when there is none.
package device

import android.content.Context
import android.provider.Settings
import java.util.UUID

object DeviceUtils {
    @JvmStatic
    fun getDeviceId(context: Context): String {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.takeIf { it.isNotEmpty() }?.let { return it }
        val prefs = context.getSharedPreferences("device_id", Context.MODE_PRIVATE)
        return prefs.getString("id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
    }
}
