/*
 * Parses a whole .puz file held in memory. It validates the fixed header, takes the solution grid,
 * reads the NUL-terminated strings and the optional named sections, then derives cells, numbering
 * and words from the grid and writes everything into the given builder. A single position
 * variable, shared by the local string reader and the section loop, advances through the bytes in
 * file order, so the reads must stay in this sequence. Malformed input raises FormatException, and
 * the builder is touched only after parsing has succeeded.
 */
package org.gallalia.ararat.io

import org.gallalia.ararat.core.Crossword
import java.io.InputStream
import java.nio.charset.Charset

/**
 * Reads Across Lite .puz files: the header, the solution grid, the strings (title, author,
 * copyright, the clues in cell order, notes) and the GRBS/RTBL (rebus) and GEXT (circles)
 * sections. A scrambled solution sets [Crossword.FLAG_NO_SOLUTION].
 */
class PuzFormatter : CrosswordFormatter {
    /**
     * Used for the strings and the rebus table. The header, the solution grid and the section
     * names are always read as ISO-8859-1.
     */
    private var encoding: Charset = Charsets.ISO_8859_1

    override fun setEncoding(encoding: String) {
        // Charset.forName throws for an unknown or unsupported name, and the previous encoding
        // then stays in place.
        this.encoding = Charset.forName(encoding)
    }

