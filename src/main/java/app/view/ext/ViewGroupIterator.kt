/*
 * Steps through a ViewGroup's children by index, rereading childCount on each hasNext call.
 */
package app.view.ext

import android.view.View
import android.view.ViewGroup

class ViewGroupIterator(private val parent : ViewGroup) : Iterator<View> {
  private var index = 0
  override fun hasNext() = index < parent.childCount
  override fun next(): View = parent.getChildAt(index++)
}
