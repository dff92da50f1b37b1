/*
 * Gson deserializer for Int fields that accepts loosely typed server values.
 */
package com.lorsalin.video.common

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Reads an int from a number, a numeric string or a decimal; empty or unreadable values give 0.
 */
class IntJsonDeserializer : JsonDeserializer<Int> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Int {
        if (!json.isJsonPrimitive) return 0
        val p = json.asJsonPrimitive
        return when {
            // toInt truncates toward zero and clamps to the Int range, e.g. 3.9 gives 3 and -2.7
            // gives -2.
            p.isNumber -> p.asNumber.toDouble().toInt()
            // true gives 1 and false gives 0; strings are trimmed first, so " 12.8 " gives 12.
            p.isBoolean -> if (p.asBoolean) 1 else 0
            else -> p.asString.trim().toDoubleOrNull()?.toInt() ?: 0
        }
    }
}
