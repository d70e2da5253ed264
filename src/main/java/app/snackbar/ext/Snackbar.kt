/*
 * Builds Material snackbars with a long default duration, runs the caller's block on each before
 * show, so setup in block applies before display.
 */
package app.snackbar.ext

import android.view.View
import android.widget.TextView
import com.google.android.material.R
import com.google.android.material.snackbar.Snackbar

fun Snackbar.textView(): TextView {
  // Throws if the snackbar_text view is missing, since the cast is non-null.
  return view.findViewById<View>(R.id.snackbar_text) as TextView
}

inline fun showResource(
    parent: View,
    res: Int,
    duration: Int = Snackbar.LENGTH_LONG,
    block: Snackbar.() -> Unit = {}) {
  val snackbar = Snackbar.make(parent, res, duration)
  block(snackbar)
  snackbar.show()
}

inline fun showText(
    parent: View,
    text: CharSequence?,
    duration: Int = Snackbar.LENGTH_LONG,
    block: Snackbar.() -> Unit = {}) {
  // A null text shows nothing and never runs block.
  text ?: return

  val snackbar = Snackbar.make(parent, text, duration)
  block(snackbar)
  snackbar.show()
}
