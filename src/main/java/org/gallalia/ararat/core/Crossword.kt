package org.gallalia.ararat.core

import android.os.Parcel
import android.os.Parcelable
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest

/**
 * An immutable crossword: the grid of cells (null is a block), the across and down words and the
 * puzzle's texts. Bit 1 of [flags] ([FLAG_NO_SOLUTION]) marks solutions that are scrambled and so
 * not available. Built with [CrosswordBuilder] or [buildCrossword].
 */
class Crossword internal constructor(
        val width: Int,
        val height: Int,
        val flags: Int,
        val title: String?,
        val author: String?,
        val copyright: String?,
        val description: String?,
        val summary: String?,
        val date: Long,
        private val cells: Array<Array<Cell?>>,
        val acrossWords: List<Word>,
        val downWords: List<Word>) : Parcelable {

    /** Number of cells that are not blocks. */
    val squareCount: Int = cells.sumBy { row -> row.count { it != null } }

    /** Hex SHA-1 of the grid and the clues; the same puzzle always gives the same hash. */
    val hash: String by lazy {
        // Covers the size, each cell's solution and attrs, and each word's direction, number and
        // hint. Title, author, date, answers and word positions are left out, so changing them
        // keeps the hash.
        val digest = MessageDigest.getInstance("SHA-1")
        digest.update("$width,$height\n".toByteArray())
        // A block hashes as "#|null", which keeps it apart from a cell with an empty solution.
        cells.forEach { row -> row.forEach { digest.update("${it?.solution() ?: "#"}|${it?.attrs}\n".toByteArray()) } }
        (acrossWords + downWords).forEach { digest.update("${it.direction},${it.number},${it.hint}\n".toByteArray()) }
        // Each of the 20 bytes becomes two lowercase hex digits, giving 40 characters.
        digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns the internal array itself, not a copy, so callers must treat the grid as read-only.
     */
    fun cells(): Array<Array<Cell?>> = cells

    /** The word of the given direction (0 across, 1 down) and number, or null. */
    fun wordAt(direction: Int, number: Int): Word? =
            wordsOf(direction).firstOrNull { it.number == number }

    /** The word of the given direction that runs through the cell at (row, column), or null. */
    fun getWord(direction: Int, row: Int, column: Int): Word? =
            wordsOf(direction).firstOrNull {
                // An across word covers columns column until column + length on its row. For
                // example, column 3 with length 4 covers columns 3 to 6. Down words work the same
                // way along rows.
                if (direction == 0) it.row == row && column >= it.column && column < it.column + it.length
                else it.column == column && row >= it.row && row < it.row + it.length
            }

    /**
     * Any direction other than 0 or 1 finds no words.
     */
    private fun wordsOf(direction: Int) = when (direction) {
        0 -> acrossWords
        1 -> downWords
        else -> emptyList()
    }

    override fun describeContents() = 0

    /**
     * Parcels as one byte array in the same blob layout as Codecs. CREATOR reads it back through
     * CrosswordReader.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val out = ByteArrayOutputStream()
        CrosswordWriter(out).use { it.write(this) }
        dest.writeByteArray(out.toByteArray())
    }

    /** A square of the grid; a rebus square's solution has more than one letter. */
    class Cell(private val chars: String?, val attrs: Int = 0) {
        /**
         * Codecs writes this value rather than chars, so a null becomes "" after a round trip.
         * isBlank treats both the same.
         */
        fun solution(): String = chars ?: ""
        fun isBlank(): Boolean = chars.isNullOrEmpty()
        fun isCircled(): Boolean = (attrs and ATTR_CIRCLED) != 0

        companion object {
            const val ATTR_CIRCLED = 1
        }
    }

    /** A word: direction 0 is across, 1 is down; (row, column) is its first cell. */
    data class Word(
            val direction: Int,
            val number: Int,
            val row: Int,
            val column: Int,
            val length: Int,
            val hint: String?,
            val answer: String?) : Parcelable {

        override fun describeContents() = 0

        /**
         * The field order must match the reads in CREATOR.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(direction)
            dest.writeInt(number)
            dest.writeInt(row)
            dest.writeInt(column)
            dest.writeInt(length)
            dest.writeString(hint)
            dest.writeString(answer)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Word> {
                override fun createFromParcel(source: Parcel) = Word(source.readInt(),
                        source.readInt(), source.readInt(), source.readInt(), source.readInt(),
                        source.readString(), source.readString())

                override fun newArray(size: Int) = arrayOfNulls<Word>(size)
            }
        }
    }

    /**
     * Mutable fields that build() reads. words may hold across and down words in any order.
     */
    class CrosswordBuilder() {
        @JvmField var width = 0
        @JvmField var height = 0
        @JvmField var flags = 0
        @JvmField var title: String? = null
        @JvmField var author: String? = null
        @JvmField var copyright: String? = null
        @JvmField var description: String? = null
        @JvmField var summary: String? = null
        @JvmField var date = 0L
        @JvmField var cells: Array<Array<Cell?>> = emptyArray()
        @JvmField val words = mutableListOf<Word>()

        /** Starts from a copy of an existing crossword. */
        constructor(existing: Crossword) : this() {
            width = existing.width
            height = existing.height
            flags = existing.flags
            title = existing.title
            author = existing.author
            copyright = existing.copyright
            description = existing.description
            summary = existing.summary
            date = existing.date
            // The cell array is shared with the existing crossword, not copied.
            cells = existing.cells
            words += existing.acrossWords + existing.downWords
        }

        fun setTitle(title: String?) = apply { this.title = title }
        fun setDate(date: Long) = apply { this.date = date }

        /**
         * Splits words by direction and sorts each list by number. Words of any other direction
         * are dropped.
         */
        fun build() = Crossword(width, height, flags, title, author, copyright, description,
                summary, date, cells,
                words.filter { it.direction == 0 }.sortedBy { it.number },
                words.filter { it.direction == 1 }.sortedBy { it.number })
    }

    companion object {
        /** Bit 1 of [flags]: the solutions are scrambled, so they are not available. */
        const val FLAG_NO_SOLUTION = 1

        @JvmField
        val CREATOR = object : Parcelable.Creator<Crossword> {
            // The whole crossword comes from the one byte array written by writeToParcel.
            override fun createFromParcel(source: Parcel): Crossword =
                    CrosswordReader(ByteArrayInputStream(source.createByteArray())).use { it.read() }

            override fun newArray(size: Int) = arrayOfNulls<Crossword>(size)
        }
    }
}

fun buildCrossword(block: Crossword.CrosswordBuilder.() -> Unit): Crossword =
        Crossword.CrosswordBuilder().apply(block).build()
