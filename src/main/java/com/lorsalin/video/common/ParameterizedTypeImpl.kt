/*
 * Gives Gson a List type whose element class is known only at runtime, with no owner since List is
 * top-level.
 */
package com.lorsalin.video.common

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * The type List<clazz>, for Gson.
 */
class ParameterizedTypeImpl(private val clazz: Class<*>) : ParameterizedType {
    override fun getActualTypeArguments(): Array<Type> = arrayOf(clazz)

    override fun getRawType(): Type = List::class.java

    override fun getOwnerType(): Type? = null
}
