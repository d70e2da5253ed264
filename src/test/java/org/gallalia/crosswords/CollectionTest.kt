/*
 * Drives the collection screens under Robolectric: MainActivity's tabs, folder spinner, card
 * menus, selection mode, trash, layouts, source page, sync feedback and start intents, along with
 * SearchActivity and FilterActivity. CollectionBase, which CollectionRulesTest also extends,
 * clears the Crosswords and RecentSearches tables and any leftover snackbar before each test. It
 * stores puzzles through CrosswordStorage and reads single columns back with raw SQL. Because
 * lists fill in asynchronously, checks go through waitFor, which idles the main looper until a
 * condition holds; list finds a page's RecyclerView and shows waits for its titles in order.
 */
package org.gallalia.crosswords

import android.app.NotificationManager
import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.Window
import android.widget.PopupMenu
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.gallalia.ararat.core.Crossword
import org.gallalia.ararat.core.buildCrossword
import org.gallalia.crosswords.activity.CrosswordActivity
import org.gallalia.crosswords.activity.FilterActivity
import org.gallalia.crosswords.activity.MainActivity
import org.gallalia.crosswords.activity.SearchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration

/**
 * Material's SnackbarManager outlives each test, so a snackbar still up when an earlier test ended
 * stays current, and a new one queues behind it, held only weakly, where a garbage collection drops
 * it. Tests that read a snackbar start with none current or queued.
 */
fun clearSnackbarQueue() {
    // getInstance is static, so it is invoked with a null receiver; both private fields are opened
    // with isAccessible before being cleared.
    val manager = Class.forName("com.google.android.material.snackbar.SnackbarManager")
    val instance = manager.getDeclaredMethod("getInstance").apply { isAccessible = true }.invoke(null)
    for (field in listOf("currentSnackbar", "nextSnackbar"))
        manager.getDeclaredField(field).apply { isAccessible = true }.set(instance, null)
}

/** Helpers shared by the collection tests: puzzles stored through CrosswordStorage, waiting, lists. */
open class CollectionBase {
    /**
     * These are getters rather than stored values, so each access reads the application and
     * database current at that moment.
     */
    protected val app get() = RuntimeEnvironment.getApplication()
    protected val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    protected val db get() = CrosswordStorage.database

    @Before
    fun clean() {
        db.delete("Crosswords", null, null)
        db.delete("RecentSearches", null, null)
        // This is written before any activity starts, so every test sees main.introShown already
        // true.
        prefs.edit().putBoolean("main.introShown", true).apply()
        clearSnackbarQueue()
    }

    protected fun store(title: String, folder: Long = 1, provider: Long = 2, size: Int = 3,
                        status: Int = 0, date: Long = 0, playTime: Long = 0): Long {
        val id = CrosswordStorage.addCrossword(folder, provider, buildCrossword {
            width = size; height = size; this.title = title; author = "X"; this.date = date
            cells = Array(size) { Array<Crossword.Cell?>(size) { Crossword.Cell("A") } }
        })
        // Status and play time are written with SQL after the insert, keyed by the id addCrossword
        // returned; every stored puzzle has author X and all cells "A".
        db.execSQL("UPDATE Crosswords SET status=?, playTimeMillis=? WHERE _id=?", arrayOf<Any>(status, playTime, id))
        return id
    }

    protected fun column(id: Long, col: String): Long? =
            db.rawQuery("SELECT $col FROM Crosswords WHERE _id=?", arrayOf(id.toString())).use {
                // Returns null both when no row has that id and when the column is NULL, so
                // column(id, "_id") tells whether the row still exists.
                if (!it.moveToFirst() || it.isNull(0)) null else it.getLong(0)
            }

    protected fun waitFor(what: String, cond: () -> Boolean) {
        // Runs up to 300 rounds of idling the main looper and sleeping 10 ms, about three seconds,
        // before failing; the sleep lets work off the main thread progress between rounds.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    protected fun FragmentActivity.list(page: Int? = null): RecyclerView {
        // With no page given, the fragment in R.id.container is used, as in FilterActivity and
        // SearchActivity; otherwise the pager page's fragment is found under the tag
        // FragmentPagerAdapter gives it, built from the pager id and the page's item id.
        val f = if (page == null) supportFragmentManager.findFragmentById(R.id.container)!!
        else supportFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:" +
                (findViewById<ViewPager>(R.id.pager).adapter as FragmentPagerAdapter).getItemId(page))!!
        return f.requireView().findViewById(R.id.recycler_view)
    }

    /**
     * Reads only the children the RecyclerView has laid out, skipping any that lack the given
     * TextView.
     */
    protected fun RecyclerView.texts(id: Int = R.id.crossword_title) = (0 until childCount)
            .mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    protected fun RecyclerView.shows(vararg titles: String): RecyclerView {
        // Expected texts carry the author X that store gives every puzzle; passing no titles waits
        // for an empty list.
        val expected = titles.map { "$it X" }
        waitFor("$expected in the list") { texts() == expected }
        return this
    }
}

