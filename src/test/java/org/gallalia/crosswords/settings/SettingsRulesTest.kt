/*
 * Robolectric tests of settings behaviour: the version-one migration done by
 * Settings.upgradeIfNeeded, the drag and check rules of the manage-views list, and how the option
 * sheet stores a picked value. Each test writes the app's default shared preferences directly,
 * drives the real activity or sheet, and then reads the preferences back to check the result.
 * idle() advances the main looper so that queued UI work runs before anything is asserted, and the
 * @After hook removes the archive age after every test.
 */
package org.gallalia.crosswords.settings

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import java.time.Duration
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import org.gallalia.crosswords.R
import org.gallalia.crosswords.Settings
import org.gallalia.crosswords.activity.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    // Long enough for the list's animation frame to lay out moved rows.
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    // WorkManager keeps the context of the first test in the run, so TidyWorker would keep
    // archiving by an age set here in every later test.
    @After
    fun dropTheArchiveAge() {
        prefs.edit().remove("maint.autoarchive").commit()
    }

    @Test
    fun upgradeMigratesVersionOneSettings() {
        // clear() drops values left by earlier tests, so only the version-one keys exist when the
        // upgrade runs.
        prefs.edit().clear()
                .putInt("meta.version", 1)
                .putString("managerViews", "2,4")
                .putInt("managerLayout", 1)
                .putLong("autoarchive", 86400000L)
                .commit()

        Settings.upgradeIfNeeded(app)

        assertEquals("2,4", prefs.getString("manager.views", null))
        assertEquals(1, prefs.getInt("manager.layout", 0))
        assertEquals(86400000L, prefs.getLong("maint.autoarchive", 0L))
        // A key that was never set is not filled in; a missing keyboard gets 0.
        assertFalse(prefs.contains("maint.autopurge"))
        assertEquals(0, prefs.getInt("keyboard", 1))
        // One call takes version 1 all the way to 3.
        assertEquals(3, prefs.getInt("meta.version", 0))
        for (old in listOf("managerViews", "managerLayout", "autoarchive"))
            assertFalse(old, prefs.contains(old))

        // A stored version of 4, above the 3 the upgrade reaches, makes upgradeIfNeeded throw
        // IllegalStateException, and runCatching catches it so its type can be checked.
        prefs.edit().putInt("meta.version", 4).commit()
        assertTrue(runCatching { Settings.upgradeIfNeeded(app) }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun manageViewsKeepsOneCheckedAndDragsWithinTheCheckedBlock() {
        prefs.edit().putString("manager.views", "6,2").commit()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java,
                Intent("org.gallalia.crosswords.intent.action.EDIT_MANAGER_VIEWS")).setup().get()
        idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container)!!
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // The item ids match the numbers in manager.views, so "6,2" first lists as 6, 2 at the
        // top.
        val ids = { (0 until list.adapter!!.itemCount).map { list.adapter!!.getItemId(it).toInt() } }
        // dragCallback is private, so reflection fetches it, and the test calls onMove directly
        // instead of simulating a touch drag.
        val drag = ManageViewsFragment::class.java.getDeclaredField("dragCallback")
                .apply { isAccessible = true }.get(fragment) as ItemTouchHelper.Callback
        // Scrolling and idling first lays out the row, because findViewHolderForAdapterPosition
        // returns null for rows that are not laid out.
        val holder = { i: Int -> list.scrollToPosition(i); idle(); list.findViewHolderForAdapterPosition(i)!! }
        val click = { i: Int -> holder(i).itemView.performClick(); idle() }

        // Moving row 0 onto row 1 swaps 6,2 into 2,6.
        assertTrue(drag.onMove(list, holder(0), holder(1)))
        assertEquals(listOf(2, 6), ids().take(2))
        // An unchecked row is no drop target.
        assertFalse(drag.onMove(list, holder(0), holder(2)))
        assertEquals(listOf(2, 6, 1), ids().take(3))

        // Clicking row 1 unchecks view 6, which leaves view 2 as the only checked view.
        click(1)
        // The last checked view stays checked.
        click(0)
        assertEquals(2, ids()[0])
        // The stored list is read only after commitNow removes the fragment, so the assertion sees
        // what was saved once the fragment was gone.
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        assertEquals("2", prefs.getString("manager.views", null))
    }

    /**
     * The default goes into the arguments under the Bundle type that matches its Kotlin type, or
     * is left out when null. The method returns whatever the row click threw, or null if it threw
     * nothing.
     */
    private fun pickOption(defaultValue: Any?, value: String): Throwable? {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java,
                Intent("org.gallalia.crosswords.intent.action.EDIT_SETTINGS")).setup().get()
        val sheet = OptionSelectorSheet().apply {
            arguments = Bundle().apply {
                putString("key", "option")
                putInt("valuesResId", R.array.settings_age_values)
                putInt("titlesResId", R.array.settings_age_titles)
                when (defaultValue) {
                    is Long -> putLong("defaultValue", defaultValue)
                    is Boolean -> putBoolean("defaultValue", defaultValue)
                    is Double -> putDouble("defaultValue", defaultValue)
                }
            }
        }
        sheet.show(activity.supportFragmentManager, "optionPane")
        idle()
        val values = app.resources.getStringArray(R.array.settings_age_values)
        // The root's first child is not a value row, so value i sits at child i + 1.
        val row = (sheet.requireView() as ViewGroup).getChildAt(values.indexOf(value) + 1)
        return runCatching { row.performClick(); idle() }.exceptionOrNull()
    }

    @Test
    fun optionSheetStoresByTheDefaultsType() {
        prefs.edit().clear().commit()
        // With a Long default, the picked string "2592000000" is stored as the long 2592000000.
        assertNull(pickOption(604800000L, "2592000000"))
        assertEquals(2592000000L, prefs.getLong("option", 0L))

        // Without a default the value stays a string.
        assertNull(pickOption(null, "86400000"))
        assertEquals("86400000", prefs.getString("option", null))

        // "0".toBoolean() is false; an unknown default type is refused.
        assertNull(pickOption(true, "0"))
        assertFalse(prefs.getBoolean("option", true))
        assertTrue(pickOption(1.5, "0") is RuntimeException)
    }
}
