package org.gallalia.crosswords.widget

import java.util.Comparator

internal class FractionComparator(private val values: FloatArray) : Comparator<IntArray> {
    override fun compare(a: IntArray, b: IntArray): Int {
        // Sorts indices by their fraction, largest first. The scaled difference is truncated to
        // int, so fractions closer than 1e-7 compare equal.
        return ((values[b[0]] - values[a[0]]) * 10000000).toInt()
    }
}