@RunWith(RobolectricTestRunner::class)
class CollectionTest : CollectionBase() {
    /**
     * setup takes the activity through creation to a visible, resumed state before it is returned.
     */
    private fun main(intent: Intent = Intent(app, MainActivity::class.java)) =
            Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun MainActivity.folder(index: Int) {
        // Spinner indexes 0, 1 and 2 show folders 1, 2 and 3 (collection, archives, trash), as
        // switchesFolders checks.
        findViewById<Spinner>(R.id.folder_spinner).setSelection(index)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Opens the overflow of one row on page 0, checks that the item is visible, then calls the
     * popup's click listener directly with it.
     */
    private fun MainActivity.popup(row: Int, item: Int) {
        list(0).getChildAt(row).findViewById<View>(R.id.more_options).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        assertTrue(popup.menu.findItem(item).isVisible)
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    }

    private fun MainActivity.snackbarAction(): TextView {
        // Advances the looper clock by half a second so the snackbar has been shown before its
        // action view is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        return findViewById(com.google.android.material.R.id.snackbar_action)
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startShowsTheCollectionPages() {
        store("Alpha", date = 1000); store("Bravo", date = 2000); store("Old", folder = 2)
        val activity = main()
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        // With no manager.views setting the tabs follow views 6, 2, 4 and 3; page 0 lists folder
        // 1's puzzles newest date first and leaves out Old in folder 2.
        assertEquals(listOf(6, 2, 4, 3).map { CrosswordLookup.getSortTitle(it) },
                (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val folders = activity.findViewById<Spinner>(R.id.folder_spinner).adapter
        assertEquals(listOf(R.string.collection, R.string.archives, R.string.trash).map { app.getString(it) },
                (0 until folders.count).map { folders.getItem(it).toString() })
        activity.list(0).shows("Bravo", "Alpha")
    }

    @Test
    fun titleWithoutAuthorShowsAloneAndNoTitleShowsUntitled() {
        val quiet = store("Quiet Corner", date = 2)
        store("", date = 1)
        // A NULL author shows the title alone and an empty title shows the untitled string; the
        // texts are compared directly because shows would add the author.
        db.execSQL("UPDATE Crosswords SET author = NULL WHERE _id = ?", arrayOf<Any>(quiet))
        val list = main().list(0)
        waitFor("the titles") { list.texts() == listOf("Quiet Corner", app.getString(R.string.untitled)) }
    }

    @Test
    fun opensAPuzzleFromItsCard() {
        val id = store("Alpha")
        val activity = main()
        activity.list(0).shows("Alpha").getChildAt(0).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(CrosswordActivity::class.java.name, started.component!!.className)
        // The card starts CrosswordActivity with the row id as its crosswordId extra.
        assertEquals(id, started.getLongExtra("crosswordId", 0))
    }

    @Test
    fun switchesFolders() {
        store("Alpha"); store("Old", folder = 2); store("Gone", folder = 3)
        val activity = main()
        activity.list(0).shows("Alpha")
        activity.folder(1)
        activity.list(0).shows("Old")
        // Page 1 holds view 2, which lists status 1 puzzles, so folder 2's Old, stored with status
        // 0, does not appear there.
        activity.list(1).shows()
        activity.folder(2)
        activity.list(0).shows("Gone")
    }

    @Test
    fun movesAPuzzleFromItsMenuWithUndo() {
        val id = store("Alpha")
        val activity = main()
        activity.list(0).shows("Alpha")
        activity.popup(0, R.id.menu_archive)
        // Archiving moves the row to folder 2 and the snackbar's undo puts it back in 1; delete
        // moves it to 3, and from the trash or the archives the undelete and unarchive items
        // return it to 1.
        assertEquals(2L, column(id, "folderId"))
        activity.list(0).shows()
        activity.snackbarAction().performClick()
        assertEquals(1L, column(id, "folderId"))
        activity.list(0).shows("Alpha")

        activity.popup(0, R.id.menu_delete)
        assertEquals(3L, column(id, "folderId"))
        activity.folder(2)
        activity.list(0).shows("Alpha")
        activity.popup(0, R.id.menu_undelete)
        assertEquals(1L, column(id, "folderId"))
        activity.folder(0)
        activity.list(0).shows("Alpha")
        activity.popup(0, R.id.menu_archive)
        activity.folder(1)
        activity.list(0).shows("Alpha")
        activity.popup(0, R.id.menu_unarchive)
        assertEquals(1L, column(id, "folderId"))
    }

    @Test
    fun resetsAPuzzlesProgress() {
        val id = store("Alpha", status = 1, playTime = 5000)
        val activity = main()
        activity.list(0).shows("Alpha")
        activity.popup(0, R.id.menu_reset_puzzle)
        confirm()
        assertEquals(0L, column(id, "status"))
        // Resetting sets the status to 0 and clears playTimeMillis to NULL.
        assertEquals(null, column(id, "playTimeMillis"))
    }

    @Test
    fun selectsAllInActionModeAndMovesThem() {
        val ids = listOf(store("Alpha", date = 1), store("Bravo", date = 2), store("Charlie", date = 3))
        val activity = main()
        val list = activity.list(0).shows("Charlie", "Bravo", "Alpha")
        // A long click starts selection mode, which hides the tabs; deleting the whole selection
        // moves all three rows to folder 3, and the tabs show again.
        list.getChildAt(0).performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tabs).visibility)
        activity.findViewById<View>(R.id.menu_select_all).performClick()
        activity.findViewById<View>(R.id.menu_delete).performClick()
        assertEquals(listOf(3L, 3L, 3L), ids.map { column(it, "folderId") })
        list.shows()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tabs).visibility)
    }

