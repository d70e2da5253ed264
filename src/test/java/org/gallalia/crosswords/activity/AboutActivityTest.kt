/*
 * Opens AboutActivity through its own ABOUT action and checks the version text and a hidden line
 * that starts out gone. Four clicks on the logo start no animation, while the fifth animates the
 * logo, name, author and version views. After the main looper runs five seconds of posted work,
 * the hidden line becomes visible.
 */
package org.gallalia.crosswords.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.gallalia.crosswords.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    @Test
    fun aboutShowsTheVersionAndTheFifthLogoTapDropsTheViews() {
        val app = RuntimeEnvironment.getApplication()
        // setPackage limits resolution to this app, and the assertion then proves the manifest
        // maps the action to AboutActivity.
        val intent = Intent("org.gallalia.crosswords.intent.action.ABOUT").setPackage(app.packageName)
        assertEquals(AboutActivity::class.java.name,
                app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val activity = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
        val version = activity.findViewById<TextView>(R.id.version)
        val coopsDream = activity.findViewById<TextView>(R.id.coops_dream)
        assertEquals(app.getString(R.string.version_info, "1.0"), version.text.toString())
        // The line is drawn from the coop_things array, so any of its entries passes.
        assertTrue(coopsDream.text.toString() in app.resources.getStringArray(R.array.coop_things))
        assertEquals(View.GONE, coopsDream.visibility)

        val logo = activity.findViewById<View>(R.id.logo)
        repeat(4) { logo.performClick() }
        // version stands for the four views: none animates before the fifth click.
        assertNull(version.animation)
        logo.performClick()
        for (id in listOf(R.id.logo, R.id.name, R.id.author, R.id.version)) {
            assertNotNull(activity.findViewById<View>(id).animation)
        }
        // The background fades, then the line appears
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(View.VISIBLE, coopsDream.visibility)
    }
}
