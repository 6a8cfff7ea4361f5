/*
 * Wraps a nullable property map in a serializable base type. getObject returns the raw value for a
 * key, and getInteger converts that value to Int.
 */
package com.fenvelio.android.base

import java.io.Serializable

open class BaseModel(protected var properties: Map<String, Any?>?) : Serializable {

    fun getObject(key: String): Any? {
        return properties?.get(key)
    }

    fun getInteger(key: String): Int? {
        val value: Any = getObject(key) ?: return null
        return when (value) {
            is Int -> {
                value
            }
            is String -> {
                // A string that is not a number, such as "abc", throws NumberFormatException here
                // instead of returning null.
                value.toInt()
            }
            is Double -> {
                // Truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
                value.toInt()
            }
            is Boolean -> {
                if (value) 1 else 0
            }
            else -> {
                null
            }
        }
    }

    companion object {
        private const val serialVersionUID = -408838678193915869L
    }
}
