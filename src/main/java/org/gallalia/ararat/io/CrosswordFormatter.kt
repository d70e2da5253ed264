package org.gallalia.ararat.io

import org.gallalia.ararat.core.Crossword
import java.io.IOException
import java.io.InputStream

/**
 * Reads one puzzle file format into a [Crossword.CrosswordBuilder].
 */
interface CrosswordFormatter {
    /** Sets the encoding of the file's text. */
    fun setEncoding(encoding: String)

    /** Reads the puzzle in [stream] into [builder]. */
    @Throws(FormatException::class, IOException::class)
    fun read(builder: Crossword.CrosswordBuilder, stream: InputStream)
}
