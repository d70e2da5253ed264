/*
 * Copies the fields marked with BundleKey between an object and an Android Bundle by reflection,
 * so that its state can be saved and later restored. saveFields and restoreFields walk the fields
 * returned by getAllFields and derive keys with the same buildKey. A field restored with the same
 * prefix it was saved with therefore reads back the entry written for it. putValue picks a typed
 * Bundle setter from the runtime value. restoreFields uses typed getters only for primitives and
 * String defaults, and the generic get for everything else. The two extension functions at the end
 * pass a null prefix unless one is given.
 */
package app.bundler

import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.util.Log
import android.util.Size
import android.util.SizeF
import android.util.SparseArray
import app.reflection.getAllFields
import java.io.Serializable
import java.lang.reflect.Field
import java.lang.reflect.ParameterizedType

object Bundler {

    private val TAG = Bundler::class.java.simpleName

    /**
     * Assigns every field that has a BundleKey, so a field whose key is absent is overwritten too.
     * Primitives get their BundleDefault value or zero, and other types get null unless a String
     * default applies. Nothing is skipped because the bundle lacks a key.
     */
    fun restoreFields(bundle: Bundle?, obj: Any, prefix: String?) {
        var cnt = 0
        obj::class.java.getAllFields().forEach { field ->
            field.isAccessible = true
            val bundleKey = field.getAnnotation(BundleKey::class.java)
            if (bundleKey != null) {
                val key = buildKey(bundleKey, field, prefix)
                if (key != null) {
                    val default = field.getAnnotation(BundleDefault::class.java)
                    val fieldType = field.type
                    val value = if (bundle == null) {
                        // No saved state: use the annotated default or the type's zero value
                        when {
                            fieldType == Float::class.javaPrimitiveType -> default?.float ?: 0.0f
                            fieldType == Double::class.javaPrimitiveType -> default?.double ?: 0.0
                            fieldType == Boolean::class.javaPrimitiveType -> default?.boolean ?: false
                            fieldType == Byte::class.javaPrimitiveType -> default?.byte ?: 0.toByte()
                            fieldType == Short::class.javaPrimitiveType -> default?.short ?: 0.toShort()
                            fieldType == Int::class.javaPrimitiveType -> default?.int ?: 0
                            fieldType == Long::class.javaPrimitiveType -> default?.long ?: 0L
                            fieldType == Char::class.javaPrimitiveType -> default?.char ?: '\u0000'
                            // A String default applies here as it does when a bundle lacks the key.
                            fieldType == String::class.java && default != null -> default.string
                            else -> {
                                if (default != null) {
                                    // A default on any other non-primitive is rejected.
                                    throw NotImplementedError("Unsupported or missing default value (${field.type})")
                                }
                                null
                            }
                        }
                    } else {
                        // A saved bundle is present. For example, an Int field annotated with
                        // BundleDefault(int = 5) whose key is absent reads 5, while the same field
                        // without the annotation reads 0.
                        when {
                            default != null -> when {
                                fieldType == Float::class.javaPrimitiveType -> bundle.getFloat(key, default.float)
                                fieldType == Double::class.javaPrimitiveType -> bundle.getDouble(key, default.double)
                                fieldType == Boolean::class.javaPrimitiveType -> bundle.getBoolean(key, default.boolean)
                                fieldType == Byte::class.javaPrimitiveType -> bundle.getByte(key, default.byte)
                                fieldType == Short::class.javaPrimitiveType -> bundle.getShort(key, default.short)
                                fieldType == Int::class.javaPrimitiveType -> bundle.getInt(key, default.int)
                                fieldType == Long::class.javaPrimitiveType -> bundle.getLong(key, default.long)
                                fieldType == Char::class.javaPrimitiveType -> bundle.getChar(key, default.char)
                                // getString returns the default both when the key is missing and
                                // when null is stored under it. A null String field saved by
                                // putValue therefore comes back as the default, not null.
                                fieldType == String::class.java -> bundle.getString(key, default.string)
                                else -> throw NotImplementedError("Unsupported or missing default value (${field.type})")
                            }
                            // Without a default, the typed getters return zero or false when the
                            // key is missing or holds another type.
                            fieldType == Float::class.javaPrimitiveType -> bundle.getFloat(key)
                            fieldType == Double::class.javaPrimitiveType -> bundle.getDouble(key)
                            fieldType == Boolean::class.javaPrimitiveType -> bundle.getBoolean(key)
                            fieldType == Byte::class.javaPrimitiveType -> bundle.getByte(key)
                            fieldType == Short::class.javaPrimitiveType -> bundle.getShort(key)
                            fieldType == Int::class.javaPrimitiveType -> bundle.getInt(key)
                            fieldType == Long::class.javaPrimitiveType -> bundle.getLong(key)
                            fieldType == Char::class.javaPrimitiveType -> bundle.getChar(key)
                            else -> bundle.get(key)
                        }
                    }
                    // Reflection throws IllegalArgumentException if the object read by bundle.get
                    // does not match the field's declared type.
                    field.set(obj, value)
                    // Counts only assigned fields for the debug log.
                    cnt++
                }
            }
        }
        Log.d(TAG, "Read $cnt fields")
    }

