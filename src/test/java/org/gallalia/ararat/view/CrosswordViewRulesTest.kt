/*
 * Tests CrosswordView's rules on a three-by-three puzzle: how reveals count as cheating, which
 * cell markers each display mode draws, how the cursor skip options move the selection, and when
 * the solved and unsolved callbacks fire. Every test drives the one view built in the field
 * initialisers, so each starts from an empty grid of a fresh crossword. tinyCrossword, grid and
 * typeKeys are top-level and internal, so the module's other tests can see them. Results are read
 * back through grid(), selection() and the view's state, never through the layout.
 */
package org.gallalia.ararat.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.KeyEvent
import org.gallalia.ararat.core.Crossword
import org.gallalia.ararat.core.Crossword.Cell
import org.gallalia.ararat.core.Crossword.Word
import org.gallalia.ararat.core.buildCrossword
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * CAT     1-Across CAT, 3-Across BEE
 * A#O     1-Down CAB, 2-Down TOE
 * BEE     (0,1) is circled
 */
internal fun tinyCrossword(flags: Int = 0): Crossword = buildCrossword {
    width = 3
    height = 3
    // A flags value of 1 gives a puzzle whose answers the view treats as unavailable: the tests
    // built with it find nothing revealed and nothing ever solved.
    this.flags = flags
    title = "Tiny"
    author = "Tester"
    cells = arrayOf(arrayOf(Cell("C"), Cell("A", Cell.ATTR_CIRCLED), Cell("T")),
            arrayOf(Cell("A"), null, Cell("O")),
            arrayOf(Cell("B"), Cell("E"), Cell("E")))
    // The Word arguments line up with the grid as direction (0 across, 1 down), number, start row,
    // start column, length, clue and answer; TOE, for example, is down word 2 starting at row 0,
    // column 2.
    words += listOf(Word(0, 1, 0, 0, 3, "Pet", "CAT"), Word(0, 3, 2, 0, 3, "Insect", "BEE"),
            Word(1, 1, 0, 0, 3, "Taxi", "CAB"), Word(1, 2, 0, 2, 3, "Digit", "TOE"))
}

/** The grid's entries as rows joined by '/', '.' for an empty cell and '#' for a block. */
internal fun CrosswordView.grid(): String = state!!.entries.mapIndexed { r, row ->
    row.mapIndexed { c, e -> if (crossword!!.cells()[r][c] == null) "#" else e ?: "." }.joinToString("")
}.joinToString("/")

/**
 * Turns each upper-case letter into a key code by its offset from KEYCODE_A, so 'C' becomes
 * KEYCODE_A + 2, and hands the view an ACTION_UP event through its own onKey; only the letters A
 * to Z map onto letter keys this way.
 */
