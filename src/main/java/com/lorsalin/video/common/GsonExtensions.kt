/*
 * Builds two lazily created Gson instances that share custom deserializers for Map<String, Any>
 * and primitive int and leave HTML escaping off. GSON pretty-prints its output, while MYGSON
 * writes compact JSON.
 */
package com.lorsalin.video.common

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

val GSON: Gson by lazy {
    GsonBuilder()
        .registerTypeAdapter(object : TypeToken<Map<String, Any>>() {}.type, MapDeserializerDoubleAsIntFix())
        .registerTypeAdapter(Int::class.javaPrimitiveType, IntJsonDeserializer())
        .disableHtmlEscaping()
        .setPrettyPrinting()
        .create()
}

val MYGSON: Gson by lazy {
    GsonBuilder()
        .registerTypeAdapter(object : TypeToken<Map<String, Any>>() {}.type, MapDeserializerDoubleAsIntFix())
        .registerTypeAdapter(Int::class.javaPrimitiveType, IntJsonDeserializer())
        .disableHtmlEscaping()
        .create()
}
