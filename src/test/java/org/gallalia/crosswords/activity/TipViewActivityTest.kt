/*
 * Follows the one posted notification into TipViewActivity and checks that it pages through three
 * tips, each page playing its clip on a loop. ShadowMediaPlayer must know each clip before
 * playback, so the loop first registers the three raw resources by their android.resource URIs.
 * Opening the activity clears the notification.
 */
package org.gallalia.crosswords.activity

import android.app.NotificationManager
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.gallalia.crosswords.R
import org.gallalia.crosswords.widget.VideoPlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class TipViewActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Reads a private field by reflection, used to reach the MediaPlayer inside the
     * VideoPlayerView.
     */
    private fun Any.field(name: String): Any? =
            javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    @Test
    fun notificationOpensTheTipsEachPlayingItsClipInALoop() {
        for (clip in listOf("tip_long_press", "tip_rebus", "tip_error_tracking")) {
            val id = app.resources.getIdentifier(clip, "raw", app.packageName)
            assertTrue(app.resources.openRawResource(id).use { it.readBytes().isNotEmpty() })
            // Each clip is declared 1000 ms long and prepared with no delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/$id"),
                    ShadowMediaPlayer.MediaInfo(1000, 0))
        }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val intent = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent

        val activity = Robolectric.buildActivity(TipViewActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Opening the tips removes the notification that led here.
        assertTrue(notifications.allNotifications.isEmpty())
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        val counter = activity.findViewById<TextView>(R.id.page)
        assertEquals("1 of 3", counter.text.toString())

        pager.currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("2 of 3", counter.text.toString())
        // Each page carries its position as tag, which is how the second page is found.
        val page = pager.findViewWithTag<View>(1)
        assertEquals("More than one letter", page.findViewById<TextView>(R.id.title).text.toString())
        val description = page.findViewById<TextView>(R.id.description).text.toString()
        // The description comes from markup: Rebus is in the text, but the bold tag is not shown
        // literally.
        assertTrue(description.contains("Rebus") && !description.contains("<b>"))

        val player = page.findViewById<VideoPlayerView>(R.id.video_view)
        // player and then mediaPlayer are private fields, both read through field().
        val mediaPlayer = player.field("player")!!.field("mediaPlayer") as MediaPlayer
        assertTrue(mediaPlayer.isPlaying && mediaPlayer.isLooping)
        player.url = null                           // a player put aside stops playing
        assertFalse(mediaPlayer.isPlaying)
    }
}
