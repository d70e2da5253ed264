/*
 * Stores a tiny puzzle, opens CrosswordActivity with its id and the puzzle as extras, and plays it
 * through the on-screen keyboard, the input connection, long-press cell menus and options menu
 * items. Each helper idles the main looper after acting, so input is handled before assertions
 * read grid.grid(), whose rows are joined by / with . for an empty cell and # for a block.
 * pauseAndStored pauses the activity and reads the state back from CrosswordStorage, which shows
 * that pausing saves progress. Before each test the keyboard preference is set to 1 and the
 * snackbar queue is emptied.
 */
package org.gallalia.crosswords.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.inputmethodservice.KeyboardView
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.PopupMenu
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import org.gallalia.ararat.core.Crossword
import org.gallalia.ararat.core.GameProgress
import org.gallalia.ararat.view.CrosswordView
import org.gallalia.ararat.view.grid
import org.gallalia.ararat.view.tinyCrossword
import org.gallalia.crosswords.CrosswordStorage
import org.gallalia.crosswords.R
import org.gallalia.crosswords.clearSnackbarQueue
import org.gallalia.crosswords.widget.CrosswordHintAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import ui.dialog.resolveIntAttribute

/** Playing a stored crossword through CrosswordActivity, opened as the collection opens it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CrosswordActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cw: Crossword = tinyCrossword()
    /**
     * Each test instance stores the puzzle anew in folder 1 and opens that id.
     */
    private val id = CrosswordStorage.addCrossword(1, 15, cw)
    private lateinit var c: ActivityController<CrosswordActivity>
    /**
     * Looked up on every access, so it follows the new activity after open() runs a second time.
     */
    private val grid get() = c.get().findViewById<CrosswordView>(R.id.puzzle)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open() {
        // Passes both the stored id and the puzzle itself; setup takes the activity through
        // create, start and resume.
        c = Robolectric.buildActivity(CrosswordActivity::class.java, Intent(app, CrosswordActivity::class.java)
                .putExtra("crosswordId", id).putExtra("crossword", cw)).setup()
        idle()
    }

    /** Keys of the on-screen keyboard, through the listener the activity gave it. */
    private fun key(vararg codes: Int) {
        val kb = c.get().findViewById<KeyboardView>(R.id.keyboard)
        // The listener has no public getter, so it is fetched by reflection; each code is sent as
        // one key press whose only code is itself.
        val listener = KeyboardView::class.java.getDeclaredMethod("getOnKeyboardActionListener")
                .apply { isAccessible = true }.invoke(kb) as KeyboardView.OnKeyboardActionListener
        codes.forEach { listener.onKey(it, intArrayOf(it)) }
        idle()
    }

    /**
     * Maps letters to KEYCODE_A onward, so text must be upper-case: 'C' gives KEYCODE_A + 2.
     */
    private fun type(text: String) = key(*text.map { KeyEvent.KEYCODE_A + (it - 'A') }.toIntArray())

    /**
     * Selects an options item by id without opening the menu.
     */
    private fun menu(itemId: Int) {
        c.get().onOptionsItemSelected(RoboMenuItem(itemId))
        idle()
    }

    /**
     * Presses the positive button of the newest dialog, for the actions that ask for confirmation
     * first.
     */
    private fun confirm() {
        ShadowDialog.getLatestDialog().findViewById<Button>(android.R.id.button1).performClick()
        idle()
    }

    /** Long-presses a cell: the cell menu opens. */
    private fun longPress(direction: Int, number: Int, cell: Int): PopupMenu {
        // Touches the centre of the given cell of the word, then advances the looper past the
        // long-press timeout plus 100 ms before lifting, so the cell menu opens; the newest popup
        // menu is returned.
        val rect = grid.getCellRect(cw.wordAt(direction, number)!!, cell)!!
        val t = SystemClock.uptimeMillis()
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rect.exactCenterX(), rect.exactCenterY(), 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, rect.exactCenterX(), rect.exactCenterY(), 0))
        return ShadowPopupMenu.getLatestPopupMenu()
    }

    private fun cellMenu(direction: Int, number: Int, cell: Int, itemId: Int) {
        longPress(direction, number, cell).menu.performIdentifierAction(itemId, 0)
        idle()
    }

    /**
     * Pausing alone writes the state; no stop or destroy is needed before reading it.
     */
    private fun pauseAndStored(): GameProgress {
        c.pause()
        return CrosswordStorage.getState(id)!!
    }

    /**
     * Null when the view is absent, for example when no snackbar is shown.
     */
    private fun snackbarText(viewId: Int) = c.get().findViewById<TextView>(viewId)?.text?.toString()

    @Before
    fun onScreenKeyboard() {
        // commit rather than apply, so the value is written before open() starts the activity.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("keyboard", 1).commit()
        clearSnackbarQueue()
    }

    @Test
    fun typeLettersAndMoveThroughWords() {
        open()
        // C and A fill the first two cells of 1-Across, leaving the cursor on its third.
        type("CA")
        // The crossing hint follows the cell: the T of 1-Across lies in 2-Down
        assertEquals(1, (c.get().findViewById<RecyclerView>(R.id.down_hints).adapter as CrosswordHintAdapter).selectedPosition)
        key(KeyEvent.KEYCODE_ENTER)                 // next word: 3-Across
        assertEquals(cw.wordAt(0, 3), grid.selectedWord)
        type("B")
        key(KeyEvent.KEYCODE_ENTER)                 // 1-Down, at its first empty cell
        assertEquals(cw.wordAt(1, 1), grid.selectedWord)
        assertEquals(1, grid.selectedCell)
        key(KeyEvent.KEYCODE_DEL)                   // empty cell: back one, clears the C
        // The C is gone and the A stays, while the B sits at the start of 3-Across.
        assertEquals(".A./.#./B..", grid.grid())
        val stored = pauseAndStored()
        // entryAt takes row and column: (0, 0) was cleared and (2, 0) holds the B.
        assertEquals(listOf(null, "A", "B"), listOf(stored.entryAt(0, 0), stored.entryAt(0, 1), stored.entryAt(2, 0)))
    }

    @Test
    fun systemKeyboardTypesThroughTheInputConnection() {
        // Preference 0 sends input through the view's input connection instead of the on-screen
        // keyboard.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("keyboard", 0).commit()
        open()
        val ic = grid.onCreateInputConnection(EditorInfo())!!
        // Each call is its own message from the input method
        listOf({ ic.commitText("C", 1) }, { ic.commitText("A", 1) },
                { ic.commitText("", 1) },            // delete: back one, clears the A
                { ic.performEditorAction(EditorInfo.IME_ACTION_NEXT) }).forEach { it(); idle() }
        // C stays and the cleared A leaves an empty cell; IME_ACTION_NEXT then moves to 3-Across
        // as Enter does.
        assertEquals("C../.#./...", grid.grid())
        assertEquals(cw.wordAt(0, 3), grid.selectedWord)
    }

    @Test
    fun revealCellWordAndPuzzle() {
        open()
        // Revealing cell 1 of 3-Across fills only its E; completing 1-Across then fills CAT.
        cellMenu(0, 3, 1, R.id.menu_complete_cell)
        assertEquals(".../.#./.E.", grid.grid())
        cellMenu(0, 1, 0, R.id.menu_complete_word)
        assertEquals("CAT/.#./.E.", grid.grid())
        // Revealing the whole puzzle waits for the confirmation below.
        menu(R.id.menu_complete_puzzle)
        confirm()
        assertEquals("CAT/A#O/BEE", grid.grid())
        val stored = pauseAndStored()
        assertTrue(stored.solved)
        // Three, one for each reveal action, though more than three cells were revealed.
        assertEquals(3, stored.cheatedCount.toInt())
        // Row 2, column 1 is the E revealed by the cell action.
        assertEquals(GameProgress.FLAG_CHEATED, stored.cellFlags[2][1])
    }

    @Test
    fun markAndUnmarkACell() {
        open()
        val word = cw.wordAt(1, 2)!!
        cellMenu(1, 2, 1, R.id.menu_mark_cell)
        assertTrue(grid.isCellMarked(word, 1))
        // While the cell is marked, its menu hides Mark and offers Unmark.
        val menu = longPress(1, 2, 1).menu
        assertFalse(menu.findItem(R.id.menu_mark_cell).isVisible)
        menu.performIdentifierAction(R.id.menu_unmark_cell, 0)
        assertFalse(grid.isCellMarked(word, 1))
        cellMenu(1, 2, 1, R.id.menu_mark_cell)
        // Cell 1 of 2-Down lies at row 1, column 2.
        assertEquals(GameProgress.FLAG_MARKED, pauseAndStored().cellFlags[1][2])
    }

    @Test
    fun enterARebus() {
        open()
        // F1 opens the rebus dialog, found by its fragment tag.
        key(KeyEvent.KEYCODE_F1)
        val dialog = (c.get().supportFragmentManager.findFragmentByTag("rebusDialog") as DialogFragment).dialog!!
        dialog.findViewById<EditText>(R.id.rebus).setText("ch")
        dialog.findViewById<Button>(android.R.id.button1).performClick()
        idle()
        // Lower-case input is stored upper-case.
        assertEquals("CH", grid.getCellEntry(cw.wordAt(0, 1)!!, 0))
        assertEquals("CH", pauseAndStored().entryAt(0, 0))
    }

    @Test
    fun errorTrackingMarksWrongLetters() {
        open()
        type("X")
        // Draws the grid and samples a pixel a fifth of the cell in from the left and up from the
        // bottom of the first cell of 1-Across: for a 100-pixel cell, 20 in from each edge. Strong
        // red with little green counts as marked wrong.
        fun red(): Boolean {
            val bmp = Bitmap.createBitmap(grid.width, grid.height, Bitmap.Config.ARGB_8888)
            grid.draw(Canvas(bmp))
            val r = grid.getCellRect(cw.wordAt(0, 1)!!, 0)!!
            val px = bmp.getPixel(r.left + r.width() / 5, r.bottom - r.height() / 5)
            return Color.red(px) > 180 && Color.green(px) < 80
        }
        // X is wrong for that cell, but nothing shows until error tracking is turned on.
        assertFalse(red())
        menu(R.id.menu_error_tracking)
        assertTrue(red())
        assertEquals(GameProgress.FLAG_WRONG, pauseAndStored().cellFlags[0][0])
    }

    @Test
    fun resetClearsTheGame() {
        open()
        type("CAT")
        menu(R.id.menu_reset_puzzle)
        confirm()
        // Every entry is cleared on screen and in the stored state.
        assertEquals(".../.#./...", grid.grid())
        assertEquals(null, pauseAndStored().entryAt(0, 0))
    }

    @Test
    fun timerCountsPlayTime() {
        open()
        // Advances the looper clock by 65 s; the label shows minutes and seconds, and the stored
        // elapsed may run up to a second over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65))
        assertEquals("01:05", c.get().findViewById<TextView>(R.id.cw_time).text.toString())
        assertTrue(pauseAndStored().elapsed in 65_000L..66_000L)
    }

    @Test
    fun solvedGridTurnsSolvedAndIsStored() {
        open()
        type("CAT")
        key(KeyEvent.KEYCODE_ENTER)
        type("BEE")
        key(KeyEvent.KEYCODE_ENTER)
        type("A")
        key(KeyEvent.KEYCODE_ENTER)
        type("O")
        // puzzle_solved_f is formatted with an empty argument, so only its fixed prefix is
        // compared.
        assertTrue(grid.isSolved())
        assertTrue(snackbarText(com.google.android.material.R.id.snackbar_text)!!.startsWith(app.getString(R.string.puzzle_solved_f, "")))
        assertEquals(app.getString(R.string.share), snackbarText(com.google.android.material.R.id.snackbar_action))
        // The status bar takes the solved colour once the looper has run two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(c.get().resolveIntAttribute(R.attr.colorPrimarySolvedDark), c.get().window.statusBarColor)
        val stored = pauseAndStored()
        assertTrue(stored.solved)
        assertEquals(0, stored.cheatedCount.toInt())
        // The solved game also sets the row's status column to 2.
        CrosswordStorage.database.rawQuery("SELECT status FROM Crosswords WHERE _id=?", arrayOf(id.toString())).use {
            it.moveToFirst()
            assertEquals(2, it.getInt(0))
        }
    }

    @Test
    fun progressIsRestoredWhenOpenedAgain() {
        open()
        type("CA")
        // Full teardown keeps the state, and a second open of the same id restores CA.
        c.pause().stop().destroy()
        open()
        assertEquals("CA./.#./...", grid.grid())
    }

    @Test
    fun shareSendsTextAndPreview() {
        open()
        menu(R.id.menu_share)
        // menu_share starts a chooser that wraps the share intent.
        val chooser = shadowOf(app).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Tiny"))
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("org.gallalia.crosswords.sharingprovider", uri.authority)
        // The stream URI's last segment names a file in cache/share; bytes 1 to 3 of a PNG file
        // read PNG.
        val png = File(File(app.cacheDir, "share"), uri.lastPathSegment!!).readBytes()
        assertEquals("PNG", String(png, 1, 3))
    }
}
