/*
 * Callback that reports a selected string value, which may be null.
 */
package org.gallalia.crosswords.activity

interface OnStringSelectedListener {
    fun onStringSelected(value: String?)
}
