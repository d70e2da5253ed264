/*
 * Renders a crossword and turns touches and keys into edits of a single live GameProgress. The
 * selection is a word plus an index into it; taps, word navigation and typing all end in
 * setSelection, which redraws and reports the change. Every entry change goes through setEntries,
 * which recomputes the wrong flags of the touched cells, stamps lastPlayed, redraws, notifies the
 * state listener and lets updateSolved fire onSolved or onUnsolved only on a transition. Geometry
 * is recomputed whenever the crossword, the view size or maxBitmapSize changes. A restored
 * GameProgress must have the crossword's width and height, because cells are indexed by row and
 * column without checks.
 */
package org.gallalia.ararat.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.InputType
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import org.gallalia.ararat.core.Crossword
import org.gallalia.ararat.core.GameProgress
import org.gallalia.ararat.view.input.EditorInputConnection
import kotlin.math.min

/**
 * Shows a crossword grid and plays it: a tap selects a cell and its word, a long press asks the
 * [OnLongPressListener] for a menu, and letters come from [onKey] (the on-screen keyboard, input
 * mode 0) or from the system keyboard through [EditorInputConnection] (input mode 1). The game is
 * kept in a [GameProgress], read back through [state].
 */
class CrosswordView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        View(context, attrs), View.OnKeyListener {

    interface OnSelectionChangeListener {
        /**
         * position is the index of the selected cell within word, not a grid index; word is null
         * when no crossword is set.
         */
        fun onSelectionChanged(view: CrosswordView, word: Crossword.Word?, position: Int)
    }

    interface OnLongPressListener {
        /**
         * cell is the index of the pressed square within word.
         */
        fun onCellLongPressed(view: CrosswordView, word: Crossword.Word, cell: Int)
    }

    interface OnStateChangeListener {
        /** The grid is no longer solved. */
        fun onUnsolved(view: CrosswordView)
        /** The grid has just been solved. */
        fun onSolved(view: CrosswordView)
        /** An entry or a flag changed. */
        fun onStateChanged(view: CrosswordView)
    }

    /**
     * Replaces the game with an empty one and resets solved without calling onUnsolved. It then
     * rebuilds the clue-number map and selects the first across word, or the first down word, at
     * its first cell.
     */
    var crossword: Crossword? = null
        set(value) {
            field = value
            progress = value?.let { GameProgress(it) }
            solved = false
            numbers.clear()
            // Keys are row * width + column: a word starting at row 2, column 3 of a 15-wide grid
            // is stored under 33.
            value?.run { (acrossWords + downWords).forEach { numbers[it.row * width + it.column] = it.number } }
            computeGeometry()
            setSelection(value?.run { acrossWords.firstOrNull() ?: downWords.firstOrNull() }, 0)
        }

    /** Selecting a word puts the cursor on its first cell, or its first empty one when that option is on. */
    var selectedWord: Crossword.Word?
        get() = selection
        set(value) = setSelection(value, value?.let { navCell(it) } ?: 0)

    /**
     * Index within the selected word, not a grid position; only setSelection changes it.
     */
    var selectedCell = 0
        private set

    /** The largest side, in pixels, the grid is drawn at. */
    var maxBitmapSize = 2_048
        set(value) {
            field = value
            // Recomputing resizes the cells at once: with the default 2048, a 15-wide grid gets
            // cells of at most 2048 / 15 ≈ 136.5 pixels.
            computeGeometry()
        }

    /** A copy of the game with its square counts filled in, or null without a crossword. */
    val state: GameProgress?
        get() = progress?.let { GameProgress(it) }?.also { countSquares(it) }

    /**
     * The live game, edited in place by every entry and flag change. state and restoreState copy
     * across this boundary, so callers never share it.
     */
    private var progress: GameProgress? = null
    private var selection: Crossword.Word? = null
    private var solved = false
    /**
     * Clue number of each word's first cell, keyed by row * width + column and filled in by the
     * crossword setter.
     */
    private val numbers = mutableMapOf<Int, Int>()

    private var selectionListener: OnSelectionChangeListener? = null
    private var longPressListener: OnLongPressListener? = null
    private var stateListener: OnStateChangeListener? = null
    /**
     * Applied only to typed text in enterText, before upper-casing; setCellEntry and reveals
     * bypass it.
     */
    private var inputValidator: (String) -> Boolean = { true }

