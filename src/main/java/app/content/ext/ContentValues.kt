/*
 * Helpers that build a ContentValues from key and value pairs, and that read a raw resource into a
 * string.
 */
package app.content.ext

import android.content.ContentValues
import android.content.res.Resources

fun contentValues(vararg pairs: Pair<String, Any?>) = ContentValues().apply {
    pairs.forEach { (key, value) ->
        when (value) {
            null -> putNull(key)
            is Int -> put(key, value)
            is Long -> put(key, value)
            is Short -> put(key, value)
            is Boolean -> put(key, value)
            is Double -> put(key, value)
            is Float -> put(key, value)
            is ByteArray -> put(key, value)
            else -> put(key, value.toString())
        }
    }
}

/**
 * Decodes the resource as UTF-8 and closes the stream afterwards.
 */
fun Resources.readRawResource(resId: Int): String =
    openRawResource(resId).bufferedReader().use { it.readText() }
