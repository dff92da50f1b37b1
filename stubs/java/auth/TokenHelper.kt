// Stand-in for the coin SDK's token store: the signed-in session, kept in SharedPreferences so it survives a restart.
package auth

import android.content.Context
import android.content.SharedPreferences

object TokenHelper {
    const val KEY_TOKEN = "token"

    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("coin_sdk", Context.MODE_PRIVATE)

    /** The access token, or "" when signed out. */
    @JvmStatic
    fun getToken(context: Context): String = prefs(context).getString(KEY_TOKEN, null).orEmpty()
}
