/*
 * Opens ImportActivity on file URIs and checks what it does with a valid puzzle, an untitled one,
 * an unparsable file and a missing one. setUp makes AsyncTask work run at once on the calling
 * thread and grants storage read permission, so open() needs only one looper idle before the
 * screen shows the parsed title or an error. Importing stores the puzzle, starts CrosswordActivity
 * with the new row's id, and finishes.
 */
package org.gallalia.crosswords.activity

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import org.gallalia.ararat.io.PuzMaker
import org.gallalia.crosswords.CrosswordStorage
import org.gallalia.crosswords.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class ImportActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Running tasks inline lets the import's background read finish within setup.
        ShadowPausedAsyncTask.overrideExecutor(Executor { it.run() })
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    private fun open(file: File): ImportActivity =
            Robolectric.buildActivity(ImportActivity::class.java,
                    Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get()
                    .also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun importStoresThePuzzleAndPlayOpensTheStoredCopy() {
        // PuzMaker writes a valid puzzle with the given title into the cache directory.
        val file = File(app.cacheDir, "import.puz").apply {
            writeBytes(PuzMaker.puz(PuzMaker.grid, listOf("Pet", "Fish", "Article", "Upon"), title = "Imported"))
        }
        val first = open(file)
        assertEquals("Imported", first.title)

        // menu_import stores the puzzle and starts play on the stored row.
        first.onOptionsItemSelected(RoboMenuItem(R.id.menu_import))
        val started = shadowOf(first).nextStartedActivity
        assertEquals(CrosswordActivity::class.java.name, started.component!!.className)
        val id = started.getLongExtra("crosswordId", -1)
        assertEquals("Imported", CrosswordStorage.getCrossword(id)!!.title)
        assertTrue(first.isFinishing)

        // The same URI again finds the stored copy through Downloads, without reading the file
        file.delete()
        val second = open(file)
        // menu_play must start the id stored the first time, not a new row.
        second.onOptionsItemSelected(RoboMenuItem(R.id.menu_play))
        assertEquals(id, shadowOf(second).nextStartedActivity.getLongExtra("crosswordId", -1))
    }

    @Test
    fun untitledImportIsStoredAndSharedUnderTheImportedSource() {
        val file = File(app.cacheDir, "untitled.puz").apply {
            writeBytes(PuzMaker.puz(PuzMaker.grid, listOf("Pet", "Fish", "Article", "Upon"), title = ""))
        }
        val activity = open(file)
        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_import))
        val started = shadowOf(activity).nextStartedActivity
        // An empty title does not stop the import.
        assertTrue(CrosswordStorage.getCrossword(started.getLongExtra("crosswordId", -1)) != null)

        val play = Robolectric.buildActivity(CrosswordActivity::class.java, started).setup().get()
        play.onOptionsItemSelected(RoboMenuItem(R.id.menu_share))
        shadowOf(Looper.getMainLooper()).idle()
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The share text ends with (Imported), the source given to this untitled import.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("(Imported)"))
    }

    @Test
    fun badAndMissingFilesShowTheirMessages() {
        val bad = File(app.cacheDir, "bad.puz").apply { writeText("This is not an Across Lite puzzle file at all.") }
        val missing = File(app.cacheDir, "missing.puz")

        // Text that is not a puzzle fails to parse and a file never written is not found; each
        // shows its own message in progress_message.
        for ((file, message) in listOf(bad to R.string.import_parsing_error, missing to R.string.import_file_not_found)) {
            val activity = open(file)
            assertEquals(app.getString(message), activity.findViewById<TextView>(R.id.progress_message).text.toString())
        }
    }
}
