package org.gallalia.crosswords.analytics

import android.content.Context
import android.database.Cursor

/**
 * Loader that keeps the last delivered cursor and closes cursors it replaces or discards.
 */
abstract class CursorLoaderBase(context: Context) : a.m.b.a_2<Cursor?>(context) {
    private var cursor: Cursor? = null

    override fun f(data: Cursor?) {
        // A result arriving after reset is closed at once, since nobody will receive it.
        if (j()) {
            if (data != null) {
                data.close()
            }
            return
        }

        val oldCursor: Cursor? = cursor
        cursor = data
        if (k()) {
            super.f(data)
        }
        // The old cursor is closed only after the new one is delivered, so consumers never hold a
        // closed cursor.
        if (oldCursor !== data && oldCursor != null && !oldCursor.isClosed) {
            oldCursor.close()
        }
    }

    override fun E(data: Cursor?) {
        if (data != null && !data.isClosed) {
            data.close()
        }
    }

    /**
     * The load is cancelled before the cached cursor is closed and cleared.
     */
    override fun p() {
        super.p()
        r()
        val oldCursor = cursor
        if (oldCursor != null && !oldCursor.isClosed) {
            oldCursor.close()
        }
        cursor = null
    }

    override fun q() {
        val oldCursor = cursor
        if (oldCursor != null) {
            // A cached cursor is redelivered immediately; a fresh load follows only if content
            // changed or nothing is cached.
            f(oldCursor)
        }
        if (x() || cursor == null) {
            h()
        }
    }

    override fun r() {
        b()
    }
}
