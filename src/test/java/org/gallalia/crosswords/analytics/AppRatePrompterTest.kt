/*
 * Checks when the app-rate prompt appears, using the due time stored under nextAppRatePromptMillis
 * in the default preferences. A first launch of MainActivity shows no dialog and only stores a
 * time a day ahead. The loop then forces that time into the past, brings the activity back, waits
 * for the dialog and clicks one button. Neutral and negative move the time on by three days and
 * four weeks. Positive stores Long.MAX_VALUE and opens the store's web page, the only handler
 * registered.
 */
package org.gallalia.crosswords.analytics

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import java.time.Duration
import org.gallalia.crosswords.R
import org.gallalia.crosswords.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppRatePrompterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * One hour in milliseconds, 3,600,000; every delay below is a multiple of it.
     */
    private val hour = 60 * 60 * 1000L

    /**
     * Moves the main looper's clock on by the given seconds and runs each task posted in that
     * span; each launch gets two seconds for the prompt to appear.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Passes when the stored time lies in [from + delay, now + delay], so a write made anywhere
     * between from and the check is accepted; e.g. from = 1,000 with delay = hour allows 3,601,000
     * up to now + 3,600,000. A missing key reads as 0 and fails.
     */
    private fun assertPromptIn(from: Long, delay: Long) {
        val at = prefs.getLong("nextAppRatePromptMillis", 0)
        assertTrue("$at", at >= from + delay && at <= System.currentTimeMillis() + delay)
    }

    @Test
    fun firstStartSchedulesThePromptAndEachButtonReschedulesIt() {
        val start = System.currentTimeMillis()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(2)
        assertNull(ShadowDialog.getLatestDialog())
        assertPromptIn(start, 24 * hour)

        // No store app answers the market link: Rate opens the web page
        val web = Uri.parse("https://play.google.com/store/apps/details?id=org.gallalia.crosswords")
        // With checkActivities on, Robolectric's startActivity throws for an intent that nothing
        // resolves, so only the web URI registered next can open.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, web),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "web"; name = "Web" } })

        // Positive comes last: its delay of 0 skips the range check, and the checks after the loop
        // read what it left behind.
        for ((button, delay) in listOf(DialogInterface.BUTTON_NEUTRAL to 72 * hour,
                DialogInterface.BUTTON_NEGATIVE to 28 * 24 * hour, DialogInterface.BUTTON_POSITIVE to 0L)) {
            // A due time of 1 ms is long past, so the next resume finds the prompt due; commit
            // stores it before the activity reads it.
            prefs.edit().putLong("nextAppRatePromptMillis", 1).commit()
            val shown = System.currentTimeMillis()
            // Cycling the same activity back to the foreground repeats the due check without a
            // fresh launch.
            main.pause().stop().restart().start().resume()
            idle(2)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(app.getString(R.string.if_you_enjoy_please_rate),
                    dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            // Dismissed without a button, it comes back in six hours
            assertPromptIn(shown, 6 * hour)
            dialog.getButton(button).performClick()
            // Runs only the tasks already due, such as the click's handling.
            idle(0)
            if (delay > 0) assertPromptIn(shown, delay)
        }
        // Rate stores Long.MAX_VALUE, so the prompt never comes due again.
        assertEquals(Long.MAX_VALUE, prefs.getLong("nextAppRatePromptMillis", 0))
        assertEquals(web, shadowOf(main.get()).nextStartedActivity.data)
    }
}
