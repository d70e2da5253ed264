/*
 * Runs the screen for playing one crossword. It takes the crossword and its id from the launching
 * intent, shows the grid in a CrosswordView with across and down clue lists, and keeps progress
 * and play time across pauses and recreation. Progress comes from the saved-instance bundle on
 * recreation, otherwise from CrosswordStorage. Listeners on the grid keep the clue lists,
 * action-bar clue, stopwatch and solved colours in step and mark the state dirty. onPause folds
 * stopwatch time into lastState, writes it to storage only when dirty, and resets the stopwatch so
 * no time is counted twice.
 */
package org.gallalia.crosswords.activity

import android.annotation.TargetApi
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.github.inflationx.calligraphy3.TypefaceUtils
import app.date.ParcelableDate
import ui.dialog.bundleOf
import ui.dialog.getVectorDrawable
import ui.dialog.resolveIntAttribute
import ui.dialog.showAlertDialog
import app.snackbar.ext.showResource
import app.snackbar.ext.showText
import app.snackbar.ext.textView
import app.text.ext.escapeHtml
import app.text.ext.parseHtml
import app.view.ext.collapseIf
import app.view.ext.collapseIfEmpty
import app.view.ext.leftDrawable
import app.inject.ViewInjector
import app.inject.injectActivity
import org.gallalia.ararat.core.Crossword
import org.gallalia.ararat.core.GameProgress
import org.gallalia.ararat.view.CrosswordView
import org.gallalia.ararat.view.HintLinkMovementMethod
import org.gallalia.crosswords.CrosswordLookup
import org.gallalia.crosswords.CrosswordStorage
import org.gallalia.crosswords.R
import org.gallalia.crosswords.analytics.RepeatingUiTimer
import org.gallalia.crosswords.analytics.ShareUtils
import org.gallalia.crosswords.analytics.Stopwatch
import org.gallalia.crosswords.analytics.TrackerUtils
import org.gallalia.crosswords.kext.dateFormat
import org.gallalia.crosswords.kext.getFormattedHint
import org.gallalia.crosswords.kext.now
import org.gallalia.crosswords.kext.tintIcons
import org.gallalia.crosswords.kext.tintOverflowButton
import org.gallalia.crosswords.kext.transitionActionBarBackground
import org.gallalia.crosswords.kext.transitionStatusBarColor
import org.gallalia.crosswords.settings.RebusDialogFragment
import org.gallalia.crosswords.widget.CrosswordHintAdapter
import org.gallalia.crosswords.widget.EdgeFadeDecoration
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Also receives rebus dialog results through RebusCallback, in onDismissed and onRebusSubmitted.
 */
class CrosswordActivity : BaseActivity(), RebusDialogFragment.RebusCallback {
    /**
     * When true, getMarkerDisplayMode adds FLAG_WRONG; it is toggled from the options menu and
     * kept in the saved-instance bundle.
     */
    private var showErrorMarkers = false
    /**
     * Tracks whether the solved colours are on the status bar and action bar, so the colour
     * transitions in stateChangeListener run only on a real change.
     */
    private var showSolvedTheme = false
    /**
     * Set by the grid listeners and by saveState; onPause writes lastState to CrosswordStorage
     * only while this is true, then clears it.
     */
    private var stateDirty = false
    /**
     * Last known progress, loaded from storage or the bundle and replaced by saveState on each
     * pause; its elapsed holds the play time of earlier sessions, so the stopwatch only counts the
     * current one.
     */
    private var lastState: GameProgress? = null
    /**
     * Refreshes timeView once a second between onResume and onPause. The shown time is stopwatch
     * time plus saved time: 65_000 ms running plus 120_000 ms saved gives 185 s, which
     * formatElapsedTime shows as 03:05.
     */
    private val ticker = RepeatingUiTimer(DateUtils.SECOND_IN_MILLIS).apply {
        setCallback {
            val elapsed = (playTimer?.elapsedMillis ?: 0L) + (lastState?.elapsed ?: 0L)
            timeView?.text = DateUtils.formatElapsedTime(elapsed / DateUtils.SECOND_IN_MILLIS)
        }
    }
    /**
     * Created fresh or restored from the bundle in onCreate; later code dereferences it with !!,
     * so it has to be set before any listener or lifecycle callback runs.
     */
    private var playTimer: Stopwatch? = null
    /**
     * Guards the one-time solved message and analytics event in onSolved; only confirmResetPuzzle
     * and the restore in onCreate change it back.
     */
    private var puzzleSolved = false
    /**
     * Popup state for the cell long-press menu; set in longPressListener and cleared on dismiss,
     * so menuClickListener sees a null popupWord once the menu is gone.
     */
    private var popupMenu: PopupMenu? = null
    private var popupWord: Crossword.Word? = null
    private var popupCell: Int = 0
    /**
     * -1 marks a missing extra; onCreate rejects it with IllegalArgumentException.
     */
    private val crosswordId by lazy { intent.getLongExtra("crosswordId", -1L) }
    private val sourceId by lazy { intent.getIntExtra("sourceId", -1) }
    /**
     * The !! makes the first access throw when the intent carries no crossword.
     */
    private val crossword by lazy { intent.getParcelableExtra<Crossword>("crossword")!! }
    /**
     * Loaded with direction 0 (across) and 1 (down) in onCreate; their active flag and
     * selectedPosition follow the grid selection.
     */
    private val acrossAdapter = CrosswordHintAdapter()
    private val downAdapter = CrosswordHintAdapter()
    /**
     * Accepts an entry only if its first character exists and is not an ISO control character: "A"
     * passes, while "" and "\n" fail. Given to the puzzle view in onCreate.
     */
    private val inputValidator: (String) -> Boolean = { ch ->
        ch.firstOrNull()?.let { !Character.isISOControl(it) } == true
    }

