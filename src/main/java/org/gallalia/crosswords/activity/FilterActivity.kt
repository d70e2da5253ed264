/*
 * Shows one crossword list picked by intent extras. onCreate hands a fresh Bundle to
 * configureFromIntent, which copies the extras into it, sets the title and logs a screen view.
 * That Bundle then becomes the arguments of the CrosswordManagerFragment in the container. Both
 * hooks are open, so a subclass can read other extras, end the activity by returning false, or
 * point search elsewhere.
 */
package org.gallalia.crosswords.activity

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import org.gallalia.crosswords.CrosswordLookup
import org.gallalia.crosswords.R
import org.gallalia.crosswords.analytics.TrackerUtils
import org.gallalia.crosswords.kext.findSearchView
import org.gallalia.crosswords.settings.CrosswordManagerFragment
import ui.dialog.searchManager

/**
 * Shows one CrosswordManagerFragment for the filter, folder, source or size in the intent.
 */
open class FilterActivity : BaseActivity() {

    open fun configureFromIntent(intent: Intent, args: Bundle): Boolean {
        // Missing extras fall back to filter 0, folder 1, and -1 for both provider and size rank.
        val filter = intent.getIntExtra("filter", 0)
        args.putInt("filter", filter)
        args.putInt("folderId", intent.getIntExtra("folderId", 1))
        args.putInt("providerId", intent.getIntExtra("providerId", -1))
        args.putInt("sizeRank", intent.getIntExtra("sizeRank", -1))

        // Filter 3 is titled by source and 5 by size; e.g. filter 3 with providerId 7 asks for the
        // source title of 7, while any other filter uses the sort title of the filter code itself.
        title = when (filter) {
            3 -> CrosswordLookup.getSourceTitle(args.getInt("providerId"))
            5 -> CrosswordLookup.getTextSizeTitle(args.getInt("sizeRank"))
            else -> CrosswordLookup.getSortTitle(filter)
        }
        // Runs after the title is chosen, so the logged path carries it.
        logScreenView("/Manage/${CrosswordLookup.getCollectionName(args.getInt("folderId"))}/$title/")
        return true
    }

    open fun setupSearchView(searchView: SearchView) {
        searchView.setSearchableInfo(searchManager.getSearchableInfo(ComponentName(this, SearchActivity::class.java)))
    }

    fun logScreenView(path: String) {
        TrackerUtils.logEventWithBlock("screenView") { it.putString("path", path) }
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        setContentView(R.layout.activity_filter)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val args = Bundle()
        if (!configureFromIntent(intent, args)) return finish()

        // After recreation the container already holds the restored fragment with its own
        // arguments, so a new one is added only on a first start.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, CrosswordManagerFragment().apply { arguments = args })
                    .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_filter, menu)
        menu.findSearchView(R.id.menu_search)?.let { setupSearchView(it) }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
