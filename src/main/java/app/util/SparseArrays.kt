/*
 * Copies a SparseArray's values into a list, in ascending key order.
 */
package app.util

import android.util.SparseArray

fun <T> SparseArray<T>.toList(): List<T> = List(size()) { valueAt(it) }
