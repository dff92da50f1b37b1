// Stand-in for the MMKV key-value store (its AAR holds only native libraries the JVM can't load):
// stores in the SharedPreferences of the context given to the latest initialize call.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable
import android.util.Base64

class MMKV private constructor(private val id: String) {

    companion object {
        private var context: Context? = null

        @JvmStatic
        fun initialize(context: Context): String {
            val app = context.applicationContext ?: context
            this.context = app
            return app.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        fun defaultMMKV(): MMKV = MMKV("mmkv.default")
    }

    private fun prefs(): SharedPreferences {
        val ctx = context ?: throw IllegalStateException("You should Call MMKV.initialize() first.")
        return ctx.getSharedPreferences(id, Context.MODE_PRIVATE)
    }

    /**
     * Each write is committed to disk before the call returns, unlike MMKV, which writes into
     * memory-mapped files.
     */
    private fun put(block: SharedPreferences.Editor.() -> Unit): Boolean = prefs().edit().apply(block).commit()

    fun encode(key: String, value: Boolean): Boolean = put { putBoolean(key, value) }

    fun encode(key: String, value: Int): Boolean = put { putInt(key, value) }

    fun encode(key: String, value: Long): Boolean = put { putLong(key, value) }

    fun encode(key: String, value: Double): Boolean = put { putString(key, value.toString()) }

    fun encode(key: String, value: String?): Boolean = put { if (value == null) remove(key) else putString(key, value) }

    fun encode(key: String, value: Parcelable?): Boolean {
        if (value == null) return put { remove(key) }
        val parcel = Parcel.obtain()
        try {
            value.writeToParcel(parcel, 0)
            val data = Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP)
            return put { putString(key, data) }
        } finally {
            parcel.recycle()
        }
    }

    // Like MMKV, a value reads back under any numeric type, whichever type wrote it.
    private fun number(key: String): Number? = when (val v = prefs().all[key]) {
        is Number -> v
        is String -> v.toDoubleOrNull()
        else -> null
    }

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = prefs().all[key] as? Boolean ?: defaultValue

    fun decodeInt(key: String, defaultValue: Int): Int = number(key)?.toInt() ?: defaultValue

    fun decodeLong(key: String, defaultValue: Long): Long = number(key)?.toLong() ?: defaultValue

    fun decodeDouble(key: String, defaultValue: Double): Double = number(key)?.toDouble() ?: defaultValue

    fun decodeString(key: String): String? = prefs().all[key] as? String

    fun <T : Parcelable> decodeParcelable(key: String, tClass: Class<T>): T? {
        val data = prefs().getString(key, null) ?: return null
        val bytes = Base64.decode(data, Base64.NO_WRAP)
        val parcel = Parcel.obtain()
        try {
            parcel.unmarshall(bytes, 0, bytes.size)
            parcel.setDataPosition(0)
            @Suppress("UNCHECKED_CAST")
            val creator = tClass.getField("CREATOR").get(null) as Parcelable.Creator<T>
            return creator.createFromParcel(parcel)
        } catch (e: Exception) {
            return null
        } finally {
            parcel.recycle()
        }
    }

    fun clearAll() {
        put { clear() }
    }
}