    /**
     * Defaults: typing moves one cell, navigation lands on the first empty cell, word navigation
     * visits every word, delete steps back before clearing, no markers are shown, and letters come
     * from onKey only.
     */
    private var skipOccupiedOnType = false
    private var selectFirstUnoccupiedOnNav = true
    private var skipCompletedWords = false
    private var undoMode = 1
    private var markerDisplayMode = 0
    private var inputMode = 0

    /**
     * 0 means there is nothing to draw or hit-test, and selectAt then rejects every touch.
     */
    private var cellSize = 0f
    private var gridLeft = 0f
    private var gridTop = 0f

    private val fillPaint = Paint().apply { style = Paint.Style.FILL }
    private val linePaint = Paint().apply { style = Paint.Style.STROKE; color = Color.BLACK }
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = CIRCLE_COLOR }
    private val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
    private val answerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textAlign = Paint.Align.CENTER }
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val cellRect = RectF()
    private val markerPath = Path()

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true makes the detector keep receiving the rest of each gesture.
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // With system-keyboard input, a tap also takes focus and asks for the keyboard before
            // the cell is selected.
            if (inputMode == 1) {
                requestFocus()
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .showSoftInput(this@CrosswordView, 0)
            }
            return selectAt(e.x, e.y)
        }

        override fun onLongPress(e: MotionEvent) {
            // toggle is false, so a long press on the selected cell keeps the direction. The
            // listener is called only when the press lands on an open cell.
            if (selectAt(e.x, e.y, false)) {
                selectedWord?.let { longPressListener?.onCellLongPressed(this@CrosswordView, it, selectedCell) }
            }
        }
    })

    private val inputListener = object : EditorInputConnection.Listener {
        // The keyboard's Next action moves to the next word, and its delete goes through the same
        // path as the Delete key.
        override fun onEditorAction(actionCode: Int) = selectNextWord()
        override fun onDelete() = deleteEntry()
        // Nothing is entered while the system keyboard composes: the text reaches onKey as key
        // events once it is committed.
        override fun onComposingText(text: CharSequence) {}
    }

    init {
        // The view must be focusable for key events to reach onKey.
        isFocusable = true
        isFocusableInTouchMode = true
        setOnKeyListener(this)
    }

    fun setOnSelectionChangeListener(listener: OnSelectionChangeListener?) {
        selectionListener = listener
    }

    fun setOnLongPressListener(listener: OnLongPressListener?) {
        longPressListener = listener
    }

    fun setOnStateChangeListener(listener: OnStateChangeListener?) {
        stateListener = listener
    }

    fun setInputValidator(validator: (String) -> Boolean) {
        inputValidator = validator
    }

    /** After a letter is typed, the cursor moves on to the next empty cell of the word. */
    fun setSkipOccupiedOnType(skip: Boolean) {
        skipOccupiedOnType = skip
    }

    fun setSelectFirstUnoccupiedOnNav(select: Boolean) {
        // Consulted whenever selectedWord is set, which covers selectWord and word navigation but
        // not taps.
        selectFirstUnoccupiedOnNav = select
    }

    /** Next and previous word pass over words that are filled in. */
    fun setSkipCompletedWords(skip: Boolean) {
        skipCompletedWords = skip
    }

    /**
     * 0: delete clears the selected cell and moves back one cell; 1: delete clears the selected
     * cell, or, when it is empty, moves back and clears that cell.
     */
    fun setUndoMode(mode: Int) {
        // A value other than 0 or 1 only clears the selected cell, without moving.
        undoMode = mode
    }

    /** Bits of the markers shown: [GameProgress.FLAG_MARKED], FLAG_CHEATED and FLAG_WRONG. */
    fun setMarkerDisplayMode(mode: Int) {
        // The mode is ANDed with each cell's flags in onDraw, so bits outside it stay hidden but
        // are kept.
        markerDisplayMode = mode
        invalidate()
    }

    fun setAnswerTypeface(typeface: Typeface?) {
        answerPaint.typeface = typeface
        invalidate()
    }

    fun setAnswerColor(color: Int) {
        answerPaint.color = color
        invalidate()
    }

    /** 0 takes letters from [onKey] only, 1 also from the system keyboard. */
    fun setInputMode(mode: Int) {
        if (inputMode != mode) {
            inputMode = mode
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).restartInput(this)
        }
    }

    /** Reveals one cell. */
    fun revealCell(word: Crossword.Word, cell: Int) = reveal(listOf(cellOf(word, cell)))

    /** Reveals a word. */
    fun revealWord(word: Crossword.Word) = reveal((0 until word.length).map { cellOf(word, it) })

    /** Reveals the whole puzzle. */
    fun revealPuzzle() {
        val cw = crossword ?: return
        // Passes all cells, blocks included; reveal drops the blocks and the cells that are
        // already right.
        reveal((0 until cw.height).flatMap { r -> (0 until cw.width).map { c -> Pair(r, c) } })
    }

    /** Marks or unmarks a cell. */
    fun setCellMarked(word: Crossword.Word, cell: Int, mark: Boolean) {
        val p = progress ?: return
        val (r, c) = cellOf(word, cell)
        // Only the marked bit changes; entries, lastPlayed and the solved state are left alone.
        p.cellFlags[r][c] = if (mark) p.cellFlags[r][c] or GameProgress.FLAG_MARKED
        else p.cellFlags[r][c] and GameProgress.FLAG_MARKED.inv()
        invalidate()
        stateListener?.onStateChanged(this)
    }

    /** Whether a cell is marked. */
    fun isCellMarked(word: Crossword.Word, cell: Int): Boolean {
        val (r, c) = cellOf(word, cell)
        // False when there is no game.
        return ((progress?.cellFlags?.get(r)?.get(c) ?: 0) and GameProgress.FLAG_MARKED) != 0
    }

    /** The entry of a cell, or null when it is empty. */
    fun getCellEntry(word: Crossword.Word, cell: Int): String? {
        val (r, c) = cellOf(word, cell)
        return progress?.entries?.get(r)?.get(c)
    }

    /** Enters a rebus (or clears the cell when [text] is empty); [advance] moves on as typing does. */
    fun setCellEntry(word: Crossword.Word, cell: Int, text: String, advance: Boolean) {
        // Entries are stored in upper case, an empty text clears the cell, and the input validator
        // is not consulted here.
        setEntries(listOf(cellOf(word, cell)), text.toUpperCase().takeIf { it.isNotEmpty() })
        if (advance) advanceFrom(word, cell)
    }

    /** Selects the word of a direction and number. */
    fun selectWord(direction: Int, number: Int) {
        // Does nothing when no word has that direction and number.
        crossword?.wordAt(direction, number)?.let { selectedWord = it }
    }

    /** Selects the next word: across words in order, then down words, round again. */
    fun selectNextWord() = moveWord(1)

    /** Selects the previous word. */
    fun selectPreviousWord() = moveWord(-1)

    /** Switches to the word crossing the selected cell. */
    fun switchDirection() {
        val word = selectedWord ?: return
        val (r, c) = cellOf(word, selectedCell)
        // The index in the crossing word is the selected cell's offset from its start: for a down
        // word starting at row 0, the cell at row 4 gets index 4.
        crossword?.getWord(1 - word.direction, r, c)?.let {
            setSelection(it, if (it.direction == 0) c - it.column else r - it.row)
        }
    }

    /** Restores a saved game. */
    fun restoreState(progress: GameProgress) {
        // Copied, so later edits don't reach the caller's object. solved is then recomputed from
        // the entries rather than taken from the saved flag, firing onSolved or onUnsolved if it
        // changes.
        this.progress = GameProgress(progress)
        invalidate()
        stateListener?.onStateChanged(this)
        updateSolved()
    }

    /** Whether the grid is solved. */
    fun isSolved() = solved

    /** Clears the game. */
    fun resetPuzzle() {
        // A fresh game also discards elapsed time, timestamps and the cheat count; it is null when
        // no crossword is set.
        progress = crossword?.let { GameProgress(it) }
        invalidate()
        stateListener?.onStateChanged(this)
        updateSolved()
    }

    /** The rectangle of a cell, in this view's coordinates. */
    fun getCellRect(word: Crossword.Word, cell: Int): Rect? {
        if (crossword == null) return null
        val (r, c) = cellOf(word, cell)
        val left = gridLeft + c * cellSize
        val top = gridTop + r * cellSize
        // The edges are truncated to whole pixels, and cell is not range-checked against the word.
        return Rect(left.toInt(), top.toInt(), (left + cellSize).toInt(), (top + cellSize).toInt())
    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
        // An ACTION_MULTIPLE event with KEYCODE_UNKNOWN carries a whole string. Each character is
        // entered in turn, so the cursor advances after each one.
        if (event.action == KeyEvent.ACTION_MULTIPLE && event.keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            event.characters?.forEach { enterText(it.toString()) }
            return true
        }
        // Letter keys map to upper-case A–Z and digit keys to 0–9 from the key code, and Delete
        // maps to null. Other keys use their Unicode character, and keys without one are left to
        // the system.
        val text = when (keyCode) {
            in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> ('A' + (keyCode - KeyEvent.KEYCODE_A)).toString()
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> ('0' + (keyCode - KeyEvent.KEYCODE_0)).toString()
            KeyEvent.KEYCODE_DEL -> null
            // Enter is left alone: an editor action reaches the view both as onEditorAction and as
            // Enter key events, and only the former moves on.
            KeyEvent.KEYCODE_ENTER -> return false
            else -> event.unicodeChar.takeIf { it != 0 }?.toChar()?.toString() ?: return false
        }
        // Both down and up events are consumed, but only the up event edits, so a held key enters
        // its letter once.
        if (event.action == KeyEvent.ACTION_UP) {
            if (text == null) deleteEntry() else enterText(text)
        }
        return true
    }

    /**
     * An input method connects only in mode 1.
     */
    override fun onCheckIsTextEditor() = inputMode == 1

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        if (inputMode != 1) return null
        // Asks for capital letters. The Next action reaches selectNextWord through inputListener,
        // and the no-extract flag avoids a full-screen editor over the grid.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        outAttrs.imeOptions = EditorInfo.IME_ACTION_NEXT or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        return EditorInputConnection(this).apply { listener = inputListener }
    }

    /**
     * The detector handles taps and long presses; events it does not consume fall through to the
     * default view handling.
     */
    override fun onTouchEvent(event: MotionEvent) = gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Cell size and centring depend on the view size, so they are recomputed here.
        computeGeometry()
    }

    override fun onDraw(canvas: Canvas) {
        val cw = crossword ?: return
        val p = progress ?: return
        val word = selectedWord
        // (-1, -1) when nothing is selected, which matches no cell.
        val (selRow, selCol) = word?.let { cellOf(it, selectedCell) } ?: Pair(-1, -1)
        // Number text and grid lines scale with the cell.
        numberPaint.textSize = cellSize / 3.5f
        linePaint.strokeWidth = cellSize / 30f

        for (r in 0 until cw.height) {
            for (c in 0 until cw.width) {
                cellRect.set(gridLeft + c * cellSize, gridTop + r * cellSize,
                        gridLeft + (c + 1) * cellSize, gridTop + (r + 1) * cellSize)
                val cell = cw.cells()[r][c]
                // The selected cell's color wins over the selected word's, and blocks stay black.
                fillPaint.color = when {
                    cell == null -> Color.BLACK
                    r == selRow && c == selCol -> SELECTED_CELL_COLOR
                    word != null && inWord(word, r, c) -> SELECTED_WORD_COLOR
                    else -> Color.WHITE
                }
                canvas.drawRect(cellRect, fillPaint)
                // The outline is drawn after the fill, so every cell, blocks included, keeps its
                // border.
                canvas.drawRect(cellRect, linePaint)
                if (cell == null) continue

                if (cell.isCircled()) {
                    canvas.drawCircle(cellRect.centerX(), cellRect.centerY(), cellSize / 2 - linePaint.strokeWidth, circlePaint)
                }
                // Looked up by the same row * width + column key the crossword setter used.
                numbers[r * cw.width + c]?.let {
                    canvas.drawText(it.toString(), cellRect.left + cellSize / 12, cellRect.top + numberPaint.textSize, numberPaint)
                }
                p.entries[r][c]?.let { entry ->
                    answerPaint.textSize = cellSize * 0.6f
                    val width = answerPaint.measureText(entry)
                    // The text size is reset for each entry, so a shrunk rebus does not carry
                    // over. An entry wider than 80% of the cell is scaled down: at cellSize 100,
                    // an entry measuring 160 at size 60 drops to 60 × 80 / 160 = 30.
                    if (width > cellSize * 0.8f) answerPaint.textSize *= cellSize * 0.8f / width
                    // Centred horizontally, with its baseline a fifth of a cell above the bottom
                    // edge.
                    canvas.drawText(entry, cellRect.centerX(), cellRect.bottom - cellSize * 0.2f, answerPaint)
                }

                // Only flags enabled in markerDisplayMode are drawn: marked as a top-right
                // triangle, cheated as a bottom-right one, and wrong as a diagonal from
                // bottom-left to top-right.
                val shown = p.cellFlags[r][c] and markerDisplayMode
                if ((shown and GameProgress.FLAG_MARKED) != 0) {
                    drawCorner(canvas, cellRect.right, cellRect.top, MARKED_COLOR)
                }
                if ((shown and GameProgress.FLAG_CHEATED) != 0) {
                    drawCorner(canvas, cellRect.right, cellRect.bottom, CHEATED_COLOR)
                }
                if ((shown and GameProgress.FLAG_WRONG) != 0) {
                    markerPaint.strokeWidth = cellSize / 15f
                    markerPaint.color = WRONG_COLOR
                    canvas.drawLine(cellRect.left, cellRect.bottom, cellRect.right, cellRect.top, markerPaint)
                }
            }
        }
    }

    // A triangle of a third of the cell in the corner at (x, y), pointing inwards.
    private fun drawCorner(canvas: Canvas, x: Float, y: Float, color: Int) {
        val size = cellSize / 3
        // A bottom corner builds the triangle upwards and a top corner downwards. The second point
        // always goes left, so x must be a right edge.
        val dy = if (y > cellRect.top) -size else size
        // The path object is reused for every corner, so it is rewound first.
        markerPath.rewind()
        markerPath.moveTo(x, y)
        markerPath.lineTo(x - size, y)
        markerPath.lineTo(x, y + dy)
        markerPath.close()
        markerPaint.color = color
        canvas.drawPath(markerPath, markerPaint)
    }

    private fun computeGeometry() {
        val cw = crossword
        if (cw == null || cw.width == 0 || cw.height == 0) {
            // gridLeft and gridTop keep their old values; nothing is drawn or hit at size 0.
            cellSize = 0f
        } else {
            // Takes the largest square cell that fits both dimensions, then caps it by
            // maxBitmapSize. A 1080×1500 view with a 15×15 grid gets min(72, 100) = 72, below the
            // cap of 136.5, and gridTop = (1500 − 1080) / 2 = 210 centres the grid.
            val available = min(width.toFloat() / cw.width, height.toFloat() / cw.height)
            cellSize = min(available, maxBitmapSize.toFloat() / maxOf(cw.width, cw.height))
            gridLeft = (width - cellSize * cw.width) / 2
            gridTop = (height - cellSize * cw.height) / 2
        }
        invalidate()
    }

    /** Selects the cell at (x, y); a tap on the selected cell switches direction when [toggle] is set. */
    private fun selectAt(x: Float, y: Float, toggle: Boolean = true): Boolean {
        val cw = crossword ?: return false
        if (cellSize <= 0f) return false
        val c = ((x - gridLeft) / cellSize).toInt()
        val r = ((y - gridTop) / cellSize).toInt()
        // toInt truncates toward zero, so a point up to one cell left of or above the grid would
        // give index 0; the x and y checks reject it. Blocks and points past the grid select
        // nothing.
        if (x < gridLeft || y < gridTop || r >= cw.height || c >= cw.width || cw.cells()[r][c] == null) return false

        val current = selectedWord
        // A touch on the selected cell switches direction instead of reselecting it.
        if (current != null && cellOf(current, selectedCell) == Pair(r, c)) {
            if (toggle) switchDirection()
            return true
        }
        val direction = current?.direction ?: 0
        // The current direction is preferred, so a tap keeps across or down when the cell has a
        // word that way. A cell that lies in no word cannot be selected.
        val word = cw.getWord(direction, r, c) ?: cw.getWord(1 - direction, r, c) ?: return false
        setSelection(word, if (word.direction == 0) c - word.column else r - word.row)
        return true
    }

    /**
     * Reports every call, even when the selection did not change; cell is not checked against the
     * word's length.
     */
    private fun setSelection(word: Crossword.Word?, cell: Int) {
        selection = word
        selectedCell = cell
        invalidate()
        selectionListener?.onSelectionChanged(this, word, cell)
    }

    private fun moveWord(step: Int) {
        val cw = crossword ?: return
        // Across words then down words, each sorted by number, form one ring.
        val words = cw.acrossWords + cw.downWords
        if (words.isEmpty()) return
        // indexOf gives -1 when nothing is selected, so a forward step starts at index 0. floorMod
        // wraps, for example from index 9 of 10 words to index 0.
        val start = words.indexOf(selectedWord)
        var index = start
        // Each word is tried at most once; when every word is filled, the step falls back to the
        // plain neighbour.
        for (i in words.indices) {
            index = Math.floorMod(index + step, words.size)
            if (!skipCompletedWords || !isFilled(words[index])) {
                selectedWord = words[index]
                return
            }
        }
        selectedWord = words[Math.floorMod(start + step, words.size)]
    }

    /**
     * The first cell with no entry, or 0 when all cells are filled or the option is off.
     */
    private fun navCell(word: Crossword.Word): Int =
            if (selectFirstUnoccupiedOnNav) (0 until word.length).firstOrNull { getCellEntry(word, it) == null } ?: 0 else 0

    /**
     * Filled means every cell has some entry, right or wrong.
     */
    private fun isFilled(word: Crossword.Word) = (0 until word.length).all { getCellEntry(word, it) != null }

    private fun enterText(text: String) {
        val word = selectedWord ?: return
        // The validator sees the text before upper-casing; rejected text neither changes the entry
        // nor moves the cursor.
        if (!inputValidator(text)) return
        setEntries(listOf(cellOf(word, selectedCell)), text.toUpperCase())
        advanceFrom(word, selectedCell)
    }

    private fun advanceFrom(word: Crossword.Word, cell: Int) {
        // With skipOccupiedOnType the cursor jumps to the next empty cell after this one,
        // otherwise to the next cell. It never wraps into another word: at index 4 of a 5-letter
        // word, next is 5 and the selection stays.
        val next = if (skipOccupiedOnType) {
            (cell + 1 until word.length).firstOrNull { getCellEntry(word, it) == null } ?: cell + 1
        } else cell + 1
        if (next < word.length) setSelection(word, next)
    }

    private fun deleteEntry() {
        val word = selectedWord ?: return
        var cell = selectedCell
        // Mode 1 on an empty cell past the first steps back and clears the previous cell instead;
        // on the first cell it only clears.
        if (undoMode == 1 && getCellEntry(word, cell) == null && cell > 0) {
            cell--
            setSelection(word, cell)
        }
        setEntries(listOf(cellOf(word, cell)), null)
        // Mode 0 clears first and then steps back; at index 0 the cursor stays.
        if (undoMode == 0 && cell > 0) setSelection(word, cell - 1)
    }

    private fun reveal(cells: List<Pair<Int, Int>>) {
        val cw = crossword ?: return
        val p = progress ?: return
        // Nothing is revealed when the solutions are scrambled.
        if ((cw.flags and Crossword.FLAG_NO_SOLUTION) != 0) return
        // Only cells with a solution whose entry differs, ignoring case, are revealed and flagged
        // as cheated.
        val changed = cells.filter { (r, c) ->
            val cell = cw.cells()[r][c]
            cell != null && !cell.isBlank() && !cell.solution().equals(p.entries[r][c], true)
        }
        // No state change or callback when every cell was already right.
        if (changed.isEmpty()) return
        // The entries are written here, so setEntries runs with keep only to clear the wrong
        // flags, stamp lastPlayed and notify.
        changed.forEach { (r, c) ->
            p.entries[r][c] = cw.cells()[r][c]!!.solution()
            p.cellFlags[r][c] = p.cellFlags[r][c] or GameProgress.FLAG_CHEATED
        }
        // cheatedCount counts reveal actions, not cells: revealing a word with three wrong cells
        // adds one.
        p.cheatedCount++
        setEntries(changed, null, keep = true)
    }

    /** Sets the entry of [cells] (unless [keep]), updates their wrong flags and tells the listeners. */
    private fun setEntries(cells: List<Pair<Int, Int>>, entry: String?, keep: Boolean = false) {
        val cw = crossword ?: return
        val p = progress ?: return
        // For scrambled puzzles no cell is ever flagged wrong.
        val checkable = (cw.flags and Crossword.FLAG_NO_SOLUTION) == 0
        for ((r, c) in cells) {
            // Blocks are skipped.
            val cell = cw.cells()[r][c] ?: continue
            if (!keep) p.entries[r][c] = entry
            val value = p.entries[r][c]
            // An entry is wrong only when it is present and differs from the solution, ignoring
            // case. Clearing a cell also clears its wrong flag.
            val wrong = checkable && value != null && !cell.solution().equals(value, true)
            p.cellFlags[r][c] = if (wrong) p.cellFlags[r][c] or GameProgress.FLAG_WRONG
            else p.cellFlags[r][c] and GameProgress.FLAG_WRONG.inv()
        }
        // Stamped on every call, even when no cell changed.
        p.lastPlayed = System.currentTimeMillis()
        invalidate()
        stateListener?.onStateChanged(this)
        // Runs after onStateChanged, so listeners see the new state before any onSolved or
        // onUnsolved.
        updateSolved()
    }

    private fun updateSolved() {
        val now = isGridSolved()
        // Listeners hear only transitions, not every check.
        if (now != solved) {
            solved = now
            if (now) stateListener?.onSolved(this) else stateListener?.onUnsolved(this)
        }
    }

    private fun isGridSolved(): Boolean {
        val cw = crossword ?: return false
        val p = progress ?: return false
        // A scrambled puzzle is never reported as solved.
        if ((cw.flags and Crossword.FLAG_NO_SOLUTION) != 0) return false
        for (r in 0 until cw.height) for (c in 0 until cw.width) {
            val cell = cw.cells()[r][c] ?: continue
            // Cells with an empty solution need no entry, so a grid of blocks only counts as
            // solved.
            if (!cell.isBlank() && !cell.solution().equals(p.entries[r][c], true)) return false
        }
        return true
    }

    private fun countSquares(p: GameProgress) {
        val cw = crossword ?: return
        val checkable = (cw.flags and Crossword.FLAG_NO_SOLUTION) == 0
        p.squaresSolved = 0
        p.squaresCheated = 0
        p.squaresWrong = 0
        p.squaresUnknown = 0
        for (r in 0 until cw.height) for (c in 0 until cw.width) {
            val cell = cw.cells()[r][c] ?: continue
            val entry = p.entries[r][c]
            // The checks are ordered: a cheated cell counts as cheated even when right, an empty
            // one as unknown, and only then is the entry compared. Without solutions, every entry
            // counts as solved.
            when {
                (p.cellFlags[r][c] and GameProgress.FLAG_CHEATED) != 0 -> p.squaresCheated++
                entry == null -> p.squaresUnknown++
                checkable && !cell.solution().equals(entry, true) -> p.squaresWrong++
                else -> p.squaresSolved++
            }
        }
        // The view's tracked solved state, not a recount.
        p.solved = solved
    }

    /**
     * The same span test as Crossword.getWord, used to shade the selected word.
     */
    private fun inWord(word: Crossword.Word, r: Int, c: Int) =
            if (word.direction == 0) r == word.row && c >= word.column && c < word.column + word.length
            else c == word.column && r >= word.row && r < word.row + word.length

    /**
     * Maps an index within word to (row, column) without a range check.
     */
    private fun cellOf(word: Crossword.Word, cell: Int) =
            if (word.direction == 0) Pair(word.row, word.column + cell) else Pair(word.row + cell, word.column)

    companion object {
        private val SELECTED_WORD_COLOR = Color.parseColor("#c8e0ff")
        private val SELECTED_CELL_COLOR = Color.parseColor("#ffe082")
        private val CIRCLE_COLOR = Color.parseColor("#555555")
        private val MARKED_COLOR = Color.parseColor("#1e88e5")
        private val CHEATED_COLOR = Color.parseColor("#e53935")
        private val WRONG_COLOR = Color.parseColor("#d50000")
    }
}
