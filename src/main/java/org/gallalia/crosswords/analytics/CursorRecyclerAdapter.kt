package org.gallalia.crosswords.analytics

import android.database.Cursor
import androidx.recyclerview.widget.RecyclerView

abstract class CursorRecyclerAdapter<VH : RecyclerView.ViewHolder>(private val idColumn: Int) : RecyclerView.Adapter<VH>() {

    var cursor: Cursor? = null
        private set

    /**
     * Swap in a new Cursor.
     */
    fun swapCursor(cursor: Cursor?) {
        replaceCursor(cursor)
    }

    /**
     * Change the underlying cursor to a new cursor. If there is an existing
     * cursor it will be closed.
     */
    fun replaceCursor(cursor: Cursor?, notifyChanged: Boolean = true) {
        // Reassigning the same cursor is a no-op, so it is not closed out from under itself.
        if (this.cursor !== cursor) {
            // The adapter owns the old cursor and closes it on replacement.
            this.cursor?.close()
            this.cursor = cursor
            if (notifyChanged) {
                notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount(): Int {
        return cursor?.count ?: 0
    }

    override fun getItemId(i: Int): Long {
        with(cursor) {
            // Positions the cursor cannot reach report NO_ID instead of throwing.
            return if (this != null && moveToPosition(i)) {
                getLong(idColumn)
            } else RecyclerView.NO_ID
        }
    }

    override fun onBindViewHolder(holder: VH, i: Int) {
        // Subclasses read the current row after this call, so it must run before their binding.
        cursor?.moveToPosition(i)
    }
}
