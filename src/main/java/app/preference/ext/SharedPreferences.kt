/*
 * Kotlin shortcuts for SharedPreferences: a block-style edit, and put overloads that pick the
 * typed putter from the value's static type.
 */
package app.preference.ext

import android.content.SharedPreferences

/**
 * Applies the edits made in block asynchronously, as SharedPreferences.Editor.apply does.
 */
inline fun SharedPreferences.edit(block: SharedPreferences.Editor.() -> Unit) =
    edit().apply(block).apply()

fun SharedPreferences.Editor.put(key: String, value: Int): SharedPreferences.Editor = putInt(key, value)
fun SharedPreferences.Editor.put(key: String, value: Long): SharedPreferences.Editor = putLong(key, value)
/**
 * Passing a null String removes the key, as putString does. Each overload returns the editor, so
 * calls chain.
 */
fun SharedPreferences.Editor.put(key: String, value: String?): SharedPreferences.Editor = putString(key, value)
fun SharedPreferences.Editor.put(key: String, value: Boolean): SharedPreferences.Editor = putBoolean(key, value)
fun SharedPreferences.Editor.put(key: String, value: Float): SharedPreferences.Editor = putFloat(key, value)
