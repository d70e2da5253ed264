/*
 * Caches the cursor a load produces and reuses it. onStartLoading redelivers the cached cursor and
 * forces a new load only when content changed or nothing is cached, and onReset cancels work and
 * closes the cache. Every cursor ends either in the cache or in close().
 */
package org.gallalia.crosswords.analytics

import android.content.Context
import android.database.Cursor
import androidx.loader.content.AsyncTaskLoader

/**
 * Loader that keeps the last delivered cursor and closes cursors it replaces or discards.
 */
abstract class CursorLoaderBase(context: Context) : AsyncTaskLoader<Cursor>(context) {
    private var cursor: Cursor? = null

    override fun deliverResult(data: Cursor?) {
        // After a reset there is no cache to hold the result, so it is closed straight away.
        if (isReset) {
            if (data != null) {
                data.close()
            }
            return
        }

        val oldCursor: Cursor? = cursor
        cursor = data
        if (isStarted) {
            super.deliverResult(data)
        }
        // onStartLoading redelivers the cached cursor itself, so this identity check keeps that
        // cursor from being closed.
        if (oldCursor !== data && oldCursor != null && !oldCursor.isClosed) {
            oldCursor.close()
        }
    }

    override fun onCanceled(data: Cursor?) {
        if (data != null && !data.isClosed) {
            data.close()
        }
    }

    override fun onReset() {
        super.onReset()
        onStopLoading()
        val oldCursor = cursor
        if (oldCursor != null && !oldCursor.isClosed) {
            oldCursor.close()
        }
        cursor = null
    }

    override fun onStartLoading() {
        val oldCursor = cursor
        if (oldCursor != null) {
            deliverResult(oldCursor)
        }
        if (takeContentChanged() || cursor == null) {
            forceLoad()
        }
    }

    override fun onStopLoading() {
        cancelLoad()
    }
}
