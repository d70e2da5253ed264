/*
 * Crossword display helpers that format a word's hint, optionally with its length, and bucket a
 * grid into a size rank.
 */
package org.gallalia.crosswords.kext

import android.content.Context
import org.gallalia.ararat.core.Crossword
import org.gallalia.crosswords.R

fun Crossword.Word.getFormattedHint(context: Context,
                                    addLength: Boolean): String =
        hint?.let {
            if (addLength) {
                // Is the length already specified?
                val lengthText = context.getString(R.string.hint_length_f, length)
                when {
                    // A hint already starting with the length text is kept as is, so the length
                    // never appears twice; a missing hint falls back to no_hint_markup.
                    it.startsWith(lengthText) -> it
                    else -> context.getString(R.string.hint_with_length_f, hint, lengthText)
                }
            } else hint
        } ?: context.getString(R.string.no_hint_markup)

fun Crossword.getSizeRank(): Int {
    val geometries = intArrayOf(11, 14, 20, 25, 30, 35, 40)
    // With integer division, a 15x16 grid averages 15. The first bound at least that is 20, at
    // index 2, so the rank is 2. An average above 40 gives 7.
    val averageDim = (height + width) / 2
    for (i in geometries.indices) {
        if (averageDim <= geometries[i])
            return i
    }

    return geometries.size
}
