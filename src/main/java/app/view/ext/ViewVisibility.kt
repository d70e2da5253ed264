/*
 * Sets View visibility from a boolean condition and adds or removes global layout listeners,
 * choosing the removal call by API level.
 */
package app.view.ext

import android.view.View
import android.view.ViewTreeObserver

fun View.collapse() { visibility = View.GONE }

/**
 * collapseIf(true) and expandIf(false) both give GONE; the two differ only in which condition
 * value hides the view.
 */
inline fun View.collapseIf(condition: Boolean) {
  visibility = if (condition) View.GONE else View.VISIBLE
}

inline fun View.expandIf(condition: Boolean) {
  visibility = if (condition) View.VISIBLE else View.GONE
}

/**
 * INVISIBLE keeps the view's space in layout, unlike the GONE used by collapse and collapseIf.
 */
inline fun View.hideIf(condition: Boolean) {
  visibility = if (condition) View.INVISIBLE else View.VISIBLE
}

inline fun View.addGlobalLayoutListener(l: ViewTreeObserver.OnGlobalLayoutListener) {
  viewTreeObserver?.addOnGlobalLayoutListener(l)
}

inline fun View.removeGlobalLayoutListener(l: ViewTreeObserver.OnGlobalLayoutListener) {
  // removeOnGlobalLayoutListener exists only from API 16 on
  if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
    viewTreeObserver?.removeGlobalOnLayoutListener(l)
  } else viewTreeObserver?.removeOnGlobalLayoutListener(l)
}
