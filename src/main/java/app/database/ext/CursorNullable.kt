/*
 * Reads typed Cursor columns while keeping SQL NULL apart from real values: each helper checks
 * isNull first and returns defaultValue, null unless given, since the plain getters' result for a
 * NULL column is implementation-defined.
 */
package app.database.ext

import android.database.Cursor

fun Cursor.getNullableDouble(columnIndex: Int, defaultValue: Double? = null) : Double? {
  return if (!isNull(columnIndex)) getDouble(columnIndex) else defaultValue
}

fun Cursor.getNullableFloat(columnIndex: Int, defaultValue: Float? = null) : Float? {
  return if (!isNull(columnIndex)) getFloat(columnIndex) else defaultValue
}

fun Cursor.getNullableInt(columnIndex: Int, defaultValue: Int? = null) : Int? {
  return if (!isNull(columnIndex)) getInt(columnIndex) else defaultValue
}

fun Cursor.getNullableLong(columnIndex: Int, defaultValue: Long? = null) : Long? {
  return if (!isNull(columnIndex)) getLong(columnIndex) else defaultValue
}

fun Cursor.getNullableShort(columnIndex: Int, defaultValue: Short? = null) : Short? {
  return if (!isNull(columnIndex)) getShort(columnIndex) else defaultValue
}
