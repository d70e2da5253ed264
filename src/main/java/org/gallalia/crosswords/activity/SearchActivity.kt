/*
 * Runs a crossword search screen on top of FilterActivity. The search term and folder id are read
 * from the launching or new intent, kept across recreation, and handed to the base class as filter
 * arguments. setupSearchView points the search widget back at this activity and attaches the
 * folder id as app search data, so a new query comes back here with the same folder.
 */
package org.gallalia.crosswords.activity

import android.annotation.SuppressLint
import android.app.SearchManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.SearchView
import ui.dialog.bundleOf
import ui.dialog.searchManager
import org.gallalia.crosswords.CrosswordLookup
import org.gallalia.crosswords.CrosswordStorage
import org.gallalia.crosswords.R
import org.gallalia.crosswords.analytics.SearchQueryBuilder

class SearchActivity : FilterActivity() {

    private var searchTerm: String? = null
    private var folderId = 0

    /**
     * Reads the intent again before filling args, so the arguments match the latest term and
     * folder. Non-word characters are stripped from the collection name in the logged path:
     * collection "Daily Mix!" with term "cat" logs "/Manage/DailyMix/Search/cat/".
     */
    override fun configureFromIntent(intent: Intent, args: Bundle): Boolean {
        handleIntent(intent)

        args.putInt("filter", 8)
        args.putString("searchTerm", searchTerm)
        args.putInt("folderId", folderId)

        val collectionName = CrosswordLookup.getCollectionName(folderId)
        val managePath = "/Manage/${collectionName?.replace("\\W".toRegex(), "")}" +
                "/Search/$searchTerm/"
        logScreenView(managePath)

        setTitle(R.string.search)
        return true
    }

    @SuppressLint("RestrictedApi")
    override fun setupSearchView(searchView: SearchView) {
        val componentName = ComponentName(this, SearchActivity::class.java)
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))

        searchTerm?.let {
            searchView.setQuery(it, false)
            searchView.isIconified = false
            searchView.requestFocus()
        }

        // The folder id travels in the submitted search intent under SearchManager.APP_DATA, where
        // handleIntent reads it back.
        searchView.setAppSearchData(bundleOf {
            putInt("folderId", folderId)
        })
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)

        // Default folder, replaced by saved state or by APP_DATA from the intent.
        folderId = 1

        if (savedState != null) {
            searchTerm = savedState.getString("searchTerm")
            folderId = savedState.getInt("folderId")
        } else {
            handleIntent(intent)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return

        handleIntent(intent)
        setIntent(intent)

        // The new term reaches the shown fragment only if it implements OnStringSelectedListener.
        supportFragmentManager.findFragmentById(R.id.container)
                .let { it as? OnStringSelectedListener }
                ?.onStringSelected(searchTerm)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("searchTerm", searchTerm)
        outState.putInt("folderId", folderId)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return

        searchTerm = SearchQueryBuilder.extractQuery(intent)
        // One-character terms are not stored as recent searches.
        if (searchTerm != null && searchTerm!!.length > 1) {
            CrosswordStorage.addRecentSearch(searchTerm!!)
        }

        intent.getBundleExtra(SearchManager.APP_DATA)?.let {
            // Keeps the current folder when the bundle has no folderId key.
            folderId = it.getInt("folderId", folderId)
        }
    }
}
