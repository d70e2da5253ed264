/*
 * TextView and EditText helpers that hide empty views, read editable text as a String and set a
 * left drawable.
 */
package app.view.ext

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.EditText
import android.widget.TextView

inline fun TextView.collapseIfEmpty() {
  val text = this.text
  // GONE, not INVISIBLE, so an empty view takes no layout space.
  visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
}

inline fun EditText.textString() : String? {
  val text = this.text
  return if (text != null) text.toString() else null
}

inline fun TextView.leftDrawable(drawable : Drawable?) {
  setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
}