internal fun CrosswordView.typeKeys(text: String) = text.forEach {
    val code = KeyEvent.KEYCODE_A + (it - 'A')
    onKey(this, code, KeyEvent(KeyEvent.ACTION_UP, code))
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CrosswordViewRulesTest {
    private val cw = tinyCrossword()
    /**
     * The view is laid out as a 300-pixel square, and the pixel probes in
     * markerBitsChooseTheMarkersDrawn read each of the three cells as a 100-pixel span.
     */
    private val view = CrosswordView(RuntimeEnvironment.getApplication()).apply {
        crossword = cw
        layout(0, 0, 300, 300)
    }
    private val cat = cw.wordAt(0, 1)!!
    private val bee = cw.wordAt(0, 3)!!
    private val cab = cw.wordAt(1, 1)!!

    /**
     * Encodes the selection as the word number, then 'A' or 'D' picked by direction 0 or 1, then
     * the cell index within the word; "1D1" is the second cell of 1-Down.
     */
    private fun selection() = "${view.selectedWord!!.number}${"AD"[view.selectedWord!!.direction]}${view.selectedCell}"

    @Test
    fun cheatCounting() {
        // CAT's first cell is typed correctly, so revealing it next changes nothing and is not
        // counted.
        view.setCellEntry(cat, 0, "C", false)
        view.revealCell(cat, 0)   // already right: no cheat
        assertEquals(0, view.state!!.cheatedCount.toInt())
        // cheatedCount rises by one for each reveal that uncovers something, while squaresCheated
        // counts cells: CAT's A makes 1, CAB uncovers A and B but adds only one more for 2, and
        // revealPuzzle uncovers T, O, E and E, giving 3 reveals over 1 + 2 + 4 = 7 cells.
        view.revealCell(cat, 1)
        view.revealWord(cab)      // C right, A and B revealed: one more
        assertEquals(2, view.state!!.cheatedCount.toInt())
        view.revealPuzzle()
        view.revealPuzzle()         // nothing left to reveal
        val state = view.state!!
        assertEquals(3, state.cheatedCount.toInt())
        assertEquals(7, state.squaresCheated)
        // Bit 2 of cellFlags marks a cheated cell; (0,0) was typed rather than revealed, so the
        // bit stays clear.
        assertEquals(0, state.cellFlags[0][0] and 2)
        assertEquals("CAT/A#O/BEE", view.grid())

        // Without solutions nothing is revealed
        val locked = CrosswordView(RuntimeEnvironment.getApplication()).apply { crossword = tinyCrossword(1) }
        locked.revealPuzzle()
        assertEquals(".../.#./...", locked.grid())
        assertEquals(0, locked.state!!.cheatedCount.toInt())
    }

    @Test
    fun markerBitsChooseTheMarkersDrawn() {
        // Each marker sets its own bit in cellFlags, as checked at the end: 1 marked, 2 cheated, 4
        // wrong.
        view.setCellMarked(cat, 0, true)          // marked: top right corner of (0,0)
        view.revealCell(bee, 0)                // cheated: bottom right corner of (2,0)
        view.setCellEntry(cat, 2, "X", false)    // wrong: diagonal of (0,2)
        view.selectedWord = cab
        fun colours(mode: Int): List<Boolean> {
            // The display mode is a mask of those same bits: 0 draws no marker, 1, 2 and 4 each
            // draw one kind, and 7 draws all three.
            view.setMarkerDisplayMode(mode)
            val bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            // marker corners/line are saturated colours; the cells are white or pale
            return listOf(bmp.getPixel(92, 8), bmp.getPixel(92, 292), bmp.getPixel(220, 80)).map {
                Color.green(it) < 150 && maxOf(Color.red(it), Color.blue(it)) > 180
            }
        }
        assertEquals(listOf(false, false, false), colours(0))
        assertEquals(listOf(true, false, false), colours(1))
        assertEquals(listOf(false, true, false), colours(2))
        assertEquals(listOf(false, false, true), colours(4))
        assertEquals(listOf(true, true, true), colours(7))
        assertEquals(listOf(1, 2, 4), listOf(view.state!!.cellFlags[0][0], view.state!!.cellFlags[2][0], view.state!!.cellFlags[0][2]))
    }

    @Test
    fun skipOptions() {
        // Navigation: the first empty cell, or the first cell
        view.setCellEntry(cab, 0, "C", false)
        view.selectedWord = cab
        assertEquals("1D1", selection())
        view.setSelectFirstUnoccupiedOnNav(false)
        view.selectedWord = cab
        assertEquals("1D0", selection())

        // Typing: the cursor moves to the next cell, or past filled cells when skipping
        view.setCellEntry(cat, 1, "A", false)
        view.selectedWord = cat
        // CAT now holds C and A; plain typing steps on to the next cell, but with skipping on the
        // cursor passes the filled A and stops on the empty T.
        view.typeKeys("C")
        assertEquals("1A1", selection())
        view.setSkipOccupiedOnType(true)
        view.selectedWord = cat
        view.typeKeys("C")
        assertEquals("1A2", selection())

        // Next word: completed words are passed over when skipping
        view.revealWord(bee)
        view.selectedWord = cat
        // The word order here is 1A, 3A, 1D, 2D: next after CAT is BEE, unless BEE is complete and
        // skipping is on, when it is CAB; the cursor stays on cell 0 because first-unoccupied
        // navigation was turned off above.
        view.selectNextWord()
        assertEquals("3A0", selection())
        view.setSkipCompletedWords(true)
        view.selectedWord = cat
        view.selectNextWord()
        assertEquals("1D0", selection())
        view.selectPreviousWord()
        assertEquals("1A0", selection())   // CAT is not complete: no T yet
    }

    @Test
    fun solvedDetectionAndItsUndoing() {
        val events = StringBuilder()
        // The listener logs 'b' for each solved callback and 'a' for each unsolved one, so the
        // final "baba" records solve, clear, solve again and reset, in that order.
        view.setOnStateChangeListener(object : CrosswordView.OnStateChangeListener {
            override fun onUnsolved(view: CrosswordView) { events.append('a') }
            override fun onSolved(view: CrosswordView) { events.append('b') }
            override fun onStateChanged(view: CrosswordView) {}
        })
        view.revealWord(cat)
        view.revealWord(bee)
        view.setCellEntry(cab, 1, "X", false)
        // TOE's middle is entered as a lower-case 'o', yet the grid counts as solved once CAB is
        // right, so letters match regardless of case; revealed cells count towards solving as
        // well.
        view.setCellEntry(cw.wordAt(1, 2)!!, 1, "o", false)
        assertFalse(view.isSolved())           // a wrong letter left
        assertEquals("", events.toString())
        view.setCellEntry(cab, 1, "A", false)
        assertTrue(view.isSolved())
        assertTrue(view.state!!.solved)
        view.setCellEntry(cab, 1, "", false)      // cleared: no longer solved
        assertFalse(view.isSolved())
        view.setCellEntry(cab, 1, "A", false)
        // Resetting the solved grid empties every entry and fires the second unsolved callback.
        view.resetPuzzle()
        assertEquals("baba", events.toString())
        assertEquals(".../.#./...", view.grid())

        // A puzzle without solutions is never solved
        val locked = CrosswordView(RuntimeEnvironment.getApplication()).apply { crossword = tinyCrossword(1) }
        // Words from cw address the same cells in the locked view, whose crossword has the same
        // layout; together with TOE's middle this fills all eight cells.
        listOf(cat, bee, cab).forEach { w -> (0 until 3).forEach { locked.setCellEntry(w, it, "Z", false) } }
        locked.setCellEntry(cw.wordAt(1, 2)!!, 1, "Z", false)
        assertFalse(locked.isSolved())
    }
}
