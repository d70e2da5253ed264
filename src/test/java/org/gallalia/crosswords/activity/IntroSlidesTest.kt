/*
 * On a first start MainActivity launches SlidesActivity. The test opens that intent, checks the
 * three slides and three dots, the first slide's title and visible image, and closes it. A second
 * MainActivity then starts nothing, so the slides show only once.
 */
package org.gallalia.crosswords.activity

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.gallalia.crosswords.R
import org.gallalia.crosswords.widget.DotsView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntroSlidesTest {
    @Test
    fun firstStartShowsTheIntroSlidesOnce() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SlidesActivity::class.java.name, intent.component!!.className)

        val slides = Robolectric.buildActivity(SlidesActivity::class.java, intent).setup().get()
        // The slides are laid out once the looper has run, so the first view holder can be found.
        shadowOf(Looper.getMainLooper()).idle()
        val recycler = slides.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(3, recycler.adapter!!.itemCount)
        assertEquals(3, slides.findViewById<DotsView>(R.id.page_markers).dotCount)
        val first = recycler.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Crosswords on your phone", first.findViewById<TextView>(R.id.slide_title).text.toString())
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.slide_image).visibility)
        slides.findViewById<View>(R.id.close).performClick()
        assertTrue(slides.isFinishing)

        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Null: nothing is started, since the slides were already shown.
        assertNull(shadowOf(again).nextStartedActivity)
    }
}
