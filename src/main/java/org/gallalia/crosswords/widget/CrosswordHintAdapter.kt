/*
 * RecyclerView adapter that lists the across or down hints of one crossword, each row showing a
 * word number and its formatted hint. loadWords replaces the hint list and clears the text cache.
 * HintViewHolder reads the adapter's active, showLengths and selectedPosition state when binding,
 * and caches formatted text by word number. Each setter refreshes only the rows its change
 * affects. A row click passes the word at the holder's current position to onHintClick.
 */
package org.gallalia.crosswords.widget

import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.view.ext.inflate
import org.gallalia.ararat.core.Crossword
import org.gallalia.ararat.core.Crossword.Word
import org.gallalia.crosswords.R
import org.gallalia.crosswords.kext.getFormattedHint
import ui.dialog.resolveIntAttribute

class CrosswordHintAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val hints = mutableListOf<Hint>()
    // Formatted hint text, keyed by word number
    private val hintTextCache = SparseArray<String>()

    var showLengths = false
        set(value) {
            if (field != value) {
                field = value

                // Cached text depends on showLengths, so it must be dropped before rebinding or
                // rows would keep the old formatting.
                hintTextCache.clear()
                notifyDataSetChanged()
            }
        }

    /**
     * Changing this rebinds only the selected row, if there is one, so that its background is
     * redrawn from the new value.
     */
    var active = false
        set(value) {
            if (field != value) {
                field = value

                if (selectedPosition != RecyclerView.NO_POSITION) notifyItemChanged(selectedPosition)
            }
        }

    var onHintClick: ((Word?) -> Unit)? = null

    /**
     * Both the old and new rows are refreshed so the old one loses its selected state, e.g. moving
     * from 2 to 5 notifies rows 2 and 5.
     */
    var selectedPosition = RecyclerView.NO_POSITION
        set(value) {
            if (field != value) {
                val oldPosition = field
                field = value

                if (oldPosition != RecyclerView.NO_POSITION) notifyItemChanged(oldPosition)
                if (field != RecyclerView.NO_POSITION) notifyItemChanged(field)
            }
        }

    init {
        // Item ids are word numbers (see getItemId), so numbers within one loaded list need to be
        // distinct for the ids to be stable.
        setHasStableIds(true)
    }

    /**
     * Returns -1 when no loaded hint has that number.
     */
    fun indexOfWordNumber(wordNumber: Int): Int =
        hints.indexOfFirst { it.word.number == wordNumber }

    /**
     * Direction 0 loads across words, 1 loads down words, and any other value throws
     * IllegalArgumentException.
     */
    fun loadWords(direction: Int, crossword: Crossword) {
        hints.clear()
        // The cache is keyed only by word number, and the same number can appear in both
        // directions, so entries from the previous list are dropped.
        hintTextCache.clear()

        hints += when (direction) {
            0 -> crossword.acrossWords
            1 -> crossword.downWords
            else -> throw IllegalArgumentException("Unexpected direction: $direction")
        }.map { Hint(it) }
        notifyDataSetChanged()
    }

    override fun getItemCount() = hints.size

    override fun getItemId(position: Int): Long {
        return hints[position].word.number.toLong()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as HintViewHolder).bind(hints[position], position == selectedPosition)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        HintViewHolder(parent.inflate(R.layout.template_crossword_hint_item))
            .also { holder ->
                holder.itemView.setOnClickListener {
                    // adapterPosition can be NO_POSITION while the layout is updating; getOrNull
                    // then yields null, so the callback receives null instead of throwing.
                    onHintClick?.invoke(hints.getOrNull(holder.adapterPosition)?.word)
                }
            }

    class Hint(val word: Word) {
        /**
         * The label string is built once, on first bind, and reused on later binds.
         */
        val numberLabel: String by lazy { word.number.toString() }
    }

    inner class HintViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val locationView: TextView = itemView.findViewById(R.id.word_location)
        private val hintView: TextView = itemView.findViewById(R.id.word_hint)

        fun bind(hint: Hint, selected: Boolean) {
            itemView.run {
                val ctx = context

                isSelected = selected
                // The background comes from one of two theme attributes, chosen by the adapter's
                // active flag.
                setBackgroundResource(if (active) ctx.resolveIntAttribute(R.attr.hintListActiveItemBackground, false)
                else ctx.resolveIntAttribute(R.attr.hintListInactiveItemBackground, false))
            }

            locationView.text = hint.numberLabel

            val wordNumber = hint.word.number
            (hintTextCache.get(wordNumber) ?: run {
                hint.word.getFormattedHint(itemView.context, showLengths).also {
                    hintTextCache.put(wordNumber, it)
                }
            }).also {
                hintView.text = it
            }
        }
    }
}
