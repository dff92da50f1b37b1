// Part of the router stand-in (see ARouter.kt): reads @Route and @Autowired from the app's class
// files. Both annotations have CLASS retention, so reflection can't see them.
package com.alibaba.android.arouter.launcher

import android.content.Context
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.net.JarURLConnection

internal object RouteScanner {
    private const val ROUTE = "Lcom/alibaba/android/arouter/facade/annotation/Route;"
    const val AUTOWIRED = "Lcom/alibaba/android/arouter/facade/annotation/Autowired;"

    /** Annotations (type descriptor to string elements) of a class and of each of its fields. */
    class ClassInfo(
        val annotations: Map<String, Map<String, String>>,
        val fieldAnnotations: Map<String, Map<String, Map<String, String>>>
    )

    /** Path to class of every @Route class in the package of the application class and below it. */
    fun findRoutes(app: Context): Map<String, Class<*>> {
        val loader = app.javaClass.classLoader ?: return emptyMap()
        val pkg = app.javaClass.name.substringBeforeLast('.').replace('.', '/')
        val routes = HashMap<String, Class<*>>()
        fun consider(name: String, bytes: ByteArray) {
            if (!String(bytes, Charsets.ISO_8859_1).contains(ROUTE)) return
            val path = parse(bytes).annotations[ROUTE]?.get("path") ?: return
            routes[path] = Class.forName(name.removeSuffix(".class").replace('/', '.'), false, loader)
        }
        for (url in loader.getResources(pkg)) {
            when (url.protocol) {
                "file" -> {
                    val root = File(url.toURI())
                    root.walkTopDown().filter { it.isFile && it.name.endsWith(".class") }.forEach {
                        consider(pkg + "/" + it.relativeTo(root).invariantSeparatorsPath, it.readBytes())
                    }
                }
                "jar" -> {
                    val jar = (url.openConnection() as JarURLConnection).jarFile
                    for (entry in jar.entries()) {
                        if (entry.name.startsWith("$pkg/") && entry.name.endsWith(".class")) {
                            consider(entry.name, jar.getInputStream(entry).use { it.readBytes() })
                        }
                    }
                }
            }
        }
        Log.d("ARouter", "routes: ${routes.keys}")
        return routes
    }

    fun readClass(cls: Class<*>): ClassInfo? {
        val stream = cls.classLoader?.getResourceAsStream(cls.name.replace('.', '/') + ".class") ?: return null
        return parse(stream.use { it.readBytes() })
    }

    private fun parse(bytes: ByteArray): ClassInfo {
        val input = DataInputStream(ByteArrayInputStream(bytes))
        input.skipBytes(8)
        val count = input.readUnsignedShort()
        val utf8 = arrayOfNulls<String>(count)
        var i = 1
        while (i < count) {
            when (val tag = input.readUnsignedByte()) {
                1 -> utf8[i] = input.readUTF()
                7, 8, 16, 19, 20 -> input.skipBytes(2)
                15 -> input.skipBytes(3)
                3, 4, 9, 10, 11, 12, 17, 18 -> input.skipBytes(4)
                5, 6 -> { input.skipBytes(8); i++ }
                else -> throw IllegalArgumentException("constant tag $tag")
            }
            i++
        }
        input.skipBytes(6)
        input.skipBytes(2 * input.readUnsignedShort())

        fun attributes(): Map<String, Map<String, String>> {
            val found = HashMap<String, Map<String, String>>()
            repeat(input.readUnsignedShort()) {
                val name = utf8[input.readUnsignedShort()]
                val length = input.readInt()
                if (name == "RuntimeInvisibleAnnotations" || name == "RuntimeVisibleAnnotations") {
                    repeat(input.readUnsignedShort()) {
                        val type = utf8[input.readUnsignedShort()]!!
                        found[type] = annotation(input, utf8)
                    }
                } else {
                    input.skipBytes(length)
                }
            }
            return found
        }

        val fields = HashMap<String, Map<String, Map<String, String>>>()
        repeat(input.readUnsignedShort()) {
            input.skipBytes(2)
            val name = utf8[input.readUnsignedShort()]!!
            input.skipBytes(2)
            fields[name] = attributes()
        }
        repeat(input.readUnsignedShort()) {
            input.skipBytes(6)
            attributes()
        }
        return ClassInfo(attributes(), fields)
    }

    /** Reads one annotation's element pairs (after its type), keeping the string-valued ones. */
    private fun annotation(input: DataInputStream, utf8: Array<String?>): Map<String, String> {
        val values = HashMap<String, String>()
        repeat(input.readUnsignedShort()) {
            val name = utf8[input.readUnsignedShort()]!!
            element(input, utf8)?.let { values[name] = it }
        }
        return values
    }

    private fun element(input: DataInputStream, utf8: Array<String?>): String? {
        when (input.readUnsignedByte().toChar()) {
            's' -> return utf8[input.readUnsignedShort()]
            'e' -> input.skipBytes(4)
            '@' -> { input.skipBytes(2); annotation(input, utf8) }
            '[' -> repeat(input.readUnsignedShort()) { element(input, utf8) }
            else -> input.skipBytes(2)
        }
        return null
    }
}