    /**
     * Writes every BundleKey field, null values included. Using distinct prefixes lets several
     * objects share one outState without their keys colliding.
     */
    fun saveFields(outState: Bundle, obj: Any, prefix: String?) {
        var cnt = 0
        obj::class.java.getAllFields().forEach { field ->
            field.isAccessible = true
            val bundleKey = field.getAnnotation(BundleKey::class.java)
            if (bundleKey != null) {
                val key = buildKey(bundleKey, field, prefix)
                putValue(outState, key, field.get(obj), field)
                cnt++
            }
        }
        Log.d(TAG, "Wrote $cnt fields")
    }

    /**
     * The key is the prefix followed by the annotation name, or the field name when the name is
     * empty. For example, prefix "main_" on a field count with BundleKey() gives "main_count", and
     * BundleKey("n") gives "main_n". A null prefix counts as no prefix.
     */
    private fun buildKey(bundleKey: BundleKey, field: Field, prefix: String?): String {
        return "${prefix ?: ""}${(bundleKey.name.takeIf { it != "" } ?: field.name)}"
    }

    private fun putValue(bundle: Bundle, key: String, value: Any?, field: Field) {
        // A null value of any type is stored as a null String entry. On restore, bundle.get
        // returns null for it, or a String field falls back to its default.
        if (value == null) {
            bundle.putString(key, null)
        } else {
            // putSizeF and putSize exist only from API 21. On older versions these values fall
            // through to the general type checks below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                when (value) {
                    is SizeF -> {
                        bundle.putSizeF(key, value)
                        return
                    }
                    is Size -> {
                        bundle.putSize(key, value)
                        return
                    }
                }
            }
            // putBinder requires API 18. Below that, an IBinder value continues to the general
            // type checks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (value is IBinder) {
                    bundle.putBinder(key, value)
                    return
                }
            }
            // Primitive fields arrive boxed from field.get, so they match the boxed type checks.
            // Branch order matters where types overlap. String is also a CharSequence and
            // Serializable, and Bundle is also Parcelable, so their specific setters must be
            // checked before the general ones.
            when (value) {
                is Float -> bundle.putFloat(key, value)
                is Short -> bundle.putShort(key, value)
                is Char -> bundle.putChar(key, value)
                is Byte -> bundle.putByte(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Double -> bundle.putDouble(key, value)
                is String -> bundle.putString(key, value)
                is BooleanArray -> bundle.putBooleanArray(key, value)
                is IntArray -> bundle.putIntArray(key, value)
                is LongArray -> bundle.putLongArray(key, value)
                is DoubleArray -> bundle.putDoubleArray(key, value)
                is FloatArray -> bundle.putFloatArray(key, value)
                is CharArray -> bundle.putCharArray(key, value)
                is ShortArray -> bundle.putShortArray(key, value)
                is ByteArray -> bundle.putByteArray(key, value)
                is Array<*> -> {
                    // The choice uses the field's declared type, not the array's runtime class. A
                    // field declared as an array of a specific Parcelable subclass has a different
                    // canonical name and reaches the error branch.
                    when (field.type.canonicalName) { // Use canonical name to differentiate "String[]" and "Parcelable[]"
                        "java.lang.String[]" -> bundle.putStringArray(key, value as Array<String>)
                        "android.os.Parcelable[]" -> bundle.putParcelableArray(key, value as Array<Parcelable>)
                        "java.lang.CharSequence[]" -> bundle.putCharSequenceArray(
                            key,
                            value as Array<CharSequence>)
                        else -> {
                            throw NotImplementedError("Unsupported type: ${field.type}")
                        }
                    }
                }
                is ArrayList<*> -> {
                    // The element type comes from the field's generic declaration, because erased
                    // list contents carry no element type. The cast needs a plain class argument
                    // such as ArrayList<String>; a missing or wildcard argument makes it throw.
                    val elementType = getElementType(field) as Class<*> /* ArrayList<something> */
                    when {
                        // String is tested before CharSequence, so a list of Strings uses
                        // putStringArrayList. Only Integer lists are accepted among the boxed
                        // numeric types.
                        String::class.java.isAssignableFrom(elementType) -> bundle.putStringArrayList(key,
                            value as ArrayList<String>)
                        Parcelable::class.java.isAssignableFrom(elementType) -> bundle.putParcelableArrayList(key,
                            value as ArrayList<Parcelable>)
                        CharSequence::class.java.isAssignableFrom(elementType) -> bundle.putCharSequenceArrayList(key,
                            value as ArrayList<CharSequence>)
                        Int::class.javaObjectType.isAssignableFrom(elementType) -> bundle.putIntegerArrayList(key,
                            value as ArrayList<Int>)
                        else -> throw NotImplementedError("Unsupported type: $elementType")
                    }
                }
                is SparseArray<*> -> {
                    // Only sparse arrays whose declared element type is Parcelable can be stored.
                    // Any other element type throws.
                    val elementType = getElementType(field) as Class<*> /* SparseArray<something> */
                    when {
                        Parcelable::class.java.isAssignableFrom(elementType) -> bundle.putSparseParcelableArray(key,
                            value as SparseArray<Parcelable>)
                        else -> throw NotImplementedError("Unsupported type: $elementType")
                    }
                }
                is Bundle -> bundle.putBundle(key, value)
                is Parcelable -> bundle.putParcelable(key, value)
                is CharSequence -> bundle.putCharSequence(key, value)
                is Serializable -> bundle.putSerializable(key, value)
                else -> throw NotImplementedError("Unsupported type: ${field.type}")
            }
        }
    }

    // First generic type argument of the field's declared type, or null if it is not parameterized
    private fun getElementType(field: Field) =
        ((field.genericType as? ParameterizedType)?.actualTypeArguments?.firstOrNull())

    /**
     * Customize key the field is associated with in the Bundle object (default is field name)
     */
    @Target(AnnotationTarget.FIELD)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class BundleKey(val name: String = "")

    /**
     * Only for primitive types
     * `String.class` is supported as well
     */
    @Target(AnnotationTarget.FIELD)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class BundleDefault(
            val float: Float = 0f,
            val double: Double = 0.0,
            val boolean: Boolean = false,
            val short: Short = 0,
            val int: Int = 0,
            val long: Long = 0L,
            val char: Char = '\u0000',
            val byte: Byte = 0,
            val string: String = ""
    )
}

/**
 * The receiver may be null, so a nullable saved-state bundle can be passed straight in. A null
 * bundle resets the fields to their defaults.
 */
fun Bundle?.restoreFields(obj: Any, prefix: String? = null) {
    Bundler.restoreFields(this, obj, prefix)
}

/**
 * Saving requires a non-null bundle. Pass the same prefix here as to restoreFields so that the
 * keys match.
 */
fun Bundle.putFields(obj: Any, prefix: String? = null) {
    Bundler.saveFields(this, obj, prefix)
}
