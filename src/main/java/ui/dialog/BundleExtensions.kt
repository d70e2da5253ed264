/*
 * Small helpers that build a Bundle through a receiver block and let one overloaded put choose the
 * typed Bundle setter from the value's static type.
 */
package ui.dialog

import android.os.Bundle
import android.os.Parcelable

fun bundleOf(block: Bundle.() -> Unit) = Bundle().apply(block)

fun Bundle.put(key: String?, value: Int) = putInt(key, value)
fun Bundle.put(key: String?, value: Long) = putLong(key, value)
fun Bundle.put(key: String?, value: String?) = putString(key, value)
fun Bundle.put(key: String?, value: Short) = putShort(key, value)
fun Bundle.put(key: String?, value: Boolean) = putBoolean(key, value)

fun Bundle.put(key: String?, value: Parcelable?) = putParcelable(key, value)
