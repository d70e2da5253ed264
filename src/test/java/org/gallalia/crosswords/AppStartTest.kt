package org.gallalia.crosswords

import android.app.NotificationManager
import androidx.preference.PreferenceManager
import androidx.work.WorkManager
import org.gallalia.crosswords.activity.TipViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What App.onCreate does on a start: settings, workers and the new-tip notification. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * This is the App that Robolectric created and started before the test, so the first start's
     * notification and settings already exist when the test body runs.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val notifications = shadowOf(manager)

    @Test
    fun startSchedulesWorkersMigratesSettingsAndAnnouncesANewTipOnce() {
        // First start (Robolectric created App): the newest tip is announced and opens the tips
        val tipIntent = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals(TipViewActivity::class.java.name, tipIntent.component!!.className)
        assertEquals(R.raw.tips_crossword, tipIntent.getIntExtra("tipResId", 0))
        assertEquals(3L, prefs.getLong("player.lastTipId", 0))
        val workManager = WorkManager.getInstance(app)
        for (name in listOf("alphacross.job.sync", "alphacross.job.tidy")) {
            // Scheduled; a periodic worker may already be running, but never finishes
            assertFalse(workManager.getWorkInfosForUniqueWork(name).get().single().state.isFinished)
        }

        // Next start, over settings of an older version: they are migrated, the tip not repeated
        manager.cancelAll()
        // Settings from version 1 keep the layout under the old key "managerLayout". The upgrade
        // to version 3 must carry its value over to "manager.layout".
        prefs.edit().putInt("meta.version", 1).putInt("managerLayout", 2).commit()
        app.onCreate()
        assertEquals(3, prefs.getInt("meta.version", 0))
        assertEquals(2, prefs.getInt("manager.layout", 0))
        assertTrue(notifications.allNotifications.isEmpty())

        // Tip ids compare as numbers: a lower last id announces again
        prefs.edit().putLong("player.lastTipId", 2).commit()
        // The stored last id is now 2, below the newest tip's 3, so that tip is announced once
        // more.
        app.onCreate()
        assertEquals(1, notifications.allNotifications.size)
    }
}
