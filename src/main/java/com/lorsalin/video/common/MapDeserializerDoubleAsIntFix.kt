/*
 * Gson deserializer that walks the JSON tree itself instead of delegating to the context, so
 * nested arrays and objects follow the same number rule.
 */
package com.lorsalin.video.common

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

/**
 * Reads a JSON object into a Map<String, Any>, keeping whole numbers as Int or Long instead of
 * Gson's Double.
 */
class MapDeserializerDoubleAsIntFix : JsonDeserializer<Map<String, Any>> {

    /**
     * The top-level element must be a JSON object; an array or a JSON null fails this cast.
     */
    @Suppress("UNCHECKED_CAST")
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Map<String, Any> =
        read(json) as Map<String, Any>

    private fun read(json: JsonElement): Any? = when {
        json.isJsonArray -> json.asJsonArray.map { read(it) }
        // LinkedHashMap keeps the keys in document order; JSON null values become null entries.
        json.isJsonObject -> LinkedHashMap<String, Any?>().apply {
            (json as JsonObject).entrySet().forEach { (k, v) -> put(k, read(v)) }
        }
        json.isJsonPrimitive -> {
            val p = json.asJsonPrimitive
            when {
                p.isBoolean -> p.asBoolean
                p.isString -> p.asString
                else -> {
                    val num = p.asNumber.toDouble()
                    when {
                        // Fractional or infinite values stay Double, and so does NaN, since NaN
                        // never equals its floor. E.g. 2.5 stays 2.5, 3.0 becomes Int 3, and 5e9
                        // becomes Long 5000000000.
                        num != Math.floor(num) || num.isInfinite() -> num
                        num in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble() -> num.toInt()
                        else -> num.toLong()
                    }
                }
            }
        }
        else -> null
    }
}
