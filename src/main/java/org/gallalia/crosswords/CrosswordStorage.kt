/*
 * Stores crossword puzzles and their play progress in a local SQLite database, and keeps up to ten
 * decoded puzzles and ten progress objects in LRU caches keyed by row id. Puzzles and progress are
 * gzip-serialized into BLOB columns and decoded the same way when read back. Methods that change
 * data write the rows, fix up the caches and then send a local broadcast so that listeners can
 * refresh. A nested open helper builds or upgrades the schema and seeds the Sources table each
 * time the database opens. A preference listener, registered when the object is first touched,
 * keeps the Subscriptions table in step with the "subscriptions" setting.
 */
package org.gallalia.crosswords

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.SystemClock
import android.util.Log
import android.util.LruCache
import app.database.ext.getNullableInt
import app.database.ext.getNullableLong
import app.database.ext.optQuery
import org.gallalia.ararat.core.Crossword
import org.gallalia.ararat.core.CrosswordReader
import org.gallalia.ararat.core.CrosswordWriter
import org.gallalia.ararat.core.GameProgress
import org.gallalia.ararat.core.GameProgressReader
import org.gallalia.ararat.core.GameProgressWriter
import app.content.ext.contentValues
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.gallalia.crosswords.kext.getSizeRank
import org.gallalia.crosswords.kext.now
import ui.dialog.defaultSharedPreferences
import ui.dialog.broadcastLocal