    // Views
    @ViewInjector.InjectView(layoutId = R.id.menu_placeholder)
    private var menuPlaceholder: View? = null

    @ViewInjector.InjectView(layoutId = R.id.across_hints)
    private var acrossHints: RecyclerView? = null

    @ViewInjector.InjectView(layoutId = R.id.down_hints)
    private var downHints: RecyclerView? = null

    @ViewInjector.InjectView(layoutId = R.id.puzzle)
    private var puzzleView: CrosswordView? = null

    @ViewInjector.InjectView(layoutId = R.id.drawer_layout)
    private var drawerLayout: DrawerLayout? = null

    @ViewInjector.InjectView(layoutId = R.id.keyboard)
    private var keyboardView: KeyboardView? = null

    @ViewInjector.InjectView(layoutId = R.id.cw_title)
    private var titleView: TextView? = null

    @ViewInjector.InjectView(layoutId = R.id.cw_author)
    private var authorView: TextView? = null

    @ViewInjector.InjectView(layoutId = R.id.cw_copyright)
    private var copyrightView: TextView? = null

    @ViewInjector.InjectView(layoutId = R.id.cw_description)
    private var descriptionView: TextView? = null

    @ViewInjector.InjectView(layoutId = R.id.cw_date)
    private var dateView: TextView? = null

    @ViewInjector.InjectView(layoutId = R.id.cw_time)
    private var timeView: TextView? = null

    /**
     * Found in onCreate through the layout params of the toolbar's parent; stays null when that
     * behavior is not a BottomSheetBehavior.
     */
    private var bottomSheet: BottomSheetBehavior<View>? = null
    /**
     * Text view inside the custom action-bar layout that shows the selected word's clue; set in
     * onCreate.
     */
    private var wordHintView: TextView? = null

    private val drawerListener: DrawerLayout.DrawerListener = object : DrawerLayout.DrawerListener {
        override fun onDrawerStateChanged(newState: Int) {}

        override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            drawerLayout?.run {
                // The first child is taken as the main content and the second as the drawer; with
                // fewer children nothing moves.
                if (childCount > 1) {
                    val main = getChildAt(0)
                    val drawer = getChildAt(1)
                    // Shifts the content left by the drawer width scaled by the slide: a 300 px
                    // drawer at offset 0.5 moves it by -150 px, and a fully open drawer moves it
                    // by the whole width.
                    main.translationX = -drawer.width * slideOffset
                }
            }
        }

        // The options menu is rebuilt each time the drawer opens or closes.
        override fun onDrawerOpened(drawerView: View) {
            invalidateOptionsMenu()
        }

