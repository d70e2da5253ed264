/*
 * An input connection, built with the non-full-editor flag, that reports editor actions, composing
 * text and empty commits to an optional listener. It then lets BaseInputConnection handle each
 * call as usual and returns its result.
 */
package org.gallalia.ararat.view.input

import android.view.View
import android.view.inputmethod.BaseInputConnection

class EditorInputConnection(targetView: View) : BaseInputConnection(targetView, false) {
    var listener: Listener? = null

    override fun performEditorAction(actionCode: Int): Boolean {
        listener?.onEditorAction(actionCode)
        return super.performEditorAction(actionCode)
    }

    override fun setComposingText(text: CharSequence, newCursorPosition: Int): Boolean {
        listener?.onComposingText(text)
        return super.setComposingText(text, newCursorPosition)
    }

    override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
        // An empty commit is treated as a delete request; non-empty commits are not reported to
        // the listener.
        if (text.isEmpty()) {
            listener?.onDelete()
        }
        return super.commitText(text, newCursorPosition)
    }

    interface Listener {
        fun onEditorAction(actionCode: Int)
        fun onDelete()
        fun onComposingText(text: CharSequence)
    }
}
