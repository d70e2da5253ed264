/*
 * Gives ViewGroup collection-like syntax: for loops over children, bracket indexing, += to add,
 * and inflation against itself.
 */
package app.view.ext

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

inline fun ViewGroup.children() : Iterable<View> {
  return object: Iterable<View> {
    override fun iterator(): Iterator<View> {
      // A fresh iterator per call lets the same Iterable be looped more than once.
      return ViewGroupIterator(this@children)
    }
  }
}

operator inline fun ViewGroup.get(index: Int): View = getChildAt(index)

/**
 * With attachToRoot false the parent only supplies layout params and the view is returned
 * unattached.
 */
inline fun ViewGroup.inflate(layoutId: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)

operator inline fun ViewGroup.plusAssign(view: View) {
  addView(view)
}
