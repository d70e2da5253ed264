package org.gallalia.ararat.io

import java.io.ByteArrayOutputStream

/**
 * Writes small Across Lite files for the tests: [grid] holds the rows of the solution ('.' is a
 * block), [sections] the extra sections (GRBS, RTBL, GEXT) by name. Checksums are left at zero.
 */
object PuzMaker {
    fun puz(grid: List<String>, clues: List<String>, scrambled: Boolean = false,
            title: String = "Test", notes: String = "",
            sections: Map<String, ByteArray> = emptyMap()): ByteArray {
        val width = grid[0].length
        val height = grid.size
        // 0x34 is 52 bytes; fields not written below stay zero.
        val header = ByteArray(0x34)
        "ACROSS&DOWN\u0000".toByteArray(Charsets.ISO_8859_1).copyInto(header, 2)
        "1.3\u0000".toByteArray(Charsets.ISO_8859_1).copyInto(header, 0x18)
        // Width, height and clue count each take a single byte, so a count of 256 would be written
        // as 0.
        header[0x2c] = width.toByte()
        header[0x2d] = height.toByte()
        header[0x2e] = clues.size.toByte()
        header[0x30] = 1
        header[0x32] = if (scrambled) 4 else 0
        val out = ByteArrayOutputStream()
        out.write(header)
        // Rows are joined row by row, so cell (r,c) sits at r*width+c.
        val solution = grid.joinToString("")
        out.write(solution.toByteArray(Charsets.ISO_8859_1))
        // The player grid mirrors the solution: '-' for each open cell and '.' kept for each
        // block.
        out.write(solution.map { if (it == '.') '.' else '-' }.joinToString("").toByteArray())
        for (text in listOf(title, "Author", "(C) Nobody") + clues + notes) {
            out.write(text.toByteArray(Charsets.ISO_8859_1))
            out.write(0)
        }
        for ((name, data) in sections) {
            out.write(name.toByteArray())
            // The length is two little-endian bytes, e.g. 9 gives 09 00 and 300 gives 2C 01,
            // followed by two zero bytes.
            out.write(byteArrayOf(data.size.toByte(), (data.size shr 8).toByte(), 0, 0))
            out.write(data)
            // Each section's data ends with one NUL byte.
            out.write(0)
        }
        return out.toByteArray()
    }

    /** 3x3 with two blocks; clues in cell order: 1 across CAT, 1 down COD, 2 down AN, 3 across ON. */
    val grid = listOf("CAT", "ON.", "D.X")
}
