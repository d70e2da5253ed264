/*
 * Runs the block on a new BytesBuilder and returns its build() result.
 */
package app.bytes

inline fun buildBytes(block: BytesBuilder.() -> Unit): ByteArray {
    return BytesBuilder().apply(block).build()
}