object
CrosswordStorage
{
    private val TAG = CrosswordStorage::class.java.simpleName

    // LruCache counts entries here because sizeOf is not overridden, so each cache holds at most
    // 10 objects, keyed by the Crosswords _id.
    private val crosswordCache = LruCache<Long, Crossword>(10)
    private val stateCache = LruCache<Long, GameProgress>(10)
    // This is lazy, so the database file is only opened on first use, and that first open is when
    // onCreate, onUpgrade and onOpen run.
    private val helper: DatabaseHelper by lazy { DatabaseHelper(App.getInstance()) }

    // Each read goes through writableDatabase, which SQLiteOpenHelper caches after the first open,
    // so repeated access reuses one connection.
    @JvmStatic val database: SQLiteDatabase
        get() = helper.writableDatabase

    private val context: Context
        get() = App.getInstance()

    // SharedPreferences keeps change listeners only weakly, so holding this one in a field is what
    // keeps it registered for the life of the object.
    private val subscriptionListener =
            SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                when (key) {
                    "subscriptions" -> updateSubscriptions(database)
                    else -> {}
                }
            }

    // Puzzle and state blobs are stored gzip-compressed
    private fun readCrossword(c: Cursor, i: Int): Crossword? =
            c.getBlob(i)
                    ?.let { CrosswordReader(GZIPInputStream(ByteArrayInputStream(it))).use { it.read() } }

    // This returns null when the state column is NULL, and the reader is closed by use once it has
    // decoded the value.
    private fun readState(c: Cursor, i: Int): GameProgress? =
            c.getBlob(i)
                    ?.let { GameProgressReader(GZIPInputStream(ByteArrayInputStream(it))).use { it.read() } }

    // The output array is read only after use has closed the writer, because a gzip stream writes
    // its trailer only when it is finished or closed.
    private fun Crossword.serialize(): ByteArray
    {
        val out = ByteArrayOutputStream()
        CrosswordWriter(GZIPOutputStream(out)).use { it.write(this) }
        return out.toByteArray()
    }

    private fun GameProgress.serialize(): ByteArray
    {
        val out = ByteArrayOutputStream()
        GameProgressWriter(GZIPOutputStream(out)).use { it.write(this) }
        return out.toByteArray()
    }

    // Reconciles one Subscriptions row per known provider. For example, with no row and the
    // provider subscribed, it inserts _id, firstSubscribed and lastSubscribed all set to the same
    // time. With a row whose lastSubscribed is set and the provider no longer subscribed, it sets
    // only lastSubscribed to NULL and keeps firstSubscribed.
    private fun updateSubscriptions(db: SQLiteDatabase)
    {
        Log.d(TAG, "Synchronizing subscriptions...")

        val subscriptions = Settings.getSubscriptions()
        val time = now()

        for (id in CrosswordLookup.providerList.map { it.id })
        {
            val isSubscribed = subscriptions.contains(id)
            // The provider id is written straight into the selection, and use closes the cursor
            // after at most one row is read.
            val currentState = db.optQuery(
                    "Subscriptions",
                    arrayOf("firstSubscribed", "lastSubscribed"),
                    "_id=$id").use {
                        if (it.moveToNext())
                            Pair(it.getNullableLong(0), it.getNullableLong(1))
                        else null
                    }

            // A missing row is treated as two NULL timestamps, which lets the checks below handle
            // new and existing rows the same way.
            val (first, last) = currentState ?: Pair(null, null)

            // Only write rows that are missing or whose subscription state changed
            val needsUpdate = currentState == null
                    || isSubscribed && last == null
                    || !isSubscribed && last != null
            // A missing row is always written, even for an unsubscribed provider, and then holds
            // only its _id.
            if (!needsUpdate)
                continue

            val values = ContentValues()

            if (currentState == null)
                values.put("_id", id)

            // firstSubscribed is set only while it is still NULL, so it keeps the earliest
            // subscribe time across later unsubscribes.
            if (first == null && isSubscribed)
                values.put("firstSubscribed", time)

            if (last == null && isSubscribed)
                values.put("lastSubscribed", time)
            else if (last != null && !isSubscribed)
                values.putNull("lastSubscribed")

            if (currentState == null)
                db.insertWithOnConflict("Subscriptions", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            else
                db.update("Subscriptions", values, "_id=$id", null)
        }
    }

    // This runs on the first access to the object, so subscription syncing only starts after some
    // code has touched CrosswordStorage.
    init
    {
        Log.v(TAG, "Initializing...")
        App.getInstance().defaultSharedPreferences
                .registerOnSharedPreferenceChangeListener(subscriptionListener)
    }

    // Schema version 4. onCreate builds the current layout directly, and onUpgrade brings older
    // files up to the same layout step by step.
    private class DatabaseHelper(context : Context) :
            SQLiteOpenHelper(context, "crosswords", null, 4)
    {
        private fun createRecentSearchesTable(db: SQLiteDatabase)
        {
            db.apply {
                // Because of UNIQUE ON CONFLICT REPLACE, inserting a term that already exists
                // deletes the old row and adds a new one with a fresh _id and lastUpdated.
                execSQL("""CREATE TABLE RecentSearches (
_id INTEGER PRIMARY KEY AUTOINCREMENT,
term TEXT UNIQUE ON CONFLICT REPLACE,
lastUpdated INTEGER NOT NULL)
""")

                execSQL("""CREATE INDEX ix_by_query ON RecentSearches (
term ASC,
lastUpdated DESC)
""")
            }
        }

        private fun createSourcesTable(db: SQLiteDatabase)
        {
            db.apply {
                execSQL("""CREATE TABLE Sources (
_id INTEGER PRIMARY KEY AUTOINCREMENT,
lastUsed INTEGER,
title TEXT UNIQUE)
""")
                execSQL("""CREATE INDEX ix_by_last_used ON Sources (
lastUsed DESC,
title ASC)
""")
                // Sources added later get IDs above the range used by built-in providers
                execSQL("""REPLACE INTO sqlite_sequence (name, seq) VALUES (
'Sources',100000)
""")
            }
        }

        private fun createSubscriptionsTable(db: SQLiteDatabase)
        {
            db.apply {
                // There is no AUTOINCREMENT here, because _id holds the provider id that is
                // supplied explicitly by updateSubscriptions.
                execSQL("""CREATE TABLE Subscriptions (
_id INTEGER PRIMARY KEY,
firstSubscribed INTEGER,
lastSubscribed INTEGER,
lastPlayed INTEGER)
""")
            }
        }

        /**
         * Inserts Sources rows for providers newer than the highest id below 100000. It walks the
         * provider list backwards and stops at the first id not above that maximum, so this relies
         * on the list being sorted by ascending id. For example, with a maximum of 12 and ids 1 to
         * 15, it inserts 15, 14 and 13.
         */
        private fun seedSources(db: SQLiteDatabase)
        {
            val maxStaticId =
                    db.optQuery("Sources",
                            arrayOf("MAX(_id)"),
                            "_id < 100000").use {
                        if (it.moveToFirst()) it.getLong(0) else 0L
                    }

            var entriesInserted = 0

            val values = ContentValues()
            // The single ContentValues is reused, and both keys are overwritten on every pass.
            for (provider in CrosswordLookup.providerList.reversed())
            {
                if (provider.id <= maxStaticId)
                    break

                values.put("_id", provider.id)
                values.put("title", provider.name)

                // CONFLICT_IGNORE makes the insert return -1 when the _id or title already exists,
                // so only real inserts are counted.
                if (db.insertWithOnConflict("Sources", null, values,
                                SQLiteDatabase.CONFLICT_IGNORE) != -1L)
                {
                    ++entriesInserted
                }
            }

            Log.d(TAG, "Wrote $entriesInserted new sources")
        }

        override fun onCreate(db: SQLiteDatabase)
        {
            Log.d(TAG, "Initializing storage...")

            // puzzle always holds a gzip blob, while state stays NULL until progress is saved.
            // status is 0 on add or reset, and saveState sets it to 1, or to 2 when solved.
            db.execSQL("""CREATE TABLE Crosswords (
_id INTEGER PRIMARY KEY AUTOINCREMENT,
providerId INTEGER NOT NULL,
puzzle BLOB NOT NULL,
width INTEGER NOT NULL,
height INTEGER NOT NULL,
attrs INTEGER NOT NULL DEFAULT 0,
sizeRank INTEGER NOT NULL,
title TEXT NOT NULL,
author TEXT,
copyright TEXT,
date INTEGER,
folderId INTEGER NOT NULL,
squaresSolved INTEGER,
squaresCheated INTEGER,
squaresWrong INTEGER,
squaresUnknown INTEGER,
squaresTotal INTEGER NOT NULL,
status INTEGER NOT NULL,
playTimeMillis INTEGER,
state BLOB,
added INTEGER,
hash TEXT,
lastPlayed INTEGER,
lastUpdated INTEGER NOT NULL)
""")
            db.execSQL("""CREATE INDEX ix_cw_hash ON Crosswords (
hash)
""")
            db.execSQL("""CREATE INDEX ix_cw_added ON Crosswords (
added)
""")
            // The (folderId, lastUpdated) order matches the selection used by undoMove and by the
            // archive and purge cutoffs.
            db.execSQL("""CREATE INDEX ix_cw_last_updated ON Crosswords (
folderId,
lastUpdated)
""")
            db.execSQL("""CREATE INDEX ix_cw_folder_provider_date ON Crosswords (
folderId,
providerId ASC,
date ASC)
""")
            db.execSQL("""CREATE INDEX ix_cw_folder_provider_lastupdated ON Crosswords (
folderId,
providerId,
lastUpdated ASC)
""")
            db.execSQL("""CREATE INDEX ix_cw_folder_status_lastplayed ON Crosswords (
folderId,
status,
lastPlayed DESC)
""")
            db.execSQL("""CREATE INDEX ix_cw_folder_status_date ON Crosswords (
folderId,
status,
date DESC)
""")
            db.execSQL("""CREATE INDEX ix_cw_folder_date ON Crosswords (
folderId,
date DESC)
""")
            db.execSQL("""CREATE INDEX ix_cw_folder_size_rank_date ON Crosswords (
folderId,
sizeRank ASC,
date ASC)
""")

            // uid is unique, so addDownload, which uses CONFLICT_REPLACE, replaces the earlier row
            // when the same uid is recorded again.
            db.execSQL("""CREATE TABLE Downloads (
_id INTEGER PRIMARY KEY AUTOINCREMENT,
providerId INTEGER NOT NULL,
uid TEXT NOT NULL,
crosswordId INTEGER)
""")
            db.execSQL("""CREATE UNIQUE INDEX uix_download_uid ON Downloads (
uid)
""")

            createRecentSearchesTable(db)
            createSourcesTable(db)
            createSubscriptionsTable(db)
        }

        /**
         * This runs on every open, not only on create or upgrade, so providers added to the list
         * get Sources rows without a schema version bump.
         */
        override fun onOpen(db: SQLiteDatabase)
        {
            seedSources(db)
        }

        /**
         * The blocks are cumulative: a version 1 file runs all three, while a version 3 file runs
         * only the last one.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)
        {
            Log.v(TAG, "Upgrading from v$oldVersion to v$newVersion")

            if (oldVersion < 2)
            {
                db.execSQL("""ALTER TABLE Crosswords
ADD COLUMN hash TEXT
""")
                db.execSQL("""CREATE INDEX ix_cw_hash ON Crosswords
(hash)""")
            }

            if (oldVersion < 3)
            {
                db.execSQL("""ALTER TABLE Crosswords
ADD COLUMN squaresUnknown INTEGER
""")
                // SQLite can add a NOT NULL column only when it has a non-null default, so
                // existing rows get attrs = 0.
                db.execSQL("""ALTER TABLE Crosswords
ADD COLUMN attrs INTEGER NOT NULL DEFAULT 0
""")

                createRecentSearchesTable(db)
                createSourcesTable(db)
            }

            if (oldVersion < 4)
            {
                createSubscriptionsTable(db)
                // The db passed in is used rather than the database property, because asking the
                // helper for a database again during onUpgrade would be a recursive open, which
                // SQLiteOpenHelper rejects.
                updateSubscriptions(db)
            }
        }
    }

    // Reverses a moveToFolder batch by matching rows on the exact lastUpdated timestamp that the
    // move wrote and returned, along with the folder they went to. It returns the new timestamp,
    // so calling it again with the folders swapped repeats the move. crosswordCache is left as it
    // is.
    fun undoMove(lastUpdated: Long, fromFolder: Int, toFolder: Int): Long
    {
        val start = now()

        val values = contentValues(
                "folderId" to toFolder,
                "lastUpdated" to start
        )

        val count = database.update(
                "Crosswords", values,
                "lastUpdated=$lastUpdated" +
                        "\n               AND folderId=$fromFolder", null)

        if (count > 0)
        {
            context.broadcastLocal("org.gallalia.crosswords.intent.action.CrosswordChanged") {
                putExtra("changeType", 1)
                putExtra("folder", toFolder)
            }
        }

        val elapsed = now() - start
        Log.d(TAG, "Undid move of $count puzzles (${elapsed}ms)")

        return start
    }

    // When cwId is 0 or negative, crosswordId is left NULL.
    fun addDownload(providerId: Long, uid: String, cwId: Long)
    {
        database.insertWithOnConflict("Downloads", null,
                contentValues(
                        "providerId" to providerId,
                        "uid" to uid
                ).apply {
                    if (cwId > 0)
                        put("crosswordId", cwId)
                }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // The whole crosswordCache is cleared, even when nothing was deleted, because the method does
    // not know which ids were removed. stateCache is not touched.
    fun deleteFromFolder(folderId: Long): Int
    {
        val count = helper.writableDatabase.delete("Crosswords",
                "folderId=$folderId", null)

        if (count > 0)
            context.broadcastLocal("org.gallalia.crosswords.intent.action.CrosswordChanged")

        crosswordCache.evictAll()

        Log.d(TAG, "Deleted $count puzzles")
        return count
    }

    // Returns 0 when no ids are given or no row changed. Otherwise it returns the timestamp
    // stamped as lastUpdated on every moved row, which undoMove later uses to find the batch. For
    // example, ids 4 and 7 become "_id IN (4,7)".
    fun moveToFolder(folderId: Long, vararg puzzleIds: Long): Long
    {
        if (puzzleIds.isEmpty())
            return 0

        val start = now()

        val selection = "_id IN (${puzzleIds.joinToString(",")})"
        val values = contentValues(
                "folderId" to folderId,
                "lastUpdated" to start
        )

        val count = database.update("Crosswords", values, selection, null)
        if (count > 0)
        {
            context.broadcastLocal("org.gallalia.crosswords.intent.action.CrosswordChanged") {
                putExtra("changeType", 1)
                putExtra("folder", folderId)
            }

            // Invalidate cache
            for (id in puzzleIds)
                // Only the moved ids are evicted, unlike deleteFromFolder, which clears the whole
                // cache.
                crosswordCache.remove(id)

            val elapsed = now() - start
            Log.d(TAG, "Moved $count puzzles to folder $folderId (${elapsed}ms)")

            return start
        }

        return 0
    }

    // olderThan is an age in the same unit as now(). For example, with start = 10,000 and
    // olderThan = 3,000, rows in folder 3 with lastUpdated below 7,000 are deleted. A zero or
    // negative age deletes nothing.
    fun purgeTrash(olderThan: Long): Int
    {
        if (olderThan <= 0)
            return 0

        val start = now()
        val selection = StringBuilder()
                .append("folderId = 3\n")
                .append("               AND lastUpdated < ${start - olderThan}")

        val count = database.delete("Crosswords", selection.toString(), null)
        if (count > 0)
        {
            context.broadcastLocal("org.gallalia.crosswords.intent.action.CrosswordChanged") {
                putExtra("changeType", 1)
                putExtra("folder", 3)
            }
        }

        val elapsed = now() - start
        Log.d(TAG, "Purged $count puzzles from Trash (${elapsed}ms)")

        return count
    }

    // Moves rows in folder 1 whose status is not 2, meaning not solved by the mapping in
    // saveState, and whose lastUpdated is older than start - olderThan, into folder 2. The new
    // lastUpdated comes from a second now() call, so it can be slightly later than start.
    fun archiveOldPuzzles(olderThan: Long): Int
    {
        if (olderThan <= 0)
            return 0

        val start = now()
        val selection = StringBuilder()
                .append("folderId = 1\n")
                .append("               AND status != 2\n")
                .append("               AND lastUpdated < ${start - olderThan}")

        val values = contentValues(
                "folderId" to 2,
                "lastUpdated" to now()
        )

        val count = database.update("Crosswords", values, selection.toString(), null)
        if (count > 0)
        {
            context.broadcastLocal("org.gallalia.crosswords.intent.action.CrosswordChanged") {
                putExtra("changeType", 1)
                putExtra("folder", 2)
            }
        }

        val elapsed = now() - start
        Log.d(TAG, "Moved $count puzzles to Archives (${elapsed}ms)")

        return count
    }

    // Writes the serialized progress and its counters to the row, then caches a GameProgress built
    // from state, then stamps lastPlayed on the provider's Subscriptions row. status becomes 2
    // when solved and 1 otherwise.
    fun saveState(cwId: Long, state: GameProgress)
    {
        val start = SystemClock.uptimeMillis()
        val values = contentValues(
                "state" to state.serialize(),
                "squaresSolved" to state.squaresSolved,
                "squaresCheated" to state.squaresCheated,
                "squaresWrong" to state.squaresWrong,
                "squaresUnknown" to state.squaresUnknown,
                "status" to if (state.solved)
                    2 else 1,
                "playTimeMillis" to state.elapsed,
                "lastUpdated" to now()
        )

        // A lastPlayed of 0 is treated as unset, so the stored column keeps its earlier value.
        if (state.lastPlayed != 0L)
            values.put("lastPlayed", state.lastPlayed)

        database.update("Crosswords", values, "_id=$cwId", null)

        val elapsed = SystemClock.uptimeMillis() - start
        Log.d(TAG, "Wrote state for $cwId (${elapsed}ms)")

        stateCache.put(cwId, GameProgress(state))

        updateLastPlayed(cwId, now())

        context.broadcastLocal("org.gallalia.crosswords.intent.action.CrosswordStateChanged") {
            putExtra("puzzleId", cwId)
        }
    }

    // A repeated term replaces its earlier row through the table's ON CONFLICT REPLACE rule, so
    // each term appears once with its latest time.
    fun addRecentSearch(query: String)
    {
        val start = SystemClock.uptimeMillis()
        database.insert("RecentSearches", null,
                contentValues(
                        "term" to query,
                        "lastUpdated" to now()
                ))
        val elapsed = SystemClock.uptimeMillis() - start
        Log.d(TAG, "Added to '$query' to recent searches (${elapsed}ms)")
    }

    // Clears all progress columns and sets status back to 0, the value given by addCrossword. The
    // cache entry is dropped so that the next getState reads the NULL state and returns null.
    fun resetState(cwId: Long)
    {
        val start = SystemClock.uptimeMillis()
        val values = contentValues(
                "state" to null,
                "playTimeMillis" to null,
                "squaresSolved" to null,
                "squaresCheated" to null,
                "squaresWrong" to null,
                "squaresUnknown" to null,
                "status" to 0,
                "lastUpdated" to now()
        )

        database.update("Crosswords", values, "_id = $cwId", null)

        val elapsed = SystemClock.uptimeMillis() - start
        Log.d(TAG, "Wrote state for $cwId (${elapsed}ms)")

        stateCache.remove(cwId)

        context.broadcastLocal("org.gallalia.crosswords.intent.action.CrosswordStateChanged") {
            putExtra("puzzleId", cwId)
        }
    }

    // Checks the cache first, and on a miss reads only rows with a non-null state. The lookup and
    // cache fill happen inside one synchronized block. A missing state is not cached, so it is
    // queried again on every call.
    fun getState(cwId: Long): GameProgress?
    {
        val start = SystemClock.uptimeMillis()
        val state = synchronized(stateCache) {
            stateCache.get(cwId)
                    ?: helper.readableDatabase.optQuery("Crosswords", arrayOf("state"),
                            "_id=$cwId AND state IS NOT NULL").use {
                        if (it.moveToFirst()) readState(it, 0) else null
                    }?.apply {
                        stateCache.put(cwId, this)
                    }
        }

        if (state != null) {
            val elapsed = SystemClock.uptimeMillis() - start
            Log.d(TAG, "Loaded state for $cwId (${elapsed}ms)")
        }

        return state
    }

    // Uses the same cache-then-database pattern as getState, but for the puzzle blob. Any decoded
    // puzzle is cached until it is evicted or removed by a move or delete.
    fun getCrossword(cwId: Long): Crossword?
    {
        val start = SystemClock.uptimeMillis()
        val crossword = synchronized(crosswordCache) {
            crosswordCache.get(cwId)
                    ?: helper.readableDatabase.optQuery("Crosswords", arrayOf("puzzle"), "_id=$cwId").use {
                        if (it.moveToFirst()) readCrossword(it, 0) else null
                    }?.apply {
                        crosswordCache.put(cwId, this)
                    }
        }

        if (crossword != null) {
            val elapsed = SystemClock.uptimeMillis() - start
            Log.d(TAG, "Loaded crossword ${crossword.title} (${elapsed}ms)")
        }

        return crossword
    }

    // Finds the puzzle's providerId, limited to one row, and returns early when the row or the
    // value is missing. The update affects nothing when that provider has no Subscriptions row.
    private fun updateLastPlayed(cwId: Long, time: Long?)
    {
        val pid = database.optQuery(
                "Crosswords",
                arrayOf("providerId"),
                "_id=$cwId", null, null,
                null, null, "1").use {
                    if (it.moveToNext()) it.getNullableInt(0) else null
                } ?: return

        val values = ContentValues()
        values.put("lastPlayed", time)
        database.update("Subscriptions", values, "_id=$pid", null)
    }

    // A null title is stored as an empty string, and a date of 0 leaves date NULL. insert returns
    // the new row id, or -1 on failure, and that value is broadcast and returned as it is.
    fun addCrossword(folderId: Long, pid: Long, crossword: Crossword): Long
    {
        val start = SystemClock.uptimeMillis()

        val time = now()

        val values = contentValues(
                "width" to crossword.width,
                "height" to crossword.height,
                "attrs" to crossword.flags,
                "sizeRank" to crossword.getSizeRank(),
                "squaresTotal" to crossword.squareCount,
                "title" to (crossword.title ?: ""),
                "author" to crossword.author,
                "copyright" to crossword.copyright,
                "providerId" to pid,
                "folderId" to folderId,
                "puzzle" to crossword.serialize(),
                "added" to time,
                "lastUpdated" to time,
                "status" to 0,
                "hash" to crossword.hash
        ).apply {
            if (crossword.date != 0L)
                put("date", crossword.date)
        }

        val cwId = database.insert("Crosswords", null, values)

        val elapsed = SystemClock.uptimeMillis() - start
        Log.d(TAG, "Wrote crossword ${crossword.title} (${elapsed}ms)")

        context.broadcastLocal("org.gallalia.crosswords.intent.action.CrosswordAdded") {
            putExtra("puzzleId", cwId)
        }

        return cwId
    }
}