        override fun onDrawerClosed(drawerView: View) {
            invalidateOptionsMenu()
        }
    }

    /**
     * Applies the chosen item to popupWord and popupCell. Returns false, leaving the click
     * unhandled, when the popup state is already cleared or the item id is unknown.
     */
    private val menuClickListener = PopupMenu.OnMenuItemClickListener { item ->
        val word = popupWord ?: return@OnMenuItemClickListener false
        when (item.itemId) {
            R.id.menu_complete_cell -> {
                puzzleView!!.revealCell(word, popupCell)
                TrackerUtils.logEvent("Crossword", "cheatedCell")
            }
            R.id.menu_complete_word -> {
                puzzleView!!.revealWord(word)
                TrackerUtils.logEvent("Crossword", "cheatedWord")
            }
            // Both items share one call; the boolean picks marking or unmarking.
            R.id.menu_mark_cell,
            R.id.menu_unmark_cell ->
                puzzleView!!.setCellMarked(word, popupCell, item.itemId == R.id.menu_mark_cell)
            R.id.menu_rebus ->
                showRebusDialog(word, popupCell)
            else ->
                return@OnMenuItemClickListener false
        }

        true
    }

    /**
     * Handles taps on links in the action-bar clue. A hint link shows the linked word's clue in a
     * snackbar. A details link shows its answer and current entries, with an action that selects
     * that word in the grid. Nothing happens when wordAt finds no word.
     */
    private val clueTapListener = object : HintLinkMovementMethod.OnLinkClickListener {
        override fun onWordHint(direction: Int, number: Int) {
            crossword.wordAt(direction, number)?.also { word ->
                word.hint?.also {
                    showText(puzzleView!!, it)
                }
            }
        }

        override fun onWordDetails(direction: Int, number: Int) {
            crossword.wordAt(direction, number)?.also { word ->
                buildSolutionHint(word)?.also { solution ->
                    showText(puzzleView!!, solution) {
                        setAction(R.string.select) {
                            puzzleView!!.selectWord(direction, number)
                        }
                    }
                }
            }
        }
    }
    /**
     * Click handler for both clue lists: selects the tapped word, selects nothing for null, and
     * always closes the end drawer.
     */
    private val selectionHandler: (Crossword.Word?) -> Unit = {
        if (null != it)
            puzzleView!!.selectedWord = it
        drawerLayout?.closeDrawer(Gravity.END)
    }
    private val longPressListener: CrosswordView.OnLongPressListener = object : CrosswordView.OnLongPressListener {
        override fun onCellLongPressed(view: CrosswordView, word: Crossword.Word, cellIndex: Int) {
            // Does nothing when the view gives no rectangle for the cell.
            val cellRect = view.getCellRect(word, cellIndex) ?: return

            // Sizes and places the placeholder view over the pressed cell, so the popup anchored
            // to it opens at that cell.
            menuPlaceholder!!.layoutParams = FrameLayout.LayoutParams(cellRect.width(), cellRect.height()).apply {
                setMargins(cellRect.left, cellRect.top, 0, 0)
            }

            popupWord = word
            popupCell = cellIndex
            popupMenu = PopupMenu(this@CrosswordActivity, menuPlaceholder!!).apply {
                setOnMenuItemClickListener(menuClickListener)
                val menu = this.menu
                menuInflater.inflate(R.menu.activity_crossword_popup_cell, menu)

                // The mark and unmark groups never show together; the solvable group hides when
                // the crossword has FLAG_NO_SOLUTION.
                val isCellMarked = view.isCellMarked(word, cellIndex)
                val isSolvable = (crossword.flags and Crossword.FLAG_NO_SOLUTION) == 0
                menu.setGroupVisible(R.id.menu_group_markable, !isCellMarked)
                menu.setGroupVisible(R.id.menu_group_unmarkable, isCellMarked)
                menu.setGroupVisible(R.id.menu_group_solvable, isSolvable)

                // Clears the popup fields, so later clicks and onPause see no open menu.
                setOnDismissListener {
                    popupWord = null
                    popupCell = 0
                    popupMenu = null
                }

                show()
            }
        }
    }

    private val selectionChangeListener: CrosswordView.OnSelectionChangeListener = object : CrosswordView.OnSelectionChangeListener {
        override fun onSelectionChanged(view: CrosswordView, word: Crossword.Word?, position: Int) {
            // Direction 0 is across, 1 is down
            acrossAdapter.active = (word != null && word.direction == 0)
            downAdapter.active = (word != null && word.direction == 1)

            // Finds the crossing word through the selected cell. For an across word, position moves
            // along the columns, so the down word runs through (row, column + position); for a down
            // word, position moves along the rows.
            val (acrossWord, downWord) = when (word?.direction) {
                // Example: an across word at row 3, column 2 with position 4 looks up the down
                // word at row 3, column 6; when no word crosses there, that side stays without a
                // match.
                0 -> Pair(word, view.crossword?.getWord(1, word.row, word.column + position))
                1 -> Pair(view.crossword?.getWord(0, word.row + position, word.column), word)
                else -> Pair(null, null)
            }

            // -1 means no matching clue; that list then neither scrolls nor highlights a row,
            // because selectedPosition gets -1.
            val acrossIndex = if (null != acrossWord) acrossAdapter.indexOfWordNumber(acrossWord.number) else -1
            val downIndex = if (null != downWord) downAdapter.indexOfWordNumber(downWord.number) else -1
            if (-1 != acrossIndex) acrossHints!!.smoothScrollToPosition(acrossIndex)
            if (-1 != downIndex) downHints!!.smoothScrollToPosition(downIndex)

            acrossAdapter.selectedPosition = acrossIndex
            downAdapter.selectedPosition = downIndex

            // An expanded bottom sheet is collapsed on any selection change; other sheet states
            // are left alone.
            bottomSheet?.takeIf {
                it.state == BottomSheetBehavior.STATE_EXPANDED
            }?.run {
                state = BottomSheetBehavior.STATE_COLLAPSED
            }

            // A selection change alone is enough for onPause to write the state to storage.
            stateDirty = true

            // Refreshes the action-bar clue for the new selection.
            updateWordHint()
        }
    }

    private val stateChangeListener: CrosswordView.OnStateChangeListener = object : CrosswordView.OnStateChangeListener {
        override fun onUnsolved(view: CrosswordView) {
            // Any return to unsolved restarts the stopwatch, even when the solved colours were
            // never shown.
            playTimer!!.start()

            if (!showSolvedTheme) {
                return
            }

            transitionStatusBarColor(R.attr.colorPrimarySolvedDark, R.attr.colorPrimaryDark)
            supportActionBar?.apply {
                transitionActionBarBackground(R.attr.colorPrimarySolved, R.attr.colorPrimary)
            }

            showSolvedTheme = false
        }

        // Any grid change marks the state for saving on pause.
        override fun onStateChanged(view: CrosswordView) {
            stateDirty = true
        }

        override fun onSolved(view: CrosswordView) {
            // Reported once: puzzleSolved stays true after onUnsolved, so solving again shows no
            // second message until confirmResetPuzzle clears it.
            if (!puzzleSolved) {
                // Total time in whole seconds; 185_400 ms gives 185, used both in the message and
                // as the event value.
                val timeElapsed = elapsedTime / DateUtils.SECOND_IN_MILLIS
                val solvedMsg = getString(R.string.puzzle_solved_f, DateUtils.formatElapsedTime(timeElapsed))

                showText(view, solvedMsg) {
                    setAction(R.string.share, View.OnClickListener { sharePuzzle() })
                }

                puzzleSolved = true

                // Logs grid size, square count, cheat count and time; view.crossword and
                // view.state are dereferenced with !! here.
                TrackerUtils.logEvent("Crossword", "solved", timeElapsed, bundleOf {
                    view.crossword!!.also { crossword ->
                        putInt("crossword_source_id", sourceId)
                        putInt("crossword_width", crossword.width)
                        putInt("crossword_height", crossword.height)
                        putInt("crossword_square_count", crossword.squareCount)
                        putShort("crossword_cheated_count", view.state!!.cheatedCount)
                        putLong("time_taken", timeElapsed)
                    }
                })
            }

            // Colours change only when leaving the normal theme, but the stopwatch stops on every
            // solve.
            if (!showSolvedTheme) {
                transitionStatusBarColor(R.attr.colorPrimaryDark, R.attr.colorPrimarySolvedDark)
                supportActionBar?.apply {
                    transitionActionBarBackground(R.attr.colorPrimary, R.attr.colorPrimarySolved)
                }
            }

            showSolvedTheme = true
            playTimer!!.stop()
        }
    }

    /**
     * Applies preference changes while the screen is open, with the same defaults that onCreate
     * reads. A new maxBitmapSize ends the activity, since that value reaches the view only in
     * onCreate. A keyboard change reapplies the keyboard and shows it when it is enabled.
     */
    private val prefListener: SharedPreferences.OnSharedPreferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        when (key) {
            "player.showLengths" -> {
                val showLengths = prefs.getBoolean(key, false)
                acrossAdapter.showLengths = showLengths
                downAdapter.showLengths = showLengths
                // The action-bar clue is redrawn because formatHint reads the same preference.
                updateWordHint()
            }
            "crosswordFont" -> applyAnswerFont()
            "maxBitmapSize" -> finish()
            "showCheatMarkers" -> puzzleView!!.setMarkerDisplayMode(getMarkerDisplayMode())
            "keyboard" -> applyKeyboard(true)
            "skipOccupied" -> puzzleView!!.setSkipOccupiedOnType(prefs.getBoolean(key, false))
            "selectFirstUnoccupied" -> puzzleView!!.setSelectFirstUnoccupiedOnNav(prefs.getBoolean(key, true))
            "player.skipCompletedWords" -> puzzleView!!.setSkipCompletedWords(prefs.getBoolean(key, false))
            "undoMode" -> puzzleView!!.setUndoMode(prefs.getInt(key, 1))
        }
    }
    private val keyboardListener: KeyboardView.OnKeyboardActionListener = object : KeyboardView.OnKeyboardActionListener {
        override fun onKey(primaryCode: Int, keyCodes: IntArray) {
            when (primaryCode) {
                // F1 opens the rebus dialog for the selected cell and Enter moves to the next
                // word. Any other code reaches the puzzle view as a key-up event with that code.
                KeyEvent.KEYCODE_F1 ->
                    showRebusDialog(puzzleView!!.selectedWord, puzzleView!!.selectedCell)
                KeyEvent.KEYCODE_ENTER ->
                    puzzleView!!.selectNextWord()
                else ->
                    puzzleView!!.onKey(puzzleView, primaryCode, KeyEvent(KeyEvent.ACTION_UP, primaryCode))
            }
        }

        // Presses, text and swipes are ignored.
        override fun onPress(primaryCode: Int) {}
        override fun onRelease(primaryCode: Int) {}
        override fun onText(text: CharSequence) {}
        override fun swipeLeft() {}
        override fun swipeRight() {}
        override fun swipeDown() {}
        override fun swipeUp() {}
    }

    /**
     * Back closes an open end drawer first; the default back handling runs only when that drawer
     * is closed.
     */
    override fun onBackPressed() {
        val drawer = drawerLayout
        if (null != drawer && drawer.isDrawerOpen(Gravity.END)) {
            drawerLayout!!.closeDrawer(Gravity.END)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Total play time: current stopwatch time plus the time saved in lastState, or the stopwatch
     * time alone when there is no saved state.
     */
    private val elapsedTime: Long
        get() = lastState?.let { state ->
            playTimer!!.elapsedMillis + state.elapsed
        } ?: let {
            playTimer!!.elapsedMillis
        }

    /**
     * Builds the action-bar clue from the number, the localized direction and the clue text.
     * linkifyHint turns the clue text into links handled by clueTapListener, and the result is
     * parsed as HTML. A direction other than 0 or 1 gets an empty label.
     */
    private fun formatHint(word: Crossword.Word, crossword: Crossword): CharSequence {
        val txt = word.getFormattedHint(this, prefs.getBoolean("player.showLengths", false))
        val direction = when (word.direction) {
            0 -> getString(R.string.across)
            1 -> getString(R.string.down)
            else -> ""
        }

        return getString(R.string.hint_format_f, word.number, direction,
                HintLinkMovementMethod.linkifyHint(word, txt, crossword)).parseHtml()!!
    }

    /**
     * Builds the marker bitmask for the puzzle view. Marked cells always show, cheat markers
     * follow showCheatMarkers (default true), and wrong entries show only with showErrorMarkers.
     * With both on, the mask is MARKED or CHEATED or WRONG; with both off, it is MARKED alone.
     */
    private fun getMarkerDisplayMode(): Int {
        val markSetting = if (prefs.getBoolean("showCheatMarkers", true)) {
            GameProgress.FLAG_MARKED or GameProgress.FLAG_CHEATED
        } else {
            GameProgress.FLAG_MARKED
        }
        return markSetting or if (showErrorMarkers) GameProgress.FLAG_WRONG else 0
    }

    /**
     * Builds the details text from the number, direction, HTML-escaped answer (null when the word
     * has none), current entries and length. Returns parseHtml's nullable result; onWordDetails
     * shows nothing for null.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private fun buildSolutionHint(word: Crossword.Word): CharSequence? {
        val direction = when {
            word.direction == 0 -> getString(R.string.across)
            word.direction == 1 -> getString(R.string.down)
            else -> ""
        }

        // Current contents of the word, with a bullet for each empty cell
        val current = StringBuilder()
        val len = word.length
        for (i in 0 until len) {
            // A null entry, or a missing puzzle view, becomes a bullet: a 4-letter word with only
            // the first two cells filled reads "AB••".
            val txt = puzzleView?.getCellEntry(word, i) ?: "\u2022"
            current.append(txt)
        }

        val answer = word.answer
        val solution = getString(R.string.hint_format_with_sol_f,
                word.number,
                direction,
                answer?.let { escapeHtml(it) },
                current.toString(),
                word.length)

        return solution.parseHtml()
    }

    /**
     * Any stored keyboard value other than 0 counts as enabled; used only to hide and reshow the
     * on-screen keyboard around the rebus dialog.
     */
    private fun isKeyboardEnabled(): Boolean = prefs.getInt("keyboard", 1) != 0

    /**
     * Fills the header fields from the crossword and collapses each optional field that ends up
     * empty.
     */
    private fun updateHeader() {
        // A null title shows the untitled string; a non-null title is trimmed.
        titleView?.text = (crossword.title?.trim() ?: getString(R.string.untitled))
        authorView?.text = crossword.author?.trim()

        authorView?.collapseIfEmpty()

        // A date of 0 counts as no date, which leaves the date text null and collapses the view.
        val date: ParcelableDate? = crossword.date.let {
            if (0L != it) ParcelableDate(it) else null
        }

        dateView?.text = date?.format(dateFormat)
        dateView?.collapseIfEmpty()

        crossword.copyright.let { copyright ->
            copyrightView?.text = copyright?.let { addCopyrightPrefix(it) }
            copyrightView?.collapseIf(copyright.isNullOrEmpty())
        }

        // Falls back to the summary only when the description is null.
        descriptionView?.text = (crossword.description ?: crossword.summary)
        descriptionView?.collapseIfEmpty()
    }

    /**
     * Prefixes © unless the text already contains "(C)" or ©, or is empty: "Some Publisher"
     * becomes "© Some Publisher". The "(C)" check is case-sensitive, so "(c) Some Publisher" still
     * gets the prefix.
     */
    private fun addCopyrightPrefix(copyright: String): String {
        return if (!copyright.contains("(C)") && !copyright.contains("\u00a9") && "" != copyright) {
            "\u00a9 $copyright"
        } else {
            copyright
        }
    }

    /**
     * Stored value 1, the default, pairs the second font asset with the pen colour attribute; any
     * other value pairs the first asset with the print colour.
     */
    private fun applyAnswerFont() {
        if (prefs.getInt("crosswordFont", 1) != 1) {
            puzzleView!!.setAnswerTypeface(TypefaceUtils.load(this.assets, "fonts/SourceSansPro-Regular.ttf"))
            puzzleView!!.setAnswerColor(ContextCompat.getColor(this, resolveIntAttribute(R.attr.crosswordAnswerPrintColor, false)))
        } else {
            puzzleView!!.setAnswerTypeface(TypefaceUtils.load(this.assets, "fonts/Kalam-Regular.ttf"))
            puzzleView!!.setAnswerColor(ContextCompat.getColor(this, resolveIntAttribute(R.attr.crosswordAnswerPenColor, false)))
        }
    }

    /**
     * Stored value 1, the default, shows the in-app KeyboardView with the minimal layout when
     * showKeyboard is true and puts the grid in input mode 0. Any other value hides that view,
     * sets input mode 1 and gives the grid focus for key input.
     */
    private fun applyKeyboard(showKeyboard: Boolean) {
        Log.v(TAG, "resetKeyboard()")

        if (prefs.getInt("keyboard", 1) != 1) {
            setKeyboardVisibility(keyboardView!!, false)

            puzzleView!!.setInputMode(1)
            puzzleView!!.requestFocus()
        } else {
            // A new Keyboard is built on each call, including each keyboard preference change.
            keyboardView!!.keyboard = Keyboard(this, R.xml.keyboard_layout_minimal)
            setKeyboardVisibility(keyboardView!!, showKeyboard)

            puzzleView!!.setInputMode(0)
        }
    }

    /**
     * On confirm, clears lastState so no earlier time is added back and clears puzzleSolved so the
     * next solve reports again. It then resets the grid and the stopwatch.
     */
    private fun confirmResetPuzzle() {
        showAlertDialog(R.string.reset_puzzle_progress) {
            getPositiveButton().configure(R.string.yes) { _, _ ->
                lastState = null
                puzzleSolved = false
                puzzleView!!.resetPuzzle()
                playTimer!!.reset(true)
            }
            getNegativeButton().configure(R.string.no)
        }
    }

    /**
     * Shares the current grid state with the total elapsedTime, saved time included.
     */
    private fun sharePuzzle() {
        ShareUtils.shareGame(this@CrosswordActivity, sourceId, crossword, puzzleView!!.state, elapsedTime)
    }

    /**
     * Hides the on-screen keyboard while the dialog is open; onDismissed shows it again. A null
     * word sends -1 for both direction and number and no current entry.
     */
    private fun showRebusDialog(word: Crossword.Word?, cell: Int) {
        if (isKeyboardEnabled()) {
            setKeyboardVisibility(keyboardView!!, false)
        }

        val dialog = RebusDialogFragment()
        dialog.arguments = bundleOf {
            putInt("dir", word?.direction ?: -1)
            putInt("word", word?.number ?: -1)
            putInt("cell", cell)
            putString("rebus", word?.let { puzzleView!!.getCellEntry(it, cell) })
        }
        dialog.show(supportFragmentManager, "rebusDialog")
    }

    /**
     * Sets up in this order: views are injected after setContentView, and progress comes from the
     * bundle or storage. The clue lists and grid get their listeners before restoreState runs.
     * Marker mode is applied last, once showErrorMarkers is final.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_crossword)
        injectActivity()

        showErrorMarkers = false

        // An id of -1, the lazy default, means the intent had none.
        if (-1L == crosswordId) {
            throw IllegalArgumentException("Missing crossword identifier")
        }

        // On recreation, progress, solved flag, stopwatch, error-marker choice and keyboard
        // visibility come from the bundle; a first start asks for the keyboard to show.
        val initialKeyboard = if (savedInstanceState != null) {
            lastState = savedInstanceState.getParcelable("lastState")
            puzzleSolved = savedInstanceState.getBoolean("puzzleSolved")
            playTimer = savedInstanceState.getParcelable("playTimer")
            showErrorMarkers = savedInstanceState.getBoolean("showErrorMarkers")

            savedInstanceState.getBoolean("keyboardVisible")
        } else {
            true
        }

        // A failed storage read does not stop the screen: the puzzle opens without progress, and
        // the message appears in a snackbar near the end of onCreate.
        var errorMessage: String? = null
        if (null == savedInstanceState) {
            try {
                lastState = CrosswordStorage.getState(crosswordId)
            } catch (e: Exception) {
                Log.e(TAG, "Error reading state", e)
                errorMessage = getString(R.string.error_loading_state)
            }

            lastState?.let {
                puzzleSolved = it.solved
            }
            // Only a first start gets a new stopwatch; a recreated screen keeps the parcelled one
            // with its time.
            playTimer = Stopwatch()
        }

        // Timer icon beside the elapsed time
        val timeIcon = getVectorDrawable(R.drawable.ic_timer_grey)
        timeView!!.leftDrawable(timeIcon)

        // Both lists get the same edge fade and right inset.
        val hintRightInset = resolveIntAttribute(R.attr.contentInset)
        val fadeSize = resources.getDimensionPixelSize(R.dimen.edge_fade_height)

        acrossHints!!.run {
            adapter = acrossAdapter
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@CrosswordActivity, RecyclerView.VERTICAL, false)
            addItemDecoration(EdgeFadeDecoration(fadeSize, hintRightInset))
        }
        downHints!!.run {
            adapter = downAdapter
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@CrosswordActivity, RecyclerView.VERTICAL, false)
            addItemDecoration(EdgeFadeDecoration(fadeSize, hintRightInset))
        }

        // Both adapters start with the same clue-length setting that prefListener later updates.
        val showLengths = prefs.getBoolean("player.showLengths", false)
        acrossAdapter.apply {
            onHintClick = selectionHandler
            this.showLengths = showLengths
            loadWords(0, crossword)
        }
        downAdapter.apply {
            onHintClick = selectionHandler
            this.showLengths = showLengths
            loadWords(1, crossword)
        }

        val linkHandler = HintLinkMovementMethod().apply {
            setOnLinkClickListener(clueTapListener)
        }

        // Solved colours start on only when the loaded progress says solved; onSolved and
        // onUnsolved switch them afterwards.
        showSolvedTheme = lastState?.solved == true

        title = crossword.title

        updateHeader()

        puzzleView!!.run {
            maxBitmapSize = prefs.getInt("maxBitmapSize", 2_048)
            crossword = this@CrosswordActivity.crossword

            setOnSelectionChangeListener(selectionChangeListener)
            setOnLongPressListener(longPressListener)
            setOnStateChangeListener(stateChangeListener)
            setInputValidator(inputValidator)
        }

        keyboardView!!.setOnKeyboardActionListener(keyboardListener)
        // initialKeyboard is true on first start and otherwise the saved visibility; it is used
        // only when the keyboard preference is 1.
        applyKeyboard(initialKeyboard)
        applyAnswerFont()

        lastState?.also { gameProgress ->
            puzzleView!!.restoreState(gameProgress)
            // If restoring fires the listeners set above, which set stateDirty, this keeps the
            // restore alone from causing a write on pause.
            stateDirty = false
            // Solved state is taken from the restored grid and overrides the value read earlier.
            puzzleSolved = puzzleView!!.isSolved()
        }

        drawerLayout?.run {
            addDrawerListener(drawerListener)
            // A transparent scrim leaves the content undimmed while drawerListener slides it
            // aside.
            setScrimColor(Color.TRANSPARENT)
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar?.run {
            setSupportActionBar(this)
            tintOverflowButton(resolveIntAttribute(R.attr.actionBarTrimColor))
        }

        // When the behavior of the toolbar parent's CoordinatorLayout params is a
        // BottomSheetBehavior, it is kept so the selection listener can collapse it.
        val appBarLayout = toolbar.parent as View
        val params = appBarLayout.layoutParams as? CoordinatorLayout.LayoutParams
        bottomSheet = params?.behavior as? BottomSheetBehavior<View>

        // The title is hidden in favour of a custom view whose text view shows the selected clue.
        supportActionBar?.apply {
            setDisplayShowCustomEnabled(true)
            setDisplayShowTitleEnabled(false)
            setCustomView(R.layout.template_crossword_actionbar_view)

            wordHintView = customView.findViewById<TextView>(R.id.word_hint)
        }

        // Makes the links in the clue tappable and routes them to clueTapListener.
        wordHintView!!.run {
            movementMethod = linkHandler
        }

        updateWordHint()

        // Registered here and removed in onDestroy.
        prefs.registerOnSharedPreferenceChangeListener(prefListener)

        // Applies the current settings once; later changes arrive through prefListener.
        puzzleView!!.run {
            this.setSkipOccupiedOnType(prefs.getBoolean("skipOccupied", false))
            this.setSelectFirstUnoccupiedOnNav(prefs.getBoolean("selectFirstUnoccupied", true))
            this.setSkipCompletedWords(prefs.getBoolean("player.skipCompletedWords", false))
            this.setUndoMode(prefs.getInt("undoMode", 1))
            this.setMarkerDisplayMode(getMarkerDisplayMode())
        }

        // No colour animation on start: a solved puzzle gets the solved status bar colour (API 21
        // and up) and action bar colour directly.
        if (showSolvedTheme) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window?.apply {
                    statusBarColor = this@CrosswordActivity.resolveIntAttribute(R.attr.colorPrimarySolvedDark)
                }
            }

            supportActionBar?.apply {
                setBackgroundDrawable(ColorDrawable(this@CrosswordActivity.resolveIntAttribute(R.attr.colorPrimarySolved)))
            }
        }

        // Flag bit 1 set: no solutions available for this crossword
        val doNotCheat = (crossword.flags and Crossword.FLAG_NO_SOLUTION) != 0

        // The no-solutions notice appears only for a puzzle that has no saved progress.
        if (null == lastState && doNotCheat) {
            showSolutionsUnavailable()
        }

        if (null != errorMessage) {
            showText(puzzleView!!, errorMessage)
        }

        // Error markers are never turned on at startup for a puzzle without solutions. After
        // recreation the restored choice stays.
        if (null == savedInstanceState)
            showErrorMarkers = !doNotCheat && prefs.getBoolean("errorTrackingAtStartup", false)
        // Applied again because showErrorMarkers may have changed since the earlier call.
        puzzleView!!.setMarkerDisplayMode(getMarkerDisplayMode())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.activity_crossword, menu)
        menu.tintIcons(resolveIntAttribute(R.attr.actionBarTrimColor))
        return true
    }

    /**
     * Undoes the registrations made in onCreate.
     */
    override fun onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener)
        drawerLayout?.removeDrawerListener(drawerListener)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_reset_puzzle -> {
                confirmResetPuzzle()
                true
            }
            R.id.menu_change_direction -> {
                puzzleView!!.switchDirection()
                true
            }
            R.id.menu_complete_puzzle -> {
                confirmSolvePuzzle()
                true
            }
            R.id.menu_previous_word -> {
                puzzleView!!.selectPreviousWord()
                true
            }
            R.id.menu_next_word -> {
                puzzleView!!.selectNextWord()
                true
            }
            // Flips error markers, reapplies the mask and rebuilds the menu so the check mark
            // follows.
            R.id.menu_error_tracking -> {
                showErrorMarkers = !showErrorMarkers
                puzzleView!!.setMarkerDisplayMode(getMarkerDisplayMode())
                invalidateOptionsMenu()
                true
            }
            R.id.menu_settings -> {
                // Opens settings by intent action; any changes come back through prefListener.
                startActivity(Intent("org.gallalia.crosswords.intent.action.EDIT_PLAYER_SETTINGS"))
                true
            }
            R.id.menu_share -> {
                sharePuzzle()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()

        // Dismissing runs the popup's dismiss listener, which clears popupWord and popupCell.
        popupMenu?.dismiss()
        popupMenu = null

        // Order matters: the stopwatch stops, saveState folds its time into lastState, and only
        // then is it reset, so the next session does not count that time twice.
        playTimer!!.stop()
        saveState()
        playTimer!!.reset(false)

        // Stops the on-screen clock until onResume.
        ticker.pause()

        // Writes to storage only when something changed since the last write.
        if (stateDirty) {
            lastState?.let {
                CrosswordStorage.saveState(crosswordId, it)
            }
            stateDirty = false
        }
    }

    /**
     * The error-tracking check follows showErrorMarkers. The solvable group hides once the grid is
     * solved or the crossword has no solutions, and the sharable group always shows.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)

        menu.findItem(R.id.menu_error_tracking)?.run {
            isChecked = showErrorMarkers
        }

        // Reads the grid's current solved state, not the puzzleSolved field.
        val puzzleSolved = puzzleView!!.isSolved()
        val puzzleUnsolvable = (crossword.flags and Crossword.FLAG_NO_SOLUTION) != 0

        menu.setGroupVisible(R.id.group_solvable, !puzzleSolved && !puzzleUnsolvable)
        menu.setGroupVisible(R.id.group_sharable, true)

        return true
    }

    override fun onResume() {
        super.onResume()
        // A solved puzzle keeps its stopwatch stopped, so its time stays fixed.
        if (!puzzleView!!.isSolved()) {
            playTimer!!.start()
        }
        // Restarts the clock and logs a play event on every resume, not only the first one.
        ticker.resume()
        trackPlayEvent()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.run {
            putParcelable("lastState", lastState)
            putBoolean("puzzleSolved", puzzleSolved)
            putParcelable("playTimer", playTimer)
            putBoolean("showErrorMarkers", showErrorMarkers)
            // Only VISIBLE counts; GONE or INVISIBLE are both restored as hidden.
            putBoolean("keyboardVisible", View.VISIBLE == keyboardView!!.visibility)
        }
    }

    /**
     * Rebus dialog callback: shows the keyboard hidden by showRebusDialog again, only when the
     * keyboard is enabled.
     */
    override fun onDismissed() {
        if (isKeyboardEnabled()) {
            setKeyboardVisibility(keyboardView!!, true)
        }
    }

    /**
     * Writes the dialog result into the cell the dialog was opened for. A null rebus is written as
     * an empty string, and nothing happens when the word lookup finds nothing.
     */
    override fun onRebusSubmitted(rebus: String?, dir: Int, word: Int, cell: Int) {
        crossword.wordAt(dir, word)?.let {
            puzzleView!!.setCellEntry(it, cell, rebus ?: "", false)
        }
    }

    /**
     * Copies the grid's current state into lastState with the total elapsed time. Stopwatch time
     * above 0 marks the state dirty and stamps startTime with now. The total adds the earlier
     * saved time: 30_000 ms this session plus 90_000 ms saved stores 120_000. Nothing changes when
     * the grid has no state.
     */
    private fun saveState() {
        puzzleView!!.state?.let {
            var elapsed = playTimer!!.elapsedMillis
            if (elapsed > 0) {
                stateDirty = true
                it.startTime = now()
            }

            elapsed += lastState?.elapsed ?: 0L
            it.elapsed = elapsed

            lastState = it
        }
    }

    /**
     * Snackbar with a lock icon set apart from the text by the icon padding.
     */
    private fun showSolutionsUnavailable() {
        showResource(puzzleView!!, R.string.solutions_not_available_for_crossword) {
            textView().let { tv ->
                tv.leftDrawable(this@CrosswordActivity.getVectorDrawable(R.drawable.ic_lock_white))
                tv.compoundDrawablePadding = tv.resources.getDimensionPixelOffset(R.dimen.snackbar_icon_padding)
            }
        }
    }

    /**
     * Reveals the whole puzzle on confirm and logs it as a cheat.
     */
    private fun confirmSolvePuzzle() {
        showAlertDialog(R.string.solve_the_puzzle) {
            getPositiveButton().configure(R.string.yes) { _, _ ->
                puzzleView!!.revealPuzzle()
                TrackerUtils.logEvent("Crossword", "cheatedPuzzle")
            }
            getNegativeButton().configure(R.string.no)
        }
    }

    /**
     * Switches only between VISIBLE and GONE; an INVISIBLE view is left as it is in either
     * direction.
     */
    private fun setKeyboardVisibility(keyboardView: KeyboardView, visible: Boolean) {
        if (visible && View.GONE == keyboardView.visibility) {
            keyboardView.visibility = View.VISIBLE
        } else if (!visible && View.VISIBLE == keyboardView.visibility) {
            keyboardView.visibility = View.GONE
        }
    }

    /**
     * Logs the source title, the source id and the puzzle date as yyyyMMdd, or null when the date
     * is 0.
     */
    private fun trackPlayEvent() {
        TrackerUtils.logEventWithBlock("play") {
            it.putString("sourceName", CrosswordLookup.getSourceTitle(sourceId))
            it.putInt("sourceId", sourceId)
            it.putString("date", if (0L != crossword.date) DATE_FORMAT.format(crossword.date) else null)
        }
    }

    /**
     * Shows the formatted clue for the grid's selected word, or clears the text when nothing is
     * selected; does nothing before wordHintView is set.
     */
    private fun updateWordHint() {
        wordHintView?.also { textView ->
            textView.text = puzzleView!!.selectedWord?.let { word ->
                formatHint(word, crossword)
            } ?: ""
        }
    }

    companion object {
        private val TAG = CrosswordActivity::class.java.simpleName
        /**
         * Uses Locale.US so the yyyyMMdd digits do not depend on the device locale.
         */
        private val DATE_FORMAT = SimpleDateFormat("yyyyMMdd", Locale.US)
    }
}
