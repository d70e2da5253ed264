/*
 * Checks CrosswordStorage against its SQLite database under Robolectric: puzzle and game-state
 * blobs that come back unchanged, and the folder moves made by undoMove, purgeTrash and
 * archiveOldPuzzles. The row helper adds a puzzle through addCrossword and then rewrites folderId,
 * lastUpdated and status with raw SQL, so each test sets ages and states directly instead of
 * waiting. folderOf reads the folder back, or null once the row is gone. The folder tests compare
 * one folder per row, in the order the rows were made.
 */
package org.gallalia.crosswords

import android.util.LruCache
import org.gallalia.ararat.core.Crossword
import org.gallalia.ararat.core.GameProgress
import org.gallalia.ararat.core.buildCrossword
import org.gallalia.ararat.io.PuzFormatter
import org.gallalia.ararat.io.PuzMaker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrosswordStorageTest {
    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000); the age tests put rows two days old against a
     * one-day limit.
     */
    private val day = 86_400_000L

    /**
     * Parses PuzMaker bytes into a fresh puzzle on each call, with a fixed date, four clues, notes
     * and an extra GEXT section, so the round trip can compare date, notes and a circled cell
     * after reloading.
     */
    private fun crossword(): Crossword = buildCrossword {
        setDate(1_600_000_000_000L)
        PuzFormatter().read(this, PuzMaker.puz(PuzMaker.grid, listOf("Pet", "Fish", "Article", "Upon"),
                notes = "Notes", sections = mapOf("GEXT" to ByteArray(9) { 0x80.toByte() })).inputStream())
    }

    /** Stores a puzzle and puts its row in [folder] with the given lastUpdated and status. */
    private fun row(folder: Int, lastUpdated: Long, status: Int = 0): Long =
            CrosswordStorage.addCrossword(folder.toLong(), 15, crossword()).also {
                // addCrossword already takes a folder, but lastUpdated and status are set here so
                // each test controls the age and state the storage calls filter on.
                CrosswordStorage.database.execSQL("UPDATE Crosswords SET folderId=?, lastUpdated=?, status=? WHERE _id=?",
                        arrayOf<Any>(folder, lastUpdated, status, it))
            }

    /**
     * Returns null when no row has this id, which is how a deleted row shows in the assertions
     * below.
     */
    private fun folderOf(id: Long): Int? =
            CrosswordStorage.database.rawQuery("SELECT folderId FROM Crosswords WHERE _id=?", arrayOf(id.toString()))
                    .use { if (it.moveToFirst()) it.getInt(0) else null }

    @Test
    fun blobsRoundTripThroughStorage() {
        val cw = crossword()
        val id = CrosswordStorage.addCrossword(1, 15, cw)
        // Each counter gets a distinct value, so a field dropped or swapped while encoding shows
        // up in the list compared below.
        val state = GameProgress(cw).apply {
            // A two-letter entry, so entries longer than one letter must survive the blob.
            entries[0][0] = "CH"
            cellFlags[0][1] = GameProgress.FLAG_CHEATED or GameProgress.FLAG_MARKED
            elapsed = 90_000
            startTime = 5
            lastPlayed = 7
            solved = true
            squaresSolved = 6
            squaresCheated = 1
            squaresWrong = 2
            squaresUnknown = 3
            cheatedCount = 4
        }
        CrosswordStorage.saveState(id, state)

        // Empty both caches so the blobs are read back from the database
        CrosswordStorage.deleteFromFolder(-99)
        (CrosswordStorage::class.java.getDeclaredField("stateCache")
                .apply { isAccessible = true }.get(CrosswordStorage) as LruCache<*, *>).evictAll()

        // Both caches were emptied above, so this state is decoded from the stored blob.
        val back = CrosswordStorage.getState(id)!!
        assertEquals("CH", back.entryAt(0, 0))
        // A cell that has flags but no entry reads back as null.
        assertNull(back.entryAt(0, 1))
        assertEquals(GameProgress.FLAG_CHEATED or GameProgress.FLAG_MARKED, back.cellFlags[0][1])
        // The expected list follows the getters in order: elapsed, startTime, lastPlayed, the four
        // square counts, then cheatedCount.
        assertEquals(listOf(90_000L, 5L, 7L, 6L, 1L, 2L, 3L, 4L), with(back) {
            listOf(elapsed, startTime, lastPlayed, squaresSolved.toLong(), squaresCheated.toLong(),
                    squaresWrong.toLong(), squaresUnknown.toLong(), cheatedCount.toLong()) })
        assertTrue(back.solved)

        val cwBack = CrosswordStorage.getCrossword(id)!!
        assertEquals(cw.hash, cwBack.hash)
        assertEquals(listOf("Test", "Author", "(C) Nobody", "Notes"),
                listOf(cwBack.title, cwBack.author, cwBack.copyright, cwBack.summary))
        assertEquals(1_600_000_000_000L, cwBack.date)
        assertTrue(cwBack.cells()[2][2]!!.isCircled())
        assertEquals(cw.acrossWords + cw.downWords, cwBack.acrossWords + cwBack.downWords)

        // saveState also writes summary columns: a solved state gives status 2, and playTimeMillis
        // takes elapsed, here 90 000.
        CrosswordStorage.database.rawQuery("SELECT status, playTimeMillis FROM Crosswords WHERE _id=?",
                arrayOf(id.toString())).use {
            it.moveToFirst()
            assertEquals(2 to 90_000L, it.getInt(0) to it.getLong(1))
        }
    }

    @Test
    fun undoMoveReturnsOnlyTheMovedBatch() {
        // moveToFolder returns a stamp; undoMove(stamp, 3, 1) must move back to folder 1 only the
        // rows that are in folder 3 and carry exactly that stamp.
        val moved = row(1, 1000)
        val stamp = CrosswordStorage.moveToFolder(3, moved)
        // One millisecond before the stamp, so this folder-3 row is outside the batch and stays in
        // 3.
        val otherTrash = row(3, stamp - 1)
        // Right stamp but folder 2, so it stays in 2.
        val sameStampElsewhere = row(2, stamp)

        CrosswordStorage.undoMove(stamp, 3, 1)

        assertEquals(listOf(1, 3, 2), listOf(moved, otherTrash, sameStampElsewhere).map { folderOf(it) })
    }

    @Test
    fun purgeTrashDeletesOnlyOldTrash() {
        val now = System.currentTimeMillis()
        // With a one-day limit, only this folder-3 row two days old is deleted; the fresh folder-3
        // row and the old folder-1 row stay.
        val oldTrash = row(3, now - 2 * day)
        val newTrash = row(3, now)
        val oldInbox = row(1, now - 2 * day)

        CrosswordStorage.purgeTrash(day)

        assertEquals(listOf(null, 3, 1), listOf(oldTrash, newTrash, oldInbox).map { folderOf(it) })
    }

    @Test
    fun archiveMovesOnlyOldUnsolvedInboxPuzzles() {
        val now = System.currentTimeMillis()
        // Of these four rows only the old one with status 1 moves to folder 2; the old one with
        // status 2, the recent one and the folder-3 one keep their folders.
        val oldPlaying = row(1, now - 2 * day, 1)
        val oldSolved = row(1, now - 2 * day, 2)
        val recent = row(1, now)
        val oldTrash = row(3, now - 2 * day)

        CrosswordStorage.archiveOldPuzzles(day)

        assertEquals(listOf(2, 1, 1, 3), listOf(oldPlaying, oldSolved, recent, oldTrash).map { folderOf(it) })
    }
}
