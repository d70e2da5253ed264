/*
 * Hosts the crossword collection as tabbed pages, one per view code read from the preferences, all
 * scoped to the folder picked in a toolbar spinner. Each page is a fragment built with its view
 * code and the current folderId. Changing the folder pushes the new id to every attached fragment
 * that implements OnIndexSelectedListener and rebuilds the menu so search follows it. A local
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, drives the sync bar
 * and offers sign-in on an auth error. The view list and layout setting are read at creation and
 * checked again on each restart.
 */
package org.gallalia.crosswords.activity

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.view.ext.expandIf
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import org.gallalia.crosswords.App
import org.gallalia.crosswords.CrosswordLookup
import org.gallalia.crosswords.R
import org.gallalia.crosswords.analytics.AppRatePrompter
import org.gallalia.crosswords.kext.findSearchView
import org.gallalia.crosswords.service.SyncJob
import org.gallalia.crosswords.settings.CrosswordManagerFragment
import org.gallalia.crosswords.settings.SetManagerFragment
import ui.dialog.localBroadcastManager
import ui.dialog.searchManager

/**
 * The collection: one page per manager view, all showing the folder picked in the toolbar.
 */
class MainActivity : BaseActivity(), CrosswordManagerFragment.ActionModeListener {

    private lateinit var pager: ViewPager
    private lateinit var tabs: TabLayout
    private lateinit var syncProgress: ProgressBar
    /**
     * View codes in tab order; a pager position indexes this list.
     */
    private var views = listOf<Int>()
    /**
     * Kept only so onRestart can spot a changed layout setting.
     */
    private var layout = 0
    /**
     * Folder 1 to 3, always spinner position plus one; saved across recreation.
     */
    private var folderId = 1

    /**
     * Each registered broadcast refreshes the sync bar; only the auth-error action also shows a
     * snackbar whose button opens the subscriptions screen.
     */
    private val syncReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "org.gallalia.crosswords.intent.action.SyncAuthError") {
                Snackbar.make(pager, R.string.session_has_expired_please_sign_in_again, Snackbar.LENGTH_LONG)
                        .setAction(R.string.sign_in) {
                            startActivity(Intent("org.gallalia.crosswords.intent.action.EDIT_SUBSCRIPTIONS"))
                        }
                        .show()
            }
            updateSyncIndicator()
        }
    }

    /**
     * Entries that are not integers are dropped, so "6,x,4" gives [6, 4]; with no stored value
     * there are four tabs: 6, 2, 4, 3.
     */
    private fun readViews() = prefs.getString("manager.views", "6,2,4,3")!!
            .split(',')
            .mapNotNull { it.toIntOrNull() }

    private fun updateSyncIndicator() {
        syncProgress.expandIf(App.getInstance().isSyncing)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        pager = findViewById(R.id.pager)
        tabs = findViewById(R.id.tabs)
        syncProgress = findViewById(R.id.sync_progress)
        // A fresh start uses folder 1; a recreation restores the one saved in onSaveInstanceState.
        folderId = savedInstanceState?.getInt("folderId") ?: 1
        views = readViews()
        layout = prefs.getInt("manager.layout", 0)

        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = views.size
            // The id is the view code rather than the position, so a fragment the fragment manager
            // restores is matched to its code even if the tab order changed.
            override fun getItemId(position: Int) = views[position].toLong()
            override fun getPageTitle(position: Int) = CrosswordLookup.getSortTitle(views[position])
            override fun getItem(position: Int): Fragment =
                    (if (views[position] == 3 || views[position] == 5) SetManagerFragment() else CrosswordManagerFragment())
                            .apply {
                                arguments = Bundle().apply {
                                    putInt("filter", views[position])
                                    // The folder is fixed in the arguments when the fragment is
                                    // made; later changes reach it through onIndexSelected.
                                    putInt("folderId", folderId)
                                }
                            }
        }
        tabs.setupWithViewPager(pager)
        if (savedInstanceState == null) {
            // "page" is a view code; a view that isn't shown opens the first tab.
            pager.currentItem = views.indexOf(intent.getIntExtra("page", 0)).coerceAtLeast(0)
        }

        findViewById<Spinner>(R.id.folder_spinner).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item,
                    (1..3).map { CrosswordLookup.getCollectionTitle(it) })
            // Position is folderId minus one, e.g. folder 2 selects the second entry; false turns
            // off the animation.
            setSelection(folderId - 1, false)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {}
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // A selection equal to the current folder, such as the spinner's first report,
                    // returns early so fragments are not told again.
                    if (folderId == position + 1) return
                    folderId = position + 1
                    // Rebuilding the menu makes onCreateOptionsMenu store the new folderId in the
                    // search view.
                    invalidateOptionsMenu()
                    supportFragmentManager.fragments
                            .filterIsInstance<OnIndexSelectedListener>()
                            .forEach { it.onIndexSelected(folderId) }
                }
            }
        }

        localBroadcastManager.registerReceiver(syncReceiver, IntentFilter().apply {
            addAction("org.gallalia.crosswords.intent.action.SyncStarted")
            addAction("org.gallalia.crosswords.intent.action.SyncEnded")
            addAction("org.gallalia.crosswords.intent.action.SyncAuthError")
        })
        // Called once here because a sync may already be running before any broadcast arrives.
        updateSyncIndicator()

        // The intro slides are shown once, on the first start.
        if (!prefs.getBoolean("main.introShown", false)) {
            // The flag is written before the slides start, so a later onCreate does not launch
            // them again.
            prefs.edit().putBoolean("main.introShown", true).apply()
            startActivity(Intent(this, SlidesActivity::class.java).putExtra("slidesRes", R.raw.slides_intro))
        }
    }

    override fun onStart() {
        super.onStart()
        AppRatePrompter.maybePromptRate(this)
        // Each return to the foreground also clears the sync notification.
        SyncJob.cancelNotification(this)
    }

    override fun onRestart() {
        super.onRestart()
        // Views or layout changed in the settings take effect on return.
        if (views != readViews() || layout != prefs.getInt("manager.layout", 0)) {
            recreate()
        }
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        localBroadcastManager.unregisterReceiver(syncReceiver)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("folderId", folderId)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_main, menu)
        menu.findSearchView(R.id.menu_search)?.apply {
            setSearchableInfo(searchManager.getSearchableInfo(ComponentName(this@MainActivity, SearchActivity::class.java)))
            // Searches started here carry the folder currently picked.
            setAppSearchData(Bundle().apply { putInt("folderId", folderId) })
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Handled items fall through to return true; all others go to the superclass.
            R.id.menu_sync_now -> SyncJob(this).syncSelected()
            R.id.menu_settings -> startActivity(Intent("org.gallalia.crosswords.intent.action.EDIT_SETTINGS"))
            R.id.menu_about -> startActivity(Intent("org.gallalia.crosswords.intent.action.ABOUT"))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    // The page tabs are hidden while puzzles are being selected.
    override fun onActionModeStarted() {
        tabs.visibility = View.GONE
    }

    override fun onActionModeFinished() {
        tabs.visibility = View.VISIBLE
    }
}
