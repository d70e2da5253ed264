/*
 * Converts Crossword and GameProgress objects to and from versioned binary blobs. Each writer and
 * its reader walk the same field sequence, so a field added on one side must be added on the other
 * in the same place. Writers flush after each object but leave the stream open until close, which
 * also closes the wrapped stream. Readers consume exactly one object per read call. A blob whose
 * leading version differs from the current constant is rejected with an IOException before any
 * other field is read.
 */
package org.gallalia.ararat.core

import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

// Blob layout (big-endian, DataOutput): a version int, then the fields in declaration order.
// Strings are a boolean "present" followed by writeUTF8 bytes with an int length.
private const val CROSSWORD_VERSION = 1
private const val PROGRESS_VERSION = 1

/**
 * A null string takes one byte (false). Otherwise the length is the UTF-8 byte count, not the
 * character count, so "É" is stored with length 2.
 */
private fun DataOutputStream.writeText(text: String?) {
    writeBoolean(text != null)
    if (text != null) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        writeInt(bytes.size)
        write(bytes)
    }
}

/**
 * Mirrors writeText: it reads the present flag, then exactly the announced number of bytes.
 * readFully throws EOFException if the stream ends early.
 */
private fun DataInputStream.readText(): String? =
        if (!readBoolean()) null
        else ByteArray(readInt()).also { readFully(it) }.toString(Charsets.UTF_8)

/**
 * Consumes the leading version int, so it must be the first read of every blob.
 */
private fun DataInputStream.checkVersion(expected: Int) {
    val version = readInt()
    if (version != expected)
        throw IOException("Unsupported version $version")
}

class CrosswordWriter(stream: OutputStream) : Closeable {
    private val out = DataOutputStream(stream)

    fun write(crossword: Crossword) {
        out.apply {
            writeInt(CROSSWORD_VERSION)
            writeInt(crossword.width)
            writeInt(crossword.height)
            writeInt(crossword.flags)
            writeText(crossword.title)
            writeText(crossword.author)
            writeText(crossword.copyright)
            writeText(crossword.description)
            writeText(crossword.summary)
            writeLong(crossword.date)
            // Cells are written row by row from cells(). The reader rebuilds exactly height ×
            // width entries, so the grid must have that shape or every later field misaligns. A
            // cell with null chars comes back as an empty string, because solution() maps null to
            // "".
            for (row in crossword.cells()) {
                for (cell in row) {
                    writeBoolean(cell != null)
                    if (cell != null) {
                        writeText(cell.solution())
                        writeInt(cell.attrs)
                    }
                }
            }
            // Across words are written before down words. The reader adds them all to the builder,
            // whose build() splits them by direction and sorts each list by number.
            val words = crossword.acrossWords + crossword.downWords
            writeInt(words.size)
            for (word in words) {
                writeInt(word.direction)
                writeInt(word.number)
                writeInt(word.row)
                writeInt(word.column)
                writeInt(word.length)
                writeText(word.hint)
                writeText(word.answer)
            }
            flush()
        }
    }

    override fun close() = out.close()
}

class CrosswordReader(stream: InputStream) : Closeable {
    private val input = DataInputStream(stream)

    fun read(): Crossword = buildCrossword {
        input.apply {
            checkVersion(CROSSWORD_VERSION)
            width = readInt()
            height = readInt()
            flags = readInt()
            title = readText()
            author = readText()
            copyright = readText()
            description = readText()
            summary = readText()
            date = readLong()
            // Array initializers run in index order, so cells are read row by row in the order
            // they were written.
            cells = Array(height) {
                Array(width) { if (readBoolean()) Crossword.Cell(readText(), readInt()) else null }
            }
            repeat(readInt()) {
                // Kotlin evaluates the arguments left to right, matching the written order:
                // direction, number, row, column, length, hint, answer.
                words += Crossword.Word(readInt(), readInt(), readInt(), readInt(), readInt(),
                        readText(), readText())
            }
        }
    }

    override fun close() = input.close()
}

class GameProgressWriter(stream: OutputStream) : Closeable {
    private val out = DataOutputStream(stream)

    fun write(progress: GameProgress) {
        out.apply {
            writeInt(PROGRESS_VERSION)
            writeInt(progress.width)
            writeInt(progress.height)
            for (r in 0 until progress.height) {
                for (c in 0 until progress.width) {
                    writeText(progress.entries[r][c])
                    writeInt(progress.cellFlags[r][c])
                }
            }
            writeLong(progress.elapsed)
            writeLong(progress.startTime)
            writeLong(progress.lastPlayed)
            writeBoolean(progress.solved)
            writeInt(progress.squaresSolved)
            writeInt(progress.squaresCheated)
            writeInt(progress.squaresWrong)
            writeInt(progress.squaresUnknown)
            // writeShort keeps only the low 16 bits of the int, which holds every Short value.
            writeShort(progress.cheatedCount.toInt())
            flush()
        }
    }

    override fun close() = out.close()
}

class GameProgressReader(stream: InputStream) : Closeable {
    private val input = DataInputStream(stream)

    fun read(): GameProgress = input.run {
        checkVersion(PROGRESS_VERSION)
        // Width is read before height because constructor arguments evaluate left to right. The
        // entry and flag arrays are sized from them before any cell is read.
        GameProgress(readInt(), readInt()).also { progress ->
            for (r in 0 until progress.height) {
                for (c in 0 until progress.width) {
                    progress.entries[r][c] = readText()
                    progress.cellFlags[r][c] = readInt()
                }
            }
            progress.elapsed = readLong()
            progress.startTime = readLong()
            progress.lastPlayed = readLong()
            progress.solved = readBoolean()
            progress.squaresSolved = readInt()
            progress.squaresCheated = readInt()
            progress.squaresWrong = readInt()
            progress.squaresUnknown = readInt()
            progress.cheatedCount = readShort()
        }
    }

    override fun close() = input.close()
}
