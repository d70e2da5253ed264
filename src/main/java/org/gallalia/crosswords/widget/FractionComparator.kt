package org.gallalia.crosswords.widget

import java.util.Comparator

internal class FractionComparator(private val values: FloatArray) : Comparator<IntArray> {
    override fun compare(a: IntArray, b: IntArray): Int {
        // Sorts indices by the remainder their percentage loses to truncation, largest first. The
        // scaled difference is truncated to int, so remainders closer than 1e-7 compare equal.
        return ((values[b[0]] * 100 % 1 - values[a[0]] * 100 % 1) * 10000000).toInt()
    }
}