    override fun read(builder: Crossword.CrosswordBuilder, stream: InputStream) {
        // Reads the stream to its end; the stream is not closed here.
        val data = stream.readBytes()
        // The magic string, NUL included, starts at offset 2, and the header is 0x34 (52) bytes.
        if (data.size < HEADER_SIZE || String(data, 2, MAGIC.length, Charsets.ISO_8859_1) != MAGIC)
            throw FormatException("Not an Across Lite file")

        // Width and height are single unsigned bytes (0–255). The clue count and the scrambled
        // marker are little-endian 16-bit words.
        val width = data[0x2c].toInt() and 0xff
        val height = data[0x2d].toInt() and 0xff
        val clueCount = le16(data, 0x2e)
        val scrambled = le16(data, 0x32) != 0
        val area = width * height
        var pos = HEADER_SIZE
        // The solution grid and the fill grid take area bytes each, so a 15×15 puzzle needs 52 + 2
        // × 225 = 502 bytes before the strings.
        if (area == 0 || data.size < pos + area * 2)
            throw FormatException("Truncated grid")

        val solution = String(data, pos, area, Charsets.ISO_8859_1)
        pos += area * 2 // The fill grid that follows holds the player's progress

        // Decodes up to the next NUL and moves pos past it. A string with no terminator before the
        // end fails the parse.
        fun nextString(): String {
            val end = (pos until data.size).firstOrNull { data[it].toInt() == 0 }
                    ?: throw FormatException("Unterminated string")
            return String(data, pos, end - pos, encoding).also { pos = end + 1 }
        }

        val title = nextString()
        val author = nextString()
        val copyright = nextString()
        val clues = List(clueCount) { nextString() }
        // Notes are optional: a file that ends right after the clues gives an empty string.
        val notes = if (pos < data.size) nextString() else ""

        // Extra sections: 4-byte name, little-endian length, checksum, data and a NUL
        val sections = mutableMapOf<String, ByteArray>()
        // Each section has an 8-byte header (name, length, checksum), and the checksum is not
        // checked. A section whose data runs past the end stops the loop without an error, and a
        // repeated name keeps the later data.
        while (pos + 8 <= data.size) {
            val name = String(data, pos, 4, Charsets.ISO_8859_1)
            val length = le16(data, pos + 4)
            if (pos + 8 + length > data.size)
                break
            sections[name] = data.copyOfRange(pos + 8, pos + 8 + length)
            // The extra 1 skips the NUL after the section data.
            pos += 8 + length + 1
        }

        // RTBL entries are separated by ';' and split at ':'. The key is trimmed and parsed as an
        // int, the value is kept as is, and malformed entries are dropped.
        val rebusTable = sections["RTBL"]?.let { String(it, encoding) }
                ?.split(';')
                ?.mapNotNull { entry ->
                    entry.split(':').takeIf { it.size == 2 }
                            ?.let { (key, value) -> key.trim().toIntOrNull()?.let { it to value } }
                }?.toMap() ?: emptyMap()
        val rebus = sections["GRBS"]
        val extras = sections["GEXT"]

        val cells = Array(height) { r ->
            Array(width) { c ->
                val i = r * width + c
                if (solution[i] == '.') null
                else {
                    // A nonzero GRBS byte n selects the rebus table entry with key n − 1, so byte
                    // 1 maps to key 0. A zero byte or a missing key falls back to the one-letter
                    // solution.
                    val chars = rebus?.let { it[i].toInt() and 0xff }
                            ?.takeIf { it != 0 }
                            ?.let { rebusTable[it - 1] }
                            ?: solution[i].toString()
                    // Bit 0x80 of the GEXT byte marks a circled square.
                    val circled = extras != null && (extras[i].toInt() and 0x80) != 0
                    Crossword.Cell(chars, if (circled) Crossword.Cell.ATTR_CIRCLED else 0)
                }
            }
        }

        // Cells outside the grid count as blocks, so the grid edges start and end words without
        // extra bounds checks.
        fun isBlock(r: Int, c: Int) = r !in 0 until height || c !in 0 until width || cells[r][c] == null

        // Cells are numbered in reading order; a numbered cell's across clue comes before its
        // down clue.
        val words = mutableListOf<Crossword.Word>()
        var number = 0
        var clue = 0
        // For the rows CAT, .A., DOG this gives 1 across CAT, 2 down AAO and 3 across DOG, using
        // three clues in that order.
        for (r in 0 until height) {
            for (c in 0 until width) {
                if (isBlock(r, c))
                    continue
                // A word starts where the previous cell is a block and the next one is open, so a
                // run of a single letter gets no number.
                val across = isBlock(r, c - 1) && !isBlock(r, c + 1)
                val down = isBlock(r - 1, c) && !isBlock(r + 1, c)
                if (!across && !down)
                    continue
                // One number per starting cell, even when it starts both an across and a down
                // word.
                number++
                for ((direction, starts) in listOf(0 to across, 1 to down)) {
                    if (!starts)
                        continue
                    // Clues are used in order. Running out fails the parse, while leftover clues
                    // are ignored.
                    if (clue >= clues.size)
                        throw FormatException("Too few clues")
                    val (dr, dc) = if (direction == 0) 0 to 1 else 1 to 0
                    var length = 0
                    // Walks to the next block or the edge; isBlock keeps the indices in range.
                    while (!isBlock(r + dr * length, c + dc * length))
                        length++
                    val answer = (0 until length).joinToString("") {
                        cells[r + dr * it][c + dc * it]!!.solution()
                    }
                    // The answer joins each cell's solution, so rebus cells make it longer than
                    // length. Scrambled files keep no answers.
                    words += Crossword.Word(direction, number, r, c, length, clues[clue++],
                            if (scrambled) null else answer)
                }
            }
        }

        builder.apply {
            this.width = width
            this.height = height
            // Only the no-solution bit is set; any flags already in the builder are replaced.
            this.flags = if (scrambled) Crossword.FLAG_NO_SOLUTION else 0
            // Empty strings become null. Description and date stay as the builder had them, and
            // the notes go into summary.
            this.title = title.takeIf { it.isNotEmpty() }
            this.author = author.takeIf { it.isNotEmpty() }
            this.copyright = copyright.takeIf { it.isNotEmpty() }
            this.summary = notes.takeIf { it.isNotEmpty() }
            this.cells = cells
            // Clearing first keeps words from an earlier read into the same builder out of the
            // result.
            this.words.clear()
            this.words += words
        }
    }

    companion object {
        private const val MAGIC = "ACROSS&DOWN\u0000"
        private const val HEADER_SIZE = 0x34

        private fun le16(data: ByteArray, offset: Int) =
                (data[offset].toInt() and 0xff) or ((data[offset + 1].toInt() and 0xff) shl 8)
    }
}
