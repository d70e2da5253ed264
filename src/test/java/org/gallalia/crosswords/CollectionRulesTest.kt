/*
 * Tests collection rules beneath the main screen: which puzzles FilterActivity lists for each
 * filter code and folder, how SearchQueryBuilder turns a folder and search text into an SQL
 * selection and reads the text from search intents, the string default Bundler applies when there
 * is no saved state, and the rows the search suggestion provider returns. The class extends
 * CollectionBase, whose setup empties the tables before each test. Its store helper gives every
 * puzzle the author X, so each list title reads "<title> X".
 */
package org.gallalia.crosswords

import android.app.SearchManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.bundler.Bundler
import app.bundler.restoreFields
import org.gallalia.crosswords.activity.FilterActivity
import org.gallalia.crosswords.analytics.SearchQueryBuilder
import org.gallalia.crosswords.provider.CrosswordSearchSuggestionProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CollectionRulesTest : CollectionBase() {

    /**
     * Starts FilterActivity for one filter code and folder id, lets the caller add extras through
     * the receiver lambda, and waits until its list shows exactly the given titles in that order.
     */
    private fun filtered(filter: Int, folder: Int, vararg titles: String, extra: Intent.() -> Unit = {}) {
        val intent = Intent(app, FilterActivity::class.java).putExtra("filter", filter).putExtra("folderId", folder)
        Robolectric.buildActivity(FilterActivity::class.java, intent.apply(extra)).setup().get().list().shows(*titles)
    }

    @Test
    fun loaderSelectsByFilterCodeAndFolder() {
        // 3x3 is size rank 0, 15x15 rank 2; the newest date comes first where the order is by date.
        store("Unplayed", status = 0, date = 1000)
        store("Playing", status = 1, date = 3000)
        store("Solved", status = 2, date = 2000, provider = 3, size = 15)
        store("Archived", folder = 2, status = 0, date = 4000)
        // Makes lastUpdated run opposite to date (Unplayed 9000, Solved 8000, Playing 7000), so
        // filter 7, which lists the newest lastUpdated first, gives the reverse of filter 0's
        // newest-date-first order.
        db.execSQL("UPDATE Crosswords SET lastUpdated=10000-date")

        // Filter codes 1, 2 and 4 pick status 0, 1 and 2; 6 lists statuses 0 and 1; 3 and 5 narrow
        // by the provider and size-rank extras; folder 0 takes every folder.
        filtered(1, 1, "Unplayed")
        filtered(2, 1, "Playing")
        filtered(4, 1, "Solved")
        filtered(6, 1, "Playing", "Unplayed")
        filtered(3, 1, "Solved") { putExtra("providerId", 3) }
        filtered(5, 1, "Solved") { putExtra("sizeRank", 2) }
        filtered(7, 1, "Unplayed", "Solved", "Playing")
        filtered(0, 1, "Playing", "Solved", "Unplayed")
        filtered(1, 2, "Archived")
        filtered(0, 0, "Archived", "Playing", "Solved", "Unplayed")
    }

    @Test
    fun searchQueryKeepsPrefixesOffWithoutExtrasAndFiltersTheFolder() {
        val any = "title LIKE ?\nOR author LIKE ?"
        SearchQueryBuilder.buildQuery(0, "cat").run {
            assertEquals(any, selection)
            assertArrayEquals(arrayOf("%cat%", "%cat%"), selectionArgs)
            assertEquals("author ASC,\ntitle ASC", orderBy)
        }
        // Extras are off, so "title:" is searched as text; LIKE wildcards are dropped.
        SearchQueryBuilder.buildQuery(2, "title:c%a_t").run {
            assertEquals("folderId=2 AND ($any)", selection)
            assertArrayEquals(arrayOf("%title:cat%", "%title:cat%"), selectionArgs)
        }
        // An empty term leaves only the folder test and no arguments, and folder 0 with a null
        // term gives no selection at all.
        SearchQueryBuilder.buildQuery(3, "").run {
            assertEquals("folderId=3", selection)
            assertNull(selectionArgs)
        }
        assertNull(SearchQueryBuilder.buildQuery(0, null).selection)

        // The data key prefixes the query only on a VIEW intent: "author" gives "author:Smith",
        // while a SEARCH copy carrying the same extras yields plain "Smith".
        val view = Intent(Intent.ACTION_VIEW).putExtra(SearchManager.QUERY, "Smith")
        assertEquals("Smith", SearchQueryBuilder.extractQuery(view))
        assertEquals("author:Smith", SearchQueryBuilder.extractQuery(view.putExtra(SearchManager.EXTRA_DATA_KEY, "author")))
        assertEquals("Smith", SearchQueryBuilder.extractQuery(Intent(view).setAction(Intent.ACTION_SEARCH)))
    }

    class SavedSearch { @Bundler.BundleKey @Bundler.BundleDefault(string = "cat") var term: String? = null }

    @Test
    fun restoreWithoutSavedStateAppliesTheStringDefault() {
        val saved = SavedSearch()
        (null as Bundle?).restoreFields(saved)
        assertEquals("cat", saved.term)
    }

    @Test
    fun suggestionsListRecentSearchesButNoAuthorsWithoutExtras() {
        store("Cats")
        listOf("cat", "cathedral", "dog").forEach { CrosswordStorage.addRecentSearch(it) }
        val authority = "org.gallalia.crosswords.provider.CrosswordSearch"
        Robolectric.setupContentProvider(CrosswordSearchSuggestionProvider::class.java, authority)
        val uri = Uri.parse("content://$authority/search_suggest_query")

        // The term "ca%t" matches the recent searches cat and cathedral but not dog, and the
        // stored puzzle titled Cats gives no row.
        val rows = app.contentResolver.query(uri, null, null, arrayOf("ca%t"), null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                // Each row is reduced to whether its id in column 0 is negative, then columns 1,
                // 2, 4 and 5 as strings; recent searches come back with negative ids, the history
                // icon, the term twice and a null last column.
                listOf(it.getLong(0) < 0, it.getString(1), it.getString(2), it.getString(4), it.getString(5))
            }.toList()
        }
        val icon = "android.resource://org.gallalia.crosswords/${R.drawable.ic_history}"
        assertEquals(setOf(listOf(true, icon, "cat", "cat", null), listOf(true, icon, "cathedral", "cathedral", null)),
                rows.toSet())
        // Without selection arguments the provider returns no cursor at all.
        assertNull(app.contentResolver.query(uri, null, null, null, null))
        assertEquals("vnd.android.cursor.dir/vnd.android.search.suggest", app.contentResolver.getType(uri))
    }
}
