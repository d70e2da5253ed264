/*
 * Runs SyncJob, SyncWorker and TidyWorker against the app's SQLite storage and notifications, with
 * each provider request answered by SyncTestWeb's route. Before each test, the last-sync time is
 * set to now, Crosswords and Downloads are emptied, and the web route is reset. The route serves a
 * generated puzzle for any .puz URL, titled with that URL, so rows can be matched by title. Each
 * test picks providers by writing subscription ids, runs a sync directly or through a worker, then
 * checks requests, row counts and notification 1. Maintenance ages are removed after each test,
 * since they outlive it through WorkManager.
 */
package org.gallalia.crosswords.service

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.robolectric.RuntimeEnvironment
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import org.gallalia.ararat.core.buildCrossword
import org.gallalia.crosswords.CrosswordLookup
import org.gallalia.crosswords.CrosswordStorage
import org.gallalia.crosswords.R
import org.gallalia.crosswords.Settings
import org.gallalia.crosswords.activity.MainActivity
import org.gallalia.crosswords.authenticator.Authenticator
import org.gallalia.crosswords.kext.getSessionFile
import org.gallalia.crosswords.service.SyncTestWeb.ok
import org.gallalia.crosswords.service.SyncTestWeb.puz
import org.gallalia.crosswords.service.SyncTestWeb.status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = Settings.getPreferences(context)
    private val db get() = CrosswordStorage.database
    /**
     * One day in milliseconds, 86,400,000.
     */
    private val day = 86400000L
    /**
     * The local date daysAgo days back in the given pattern; e.g. ymd(1, "yyMMdd") is yesterday as
     * six digits.
     */
    private fun ymd(daysAgo: Int, pattern: String) = SimpleDateFormat(pattern, Locale.US)
            .format(Calendar.getInstance().apply { add(Calendar.DATE, -daysAgo) }.time)

    @Before
    fun setUp() {
        // A worker scheduled by App at start must not sync what the test subscribes to
        prefs.edit().putLong("lastSyncMillis", System.currentTimeMillis()).commit()
        // Both tables start empty, so each count sees only this test's rows.
        db.delete("Crosswords", null, null)
        db.delete("Downloads", null, null)
        SyncTestWeb.start()
        // Default route: any .puz URL gets a puzzle titled with that URL, anything else a 404.
        SyncTestWeb.route = { url, _ -> if (url.endsWith(".puz")) ok(puz(url)) else status(404) }
    }

    // WorkManager keeps the context of the first test in the run, so TidyWorker would keep
    // archiving and purging by ages set here in every later test.
    @After
    fun dropTheMaintenanceAges() {
        prefs.edit().remove("maint.autoarchive").remove("maint.autopurge").commit()
    }

    /**
     * Stored as comma-joined ids, e.g. subscribe(1, 3, 7) writes "1,3,7"; commit lands it before
     * the sync reads it.
     */
    private fun subscribe(vararg ids: Int) = prefs.edit().putString("subscriptions", ids.joinToString(",")).commit()
    /**
     * The where clause is pasted into the SQL as given; use closes the cursor.
     */
    private fun count(table: String, where: String) = db.rawQuery("SELECT COUNT(*) FROM $table WHERE $where", null)
            .use { it.moveToFirst(); it.getInt(0) }
    /**
     * Notification 1 carries the new-puzzle summary; null when none is posted.
     */
    private fun notification(): Notification? = shadowOf(context.getSystemService(NotificationManager::class.java))
            .getNotification(1)

    @Test
    fun syncStoresNewPuzzlesOnceAndRecordsOldMisses() {
        val today = "https://herbach.dnsalias.com/uc/uc${ymd(0, "yyMMdd")}.puz"
        SyncTestWeb.route = { url, _ -> if (url == today) ok(puz(url)) else status(404) }
        subscribe(3)
        // A row from another provider, backdated a day; the notification below still reports
        // exactly one new puzzle.
        val old = CrosswordStorage.addCrossword(1, 1, buildCrossword { title = "old" })
        db.execSQL("UPDATE Crosswords SET added = ? WHERE _id = ?", arrayOf<Any>(System.currentTimeMillis() - day, old))

        SyncJob(context).syncSelectedNow(checkForNew = true)
        // Seven days of provider 3's backlog, one request each; only today's answers.
        assertEquals(7, SyncTestWeb.requests.size)
        // The title is the URL, as puz() titles each puzzle with it.
        assertEquals(1, count("Crosswords", "providerId = 3 AND title = '$today'"))
        // today's download, and the 404s from before the last two days; yesterday's may not be
        // published yet, so it is tried again
        assertEquals(1, count("Downloads", "crosswordId IS NOT NULL"))
        // Seven days minus today and yesterday leaves five misses recorded.
        assertEquals(5, count("Downloads", "crosswordId IS NULL"))
        // Yesterday gets no Downloads row at all.
        assertEquals(0, count("Downloads", "uid LIKE '%${ymd(1, "yyMMdd")}.puz'"))

        val n = notification()!!
        assertEquals(1, n.number)
        assertEquals(context.getString(R.string.new_puzzles_from_one_f, "Universal Crossword"),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Tapping the notification opens MainActivity on page 1.
        val intent = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals(1, intent.getIntExtra("page", 0))

        SyncTestWeb.requests.clear()
        // Cleared first, so a null notification below means the second run posted nothing.
        SyncJob.cancelNotification(context)
        SyncJob(context).syncSelectedNow(checkForNew = true)
        // Only yesterday is tried again: today is stored and the five misses are recorded.
        assertEquals(1, SyncTestWeb.requests.size)
        assertEquals(1, count("Crosswords", "providerId = 3"))
        assertEquals(null, notification())
    }

    @Test
    fun syncOfThreeProvidersNamesTwoAndCountsTheRest() {
        val nexus = "https://crosswordnexus.com/downloads/"
        SyncTestWeb.route = { url, _ ->
            when {
                // The listing gives date and URL per line, newest first.
                url == nexus + "puzzles.txt" -> ok("2024-01-02,${nexus}b.puz\n2024-01-01,${nexus}a.puz\n")
                url.endsWith(".puz") -> ok(puz(url))
                else -> status(404)
            }
        }
        subscribe(1, 3, 7)
        SyncJob(context).syncSelectedNow(checkForNew = true)

        // Jonesin' is weekly on Thursdays: five of them, seven days apart
        assertEquals(5, count("Crosswords", "providerId = 1"))
        // The last ten characters of a URL are yyMMdd.puz, so take(6) leaves the date; e.g.
        // "240104.puz" gives 240104.
        val thursdays = SyncTestWeb.requests.filter { "Jonesin" in it }.map { SimpleDateFormat("yyMMdd", Locale.US).parse(it.takeLast(10).take(6))!! }
        assertTrue(thursdays.all { Calendar.getInstance().apply { time = it }[Calendar.DAY_OF_WEEK] == Calendar.THURSDAY })
        // Provider 3 is daily: all seven days of its backlog.
        assertEquals(7, count("Crosswords", "providerId = 3"))
        // The older listed puzzle is stored with the date from its listing line.
        assertEquals(1, count("Crosswords", "providerId = 7 AND title = '${nexus}a.puz' AND date IS NOT NULL"))
        assertEquals(2, count("Crosswords", "providerId = 7"))
        // Providers 1 and 3 are named and provider 7 is counted as one more.
        assertEquals(context.getString(R.string.new_puzzles_from_more_f, "Jonesin' Crosswords", "Universal Crossword", 1),
                notification()!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun avcxListingAndSignedDownloads() {
        val year = Calendar.getInstance()[Calendar.YEAR]
        SyncTestWeb.route = { url, _ ->
            when {
                // This year's listing holds two puzzles, one with a space-separated date and one
                // in ISO form with T and Z.
                url.startsWith("https://avxwords.com/api/v1/puzzles?year=$year&limit=10") ->
                    ok("""{"data":[{"attributes":{"date":"$year-03-01 10:00:00"}},{"attributes":{"date":"$year-02-22T10:00:00Z"}}]}""")
                // The previous year is asked for 10 - 2 = 8, the rest of the ten after this year's
                // two.
                url.startsWith("https://avxwords.com/api/v1/puzzles?year=${year - 1}&limit=8") ->
                    ok("""{"data":[{"attributes":{"date":"${year - 1}-12-01 10:00:00"}}]}""")
                // Downloads carry the credentials as query parameters, the email URL-encoded with
                // @ as %40.
                url.contains(".puz?email=me%40x&password=pw") -> ok(puz(url))
                else -> status(404)
            }
        }
        Authenticator.Session(mapOf("avcxUsername" to "me@x", "avcxPassword" to "pw"))
                .save(CrosswordLookup.getProvider(6)!!.getSessionFile())
        subscribe(6)
        // Without checkForNew, unlike the tests above.
        SyncJob(context).syncSelectedNow()

        // Two puzzles from this year and one from last year.
        assertEquals(3, count("Crosswords", "providerId = 6"))
        // The title (the URL) has the date as the file name, followed by the query.
        assertEquals(1, count("Crosswords", "title LIKE '%/$year-03-01.puz?%'"))
    }

    @Test
    fun nytNeedsSessionAndLoginFailureDeletesIt() {
        val errors = mutableListOf<Intent>()
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) { errors += intent }
        }, IntentFilter("org.gallalia.crosswords.intent.action.SyncAuthError"))
        val cookies = mutableListOf<String?>()
        // Records each request's Cookie header and answers 403 Forbidden.
        SyncTestWeb.route = { _, r -> cookies += r.getHeader("Cookie"); status(403, "Forbidden") }
        subscribe(2)

        // With no session file, the sync makes no request and broadcasts one auth error.
        SyncJob(context).syncSelectedNow()
        // Local broadcasts reach receivers through the main looper, so it must run before
        // counting.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, errors.size)
        assertTrue(SyncTestWeb.requests.isEmpty())

        val file = CrosswordLookup.getProvider(2)!!.getSessionFile()
        Authenticator.Session(mapOf("NYT-S" to "a+b=")).save(file)
        SyncJob(context).syncSelectedNow()
        // Exactly one request, with the NYT-S value sent raw.
        assertEquals(listOf("NYT-S=a+b="), cookies)
        // The 403 counts as a login failure, and the session file is deleted.
        assertFalse(file.exists())
        // The failure leaves no Downloads row; a where clause of 1 counts every row.
        assertEquals(0, count("Downloads", "1"))
    }

    /**
     * Builds WorkerParameters by hand from WorkManager's own executors and database, so a worker
     * can be constructed and doWork called directly without enqueueing; each call gets a random
     * id, empty input, no tags and run attempt 0.
     */
    private fun params(): WorkerParameters {
        val wm = WorkManagerImpl.getInstance(context)
        return WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0,
                wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory,
                WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
                WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor))
    }

    @Test
    fun syncWorkerSyncsOnlyOnceTheIntervalHasPassed() {
        subscribe(3)
        // Five hours since the last sync is too soon: no request is made.
        prefs.edit().putLong("lastSyncMillis", System.currentTimeMillis() - 5 * 3600000L).commit()
        SyncWorker(context, params()).doWork()
        assertTrue(SyncTestWeb.requests.isEmpty())

        // Seven hours is past the interval, so this run syncs provider 3's full backlog of seven.
        prefs.edit().putLong("lastSyncMillis", System.currentTimeMillis() - 7 * 3600000L).commit()
        SyncWorker(context, params()).doWork()
        assertEquals(7, count("Crosswords", "providerId = 3"))
        assertTrue(notification() != null)
    }

    @Test
    fun tidyWorkerArchivesAndPurgesByTheMaintAges() {
        val now = System.currentTimeMillis()
        // Adds a provider-3 row in the given folder and backdates lastUpdated by age.
        fun row(folder: Long, age: Long) = CrosswordStorage.addCrossword(folder, 3, buildCrossword { title = "t" })
                .also { db.execSQL("UPDATE Crosswords SET lastUpdated = ? WHERE _id = ?", arrayOf<Any>(now - age, it)) }
        val oldPlaying = row(1, 10 * day)
        val newPlaying = row(1, day)
        val oldTrash = row(3, 10 * day)
        val newTrash = row(3, day)
        // Both ages are five days, so the ten-day rows qualify and the one-day rows do not.
        prefs.edit().putLong("maint.autoarchive", 5 * day).putLong("maint.autopurge", 5 * day).commit()

        TidyWorker(context, params()).doWork()
        // Null once the row is gone.
        fun folder(id: Long) = db.rawQuery("SELECT folderId FROM Crosswords WHERE _id = $id", null)
                .use { if (it.moveToFirst()) it.getInt(0) else null }
        // The old folder-1 row moves to folder 2, the old folder-3 row is deleted, and both
        // one-day rows stay.
        assertEquals(listOf(2, 1, null, 3), listOf(oldPlaying, newPlaying, oldTrash, newTrash).map { folder(it) })
        // The run stamps its own time.
        assertTrue(prefs.getLong("lastTidyMillis", 0) >= now)
    }
}
