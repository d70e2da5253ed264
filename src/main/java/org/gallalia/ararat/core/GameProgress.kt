package org.gallalia.ararat.core

import android.os.Parcel
import android.os.Parcelable
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/**
 * The saved state of a game: what the player entered in each cell and the cell's flags
 * ([FLAG_MARKED], [FLAG_CHEATED], [FLAG_WRONG]), with the play time and the square counts that
 * CrosswordStorage keeps beside the blob.
 */
class GameProgress(val width: Int, val height: Int) : Parcelable {
    /** Entered text per cell, [row][column]; null when empty. */
    val entries: Array<Array<String?>> = Array(height) { arrayOfNulls<String>(width) }
    /** Flag bits per cell, [row][column]. */
    val cellFlags: Array<IntArray> = Array(height) { IntArray(width) }

    var elapsed = 0L
    var startTime = 0L
    var lastPlayed = 0L
    var solved = false
    var squaresSolved = 0
    var squaresCheated = 0
    var squaresWrong = 0
    var squaresUnknown = 0
    var cheatedCount: Short = 0

    /**
     * Sized to the crossword's grid. All entries start as null and all flags as 0.
     */
    constructor(crossword: Crossword) : this(crossword.width, crossword.height)

    /**
     * A deep copy: each row is copied, so later changes to either object do not reach the other.
     */
    constructor(other: GameProgress) : this(other.width, other.height) {
        for (r in 0 until height) {
            other.entries[r].copyInto(entries[r])
            other.cellFlags[r].copyInto(cellFlags[r])
        }
        elapsed = other.elapsed
        startTime = other.startTime
        lastPlayed = other.lastPlayed
        solved = other.solved
        squaresSolved = other.squaresSolved
        squaresCheated = other.squaresCheated
        squaresWrong = other.squaresWrong
        squaresUnknown = other.squaresUnknown
        cheatedCount = other.cheatedCount
    }

    /** The player's entry at (row, column), or null. */
    fun entryAt(row: Int, column: Int): String? = entries[row][column]

    override fun describeContents() = 0

    /**
     * Square counts are written as they stand. CrosswordView.state fills them in before a save.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val out = ByteArrayOutputStream()
        GameProgressWriter(out).use { it.write(this) }
        dest.writeByteArray(out.toByteArray())
    }

    companion object {
        /** The bits match CrosswordView's marker display mode. */
        const val FLAG_MARKED = 1
        /**
         * Each flag is its own bit, so a cell can carry several at once.
         */
        const val FLAG_CHEATED = 2
        const val FLAG_WRONG = 4

        @JvmField
        val CREATOR = object : Parcelable.Creator<GameProgress> {
            override fun createFromParcel(source: Parcel): GameProgress =
                    GameProgressReader(ByteArrayInputStream(source.createByteArray())).use { it.read() }

            override fun newArray(size: Int) = arrayOfNulls<GameProgress>(size)
        }
    }
}
