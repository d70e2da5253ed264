/*
 * Menu helpers that fetch an item's action view as a SearchView and tint every item icon with one
 * colour.
 */
package org.gallalia.crosswords.kext

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.Menu
import androidx.annotation.ColorInt
import androidx.annotation.IdRes
import androidx.appcompat.widget.SearchView

/**
 * Returns null when the item is missing or its action view is not a SearchView.
 */
fun Menu.findSearchView(@IdRes itemId: Int): SearchView? =
        findItem(itemId)?.actionView as? SearchView

fun Menu.tintIcons(@ColorInt color: Int) =
        mutableListOf<Drawable>().run {
            // Items without an icon are skipped; all icons are collected first and then tinted.
            for (index in 0 until size()) {
                getItem(index).icon?.let {
                    add(it)
                }
            }

            forEach {
                // Mutating first keeps the filter from reaching other drawables that share the
                // same constant state.
                it.mutate()
                it.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            }
        }
