package app.bytes

import java.io.ByteArrayOutputStream

/**
 * Collects byte arrays in order; [size] is the number of bytes appended so far.
 */
class BytesBuilder {
    private val out = ByteArrayOutputStream()

    val size: Int
        get() = out.size()

    /**
     * Returns this builder, so appends can be chained.
     */
    fun append(bytes: ByteArray) = apply { out.write(bytes, 0, bytes.size) }

    fun build(): ByteArray = out.toByteArray()
}
