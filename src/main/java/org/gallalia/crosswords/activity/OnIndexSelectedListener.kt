/*
 * Callback that reports a selected position as an int index.
 */
package org.gallalia.crosswords.activity

interface OnIndexSelectedListener {
    fun onIndexSelected(idx: Int)
}