    @Test
    fun emptiesTheTrashAfterConfirming() {
        val id = store("Gone", folder = 3)
        val activity = main()
        activity.folder(2)
        activity.list(0).shows("Gone")
        // A throwaway PopupMenu supplies a Menu on which to run the activity's create and prepare
        // steps, checking that the trash folder offers the empty-trash item.
        val menu = PopupMenu(activity, View(activity)).menu
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)
        assertTrue(menu.findItem(R.id.menu_empty_trash).isVisible)
        shadowOf(activity).clickMenuItem(R.id.menu_empty_trash)
        confirm()
        activity.list(0).shows()
        // The row is deleted rather than moved: no row with that id is left.
        assertEquals(null, column(id, "_id"))
    }

    @Test
    fun showsRowsWhenTheLayoutIsRows() {
        store("Alpha")
        val cards = main().list(0).shows("Alpha").getChildAt(0) as LinearLayout
        assertEquals(LinearLayout.VERTICAL, cards.orientation)
        // The layout setting is read when the next activity is built: 1 gives horizontal rows,
        // while the default gives vertical cards.
        prefs.edit().putInt("manager.layout", 1).apply()
        val rows = main().list(0).shows("Alpha").getChildAt(0) as LinearLayout
        assertEquals(LinearLayout.HORIZONTAL, rows.orientation)
    }

    @Test
    fun eachTabShowsItsOwnViewAfterTheViewsChange() {
        store("Alpha", date = 1); store("Bravo", status = 1, date = 2)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().list(0).shows("Bravo", "Alpha")
        // Changing manager.views and cycling the same activity through stop and restart rebuilds
        // the tabs, so tab 0 becomes view 1 and lists only the status 0 Alpha.
        prefs.edit().putString("manager.views", "1,5,0").apply()
        controller.pause().stop().restart().start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        assertEquals(CrosswordLookup.getSortTitle(1), tabs.getTabAt(0)!!.text.toString())
        activity.list(0).shows("Alpha")
    }

    @Test
    fun bySourcePageCountsPuzzlesAndOpensOneSource() {
        store("Alpha", date = 1); store("Bravo", date = 2); store("Other", provider = 3)
        val activity = main()
        // Page 3 is view 3, which lists one row per provider: providers 2 and 3 in that order,
        // with the first counting two puzzles.
        activity.findViewById<ViewPager>(R.id.pager).currentItem = 3
        val sets = activity.list(3)
        val nyt = CrosswordLookup.getSourceTitle(2)!!
        waitFor("sources") { sets.texts(R.id.provider_name) == listOf(nyt, CrosswordLookup.getSourceTitle(3)) }
        assertEquals(app.resources.getQuantityString(R.plurals.puzzles_count, 2, 2),
                sets.texts(R.id.puzzle_count)[0])
        assertEquals(4, sets.adapter!!.itemCount) // two sources between two endcaps
        (0 until sets.childCount).map { sets.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.provider_name)?.text == nyt }.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(FilterActivity::class.java.name, intent.component!!.className)

        val filter = Robolectric.buildActivity(FilterActivity::class.java, intent).setup().get()
        assertEquals(nyt, filter.title.toString())
        filter.list().shows("Bravo", "Alpha")
    }

    @Test
    fun searchesByText() {
        store("Alpha"); store("Bravo"); store("Alpine", folder = 2)
        val search = Intent(app, SearchActivity::class.java).setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "alp")
                .putExtra(SearchManager.APP_DATA, Bundle().apply { putInt("folderId", 1) })
        val controller = Robolectric.buildActivity(SearchActivity::class.java, search).setup()
        assertEquals(app.getString(R.string.search), controller.get().title.toString())
        controller.get().list().shows("Alpha")
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { "/Manage/Collection/Search/alp/" in it.msg })
        controller.newIntent(Intent(search).putExtra(SearchManager.QUERY, "bra"))
        controller.get().list().shows("Bravo")
        val recent = db.rawQuery("SELECT term FROM RecentSearches ORDER BY term", null)
                .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        assertEquals(listOf("alp", "bra"), recent)
    }

    @Test
    fun emptyCollectionOffersSubscriptions() {
        val activity = main()
        val page = activity.list(0).parent as View
        // With no puzzles stored the page shows its empty view, whose button asks to edit
        // subscriptions.
        waitFor("empty view") { page.findViewById<View>(R.id.empty_view_container).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.not_subscribed),
                page.findViewById<TextView>(R.id.empty_message).text.toString())
        page.findViewById<View>(R.id.empty_select_subs).performClick()
        assertEquals("org.gallalia.crosswords.intent.action.EDIT_SUBSCRIPTIONS",
                shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun showsSyncAndOffersSignInOnAuthError() {
        val activity = main()
        val progress = activity.findViewById<View>(R.id.sync_progress)
        // Sync progress follows the local broadcasts: it is visible after SyncStarted and hidden
        // after SyncEnded, and the auth error leaves a snackbar whose action opens the
        // subscriptions editor.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_sync_now))
        val lbm = LocalBroadcastManager.getInstance(app)
        lbm.sendBroadcast(Intent("org.gallalia.crosswords.intent.action.SyncStarted"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, progress.visibility)
        lbm.sendBroadcast(Intent("org.gallalia.crosswords.intent.action.SyncEnded"))
        lbm.sendBroadcast(Intent("org.gallalia.crosswords.intent.action.SyncAuthError"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, progress.visibility)
        activity.snackbarAction().performClick()
        assertEquals("org.gallalia.crosswords.intent.action.EDIT_SUBSCRIPTIONS",
                shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun pageOpensTheTabOfItsViewOrTheFirst() {
        val nm = app.getSystemService(NotificationManager::class.java)
        // A notification with id 1 is posted first, so the test can check that starting with a
        // page extra cancels it.
        nm.notify(1, NotificationCompat.Builder(app, "default").setSmallIcon(R.drawable.ic_notification).build())
        // The notification's view 1 (Unplayed) is not among the default views 6,2,4,3
        val activity = main(Intent(app, MainActivity::class.java).putExtra("page", 1))
        assertEquals(0, activity.findViewById<ViewPager>(R.id.pager).currentItem)
        // View 4 is third among 6, 2, 4 and 3, so page 4 opens pager item 2; the start also leaves
        // nextAppRatePromptMillis set.
        assertEquals(2, main(Intent(app, MainActivity::class.java).putExtra("page", 4))
                .findViewById<ViewPager>(R.id.pager).currentItem)
        assertNull(shadowOf(nm).getNotification(1))
        assertFalse(prefs.getLong("nextAppRatePromptMillis", 0) == 0L)
    }
}
