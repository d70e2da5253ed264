/*
 * Shows a crossword passed in the fragment arguments beside across and down hint lists, and keeps
 * the grid and the lists in step. onCreate reads the word-length preference, wires hint clicks and
 * loads both adapters from the crossword. onCreateView injects the views, gives both lists the
 * same setup, registers this fragment as the grid's selection listener and hands the crossword to
 * the grid. Each selection change then highlights and scrolls to the selected word and to the word
 * crossing it at the selected cell.
 */
package org.gallalia.crosswords.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.inject.ViewInjector
import app.inject.injectView
import ui.dialog.put
import ui.dialog.resolveIntAttributeSafe
import app.view.ext.inflate
import org.gallalia.ararat.core.Crossword
import org.gallalia.ararat.view.CrosswordView
import org.gallalia.crosswords.R
import org.gallalia.crosswords.widget.CrosswordHintAdapter
import org.gallalia.crosswords.widget.EdgeFadeDecoration

class CrosswordPreviewFragment : SharedPrefsFragment(),
        CrosswordView.OnSelectionChangeListener {

    @field:ViewInjector.InjectView(layoutId = R.id.puzzle)
    private lateinit var puzzleView: CrosswordView

    @field:ViewInjector.InjectView(layoutId = R.id.across_hints)
    private lateinit var acrossHints: RecyclerView

    @field:ViewInjector.InjectView(layoutId = R.id.down_hints)
    private lateinit var downHints: RecyclerView

    /**
     * Read from the arguments on first access and cached; null when there are no arguments or
     * nothing under the key, and then the adapters get no words.
     */
    private val crossword: Crossword? by lazy { arguments?.getParcelable(KEY_CROSSWORD) }
    /**
     * Last word reported by the grid, written to the saved state and read back in onCreate.
     */
    private var selection: Crossword.Word? = null

    private val acrossAdapter = CrosswordHintAdapter()
    private val downAdapter = CrosswordHintAdapter()

    /**
     * Runs only on a hint click, after onCreateView has injected puzzleView; a null word is
     * ignored rather than clearing the grid's selection.
     */
    private val selectionListener: (Crossword.Word?) -> Unit = { word -> word?.let { puzzleView.selectedWord = it } }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Both container and context are asserted non-null, so creating this view without a parent
        // throws.
        val view = container!!.inflate(R.layout.fragment_crossword_preview)

        view.injectView(this)

        val context = context!!
        // Falls back to an inset of 0 when the theme attribute does not resolve.
        val contentInset = context.resolveIntAttributeSafe(R.attr.contentInset, true) ?: 0
        val edgeFadeHeight = resources.getDimensionPixelSize(R.dimen.edge_fade_height)

        acrossHints.apply {
            adapter=acrossAdapter
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            addItemDecoration(EdgeFadeDecoration(edgeFadeHeight, contentInset))
        }

        downHints.apply {
            adapter=downAdapter
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            addItemDecoration(EdgeFadeDecoration(edgeFadeHeight, contentInset))
        }

        puzzleView.apply {
            setOnSelectionChangeListener(this@CrosswordPreviewFragment)
            crossword = this@CrosswordPreviewFragment.crossword
        }

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.put(KEY_SELECTION, selection)
    }

    override fun onSelectionChanged(cv: CrosswordView, word: Crossword.Word?, offset: Int) {
        selection = word
        val acrossWord: Crossword.Word?
        val downWord: Crossword.Word?

        // The word crossing the selected cell in the other direction
        when {
            word==null -> {
                acrossWord = null
                downWord = null
            }
            word.direction == DIR_ACROSS -> {
                acrossWord = word
                // Example: an across word at row 2, column 3 with offset 4 looks up the down word
                // through row 2, column 7.
                downWord = cv.crossword?.getWord(DIR_DOWN, word.row, word.column + offset)
            }
            word.direction == DIR_DOWN -> {
                // Example: a down word at row 1, column 5 with offset 2 looks up the across word
                // through row 3, column 5.
                acrossWord = cv.crossword?.getWord(DIR_ACROSS, word.row + offset, word.column)
                downWord = word
            }
            else -> {
                // Direction values other than DIR_ACROSS and DIR_DOWN clear both highlights.
                acrossWord = null
                downWord = null
            }
        }

        // NO_POSITION means no hint to highlight; it also skips scrolling below.
        val acrossSelIdx = if (acrossWord != null) acrossAdapter.indexOfWordNumber(acrossWord.number) else RecyclerView.NO_POSITION
        val downSelIdx = if (downWord != null)  downAdapter.indexOfWordNumber(downWord.number) else RecyclerView.NO_POSITION

        // Only the list that matches the selected word's direction is marked active, but the other
        // list still gets a position for the crossing word.
        acrossAdapter.active = word != null && word.direction == DIR_ACROSS
        downAdapter.active = word != null && word.direction == DIR_DOWN

        if (acrossSelIdx != RecyclerView.NO_POSITION) acrossHints.smoothScrollToPosition(acrossSelIdx)
        if (downSelIdx != RecyclerView.NO_POSITION) downHints.smoothScrollToPosition(downSelIdx)

        acrossAdapter.selectedPosition = acrossSelIdx
        downAdapter.selectedPosition = downSelIdx
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Null on first creation, when there is no saved state.
        selection = savedInstanceState?.getParcelable(KEY_SELECTION)

        // Word lengths stay hidden when the preference has never been set.
        val showLengths = preferences.getBoolean(PREF_SHOW_WORD_LENGTHS, false)
        acrossAdapter.apply {
            this.showLengths = showLengths
            onHintClick = selectionListener
        }
        downAdapter.apply {
            this.showLengths = showLengths
            onHintClick = selectionListener
        }

        crossword?.let {
            acrossAdapter.loadWords(DIR_ACROSS, it)
            downAdapter.loadWords(DIR_DOWN, it)
        }
    }

    companion object {
        private const val KEY_CROSSWORD = "crossword"

        private const val KEY_SELECTION = "selection"

        private const val PREF_SHOW_WORD_LENGTHS = "player.showLengths"

        /**
         * Passed to loadWords and getWord and matched against each word's direction.
         */
        private const val DIR_ACROSS = 0
        private const val DIR_DOWN = 1
    }
}
