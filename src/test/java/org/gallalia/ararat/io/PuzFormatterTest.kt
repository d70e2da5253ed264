/*
 * Checks that PuzFormatter reads bytes built by PuzMaker into a Crossword: word numbering and clue
 * assignment, notes, rebus and circle sections, the scrambled flag, and rejection of input that is
 * not a puzzle.
 */
package org.gallalia.ararat.io

import org.gallalia.ararat.core.Crossword
import org.gallalia.ararat.core.buildCrossword
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PuzFormatterTest {
    private val clues = listOf("Pet", "Fish", "Article", "Upon")

    private fun read(bytes: ByteArray): Crossword =
            buildCrossword { PuzFormatter().read(this, bytes.inputStream()) }

    @Test
    fun numbersWordsInCellOrderAndAssignsClues() {
        val cw = read(PuzMaker.puz(PuzMaker.grid, clues, notes = "Have fun"))

        // (0,0) starts CAT and COD, so it is 1; (0,1) starts only AN, so 2; (1,0) starts ON, so 3.
        // Clues go in that order, across before down: Pet, Fish, Article, Upon.
        assertEquals(listOf("1 Pet CAT 0,0", "3 Upon ON 1,0"),
                cw.acrossWords.map { "${it.number} ${it.hint} ${it.answer} ${it.row},${it.column}" })
        assertEquals(listOf("1 Fish COD 3", "2 Article AN 2"),
                cw.downWords.map { "${it.number} ${it.hint} ${it.answer} ${it.length}" })
        assertEquals("Have fun", cw.summary)
        // Seven letters: the nine cells minus the two '.' blocks.
        assertEquals(7, cw.squareCount)
        assertNull(cw.cells()[1][2])
        // The unchecked X at the corner starts no word
        assertNull(cw.getWord(0, 2, 2) ?: cw.getWord(1, 2, 2))
        assertEquals(2, cw.getWord(1, 1, 1)!!.number)
        assertEquals(0, cw.flags and Crossword.FLAG_NO_SOLUTION)
    }

    @Test
    fun readsRebusAndCircles() {
        // The GRBS mark on cell 0 with the RTBL entry " 0:CH;" gives (0,0) the rebus CH; the GEXT
        // byte at index 4 is row 1, column 1 of the 3-wide grid.
        val grbs = ByteArray(9).also { it[0] = 1 }
        val gext = ByteArray(9).also { it[4] = 0x80.toByte() }
        val cw = read(PuzMaker.puz(PuzMaker.grid, clues, sections = mapOf(
                "GRBS" to grbs, "RTBL" to " 0:CH;".toByteArray(), "GEXT" to gext)))

        assertEquals("CH", cw.cells()[0][0]!!.solution())
        // Word 1 across reads CHAT but still covers three cells.
        assertEquals("CHAT", cw.wordAt(0, 1)!!.answer)
        assertEquals(3, cw.wordAt(0, 1)!!.length)
        assertTrue(cw.cells()[1][1]!!.isCircled())
        assertFalse(cw.cells()[0][0]!!.isCircled())
    }

    @Test
    fun scrambledSolutionsSetFlagAndHideAnswers() {
        val cw = read(PuzMaker.puz(PuzMaker.grid, clues, scrambled = true))

        assertEquals(Crossword.FLAG_NO_SOLUTION, cw.flags and Crossword.FLAG_NO_SOLUTION)
        assertNull(cw.wordAt(0, 1)!!.answer)
    }

    @Test(expected = FormatException::class)
    fun rejectsAFileThatIsNotAPuz() {
        // The text is longer than the 52-byte header, so it is rejected for its content, not for
        // lack of bytes.
        read("<html>not a puzzle, but long enough to hold a header of 52 bytes</html>".toByteArray())
    }
}
