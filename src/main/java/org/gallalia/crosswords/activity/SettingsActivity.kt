/*
 * Hosts the settings screens in one container and picks each screen's fragment from the intent
 * action through findScreen. The first screen is placed without a back stack entry. Screens from
 * later intents arriving in onNewIntent replace it and go onto the back stack, while the options
 * action opens a bottom sheet instead. A shared-preferences listener marks subscription changes,
 * and onPause then starts a sync of the selected subscriptions when conditions allow. The title is
 * kept in a field and saved, because a restored fragment does not pass through findScreen again.
 */
package org.gallalia.crosswords.activity

import android.content.SharedPreferences
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import ui.dialog.bundleOf
import org.gallalia.crosswords.App
import org.gallalia.crosswords.Extras
import org.gallalia.crosswords.R
import org.gallalia.crosswords.Settings
import org.gallalia.crosswords.service.SyncJob
import org.gallalia.crosswords.settings.InputDialogFragment
import org.gallalia.crosswords.settings.SettingsManageSubsFragment
import org.gallalia.crosswords.settings.ManageViewsFragment
import org.gallalia.crosswords.settings.OptionSelectorSheet
import org.gallalia.crosswords.settings.PlayerSettingsFragment
import org.gallalia.crosswords.settings.SettingsFragment
import org.gallalia.crosswords.settings.SourcesFragment
import org.gallalia.crosswords.settings.WebViewFragment

class SettingsActivity: BaseActivity(),
        InputDialogFragment.InputListener {

    companion object {
        private val TAG = SettingsActivity::class.java.simpleName
    }

    private var screenTitle: String? = null

    /**
     * Set by preferenceListener and cleared in onPause, so one sync covers every subscription edit
     * made since the last pause.
     */
    private var subscriptionsChanged = false
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "subscriptions" -> {
                Log.d(TAG, "Subscriptions changed")
                subscriptionsChanged = true
            }
        }
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        setContentView(R.layout.activity_settings)

        if (savedState != null) {
            screenTitle = savedState.getString("title")
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val fm = supportFragmentManager
        // After recreation the fragment manager has already restored the screen, so a fragment is
        // only created on first launch and the title then comes from saved state.
        if (fm.findFragmentById(R.id.container) == null) {
            // findScreen returns null only for the sources action when extras are disabled; the
            // activity then closes without registering the preference listener.
            val entry = findScreen(intent) ?: return finish()

            screenTitle = getString(entry.titleRes)
            with(fm.beginTransaction()) {
                replace(R.id.container, entry.fragment)
                commit()
            }
        }

        setTitle(screenTitle)

        prefs.registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        when (intent.action) {
            "org.gallalia.crosswords.intent.action.SHOW_OPTIONS" -> {
                val dialog = OptionSelectorSheet().apply {
                    // The intent's extras become the sheet's arguments unchanged.
                    arguments = intent.extras
                }
                dialog.show(supportFragmentManager, "optionPane")
            }
            else -> findScreen(intent)?.let {
                screenTitle = getString(it.titleRes)
                setTitle(screenTitle)

                with(supportFragmentManager.beginTransaction()) {
                    setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                    replace(R.id.container, it.fragment)
                    // Back then returns to the previous settings screen rather than leaving the
                    // activity.
                    addToBackStack(null)
                    commit()
                }
            }
        } // 'when'
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up leaves the activity from the main settings screen. From any other screen it sends
            // an EDIT_SETTINGS intent, which findScreen maps through its default branch to
            // SettingsFragment.
            if (supportFragmentManager.findFragmentById(R.id.container) is SettingsFragment) {
                finish()
            } else {
                startActivity(Intent("org.gallalia.crosswords.intent.action.EDIT_SETTINGS"))
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onInputSubmitted(value: String, extra: Bundle?) {
        // Dialog results go to the fragment in the container if it implements InputListener;
        // otherwise they are dropped.
        supportFragmentManager.findFragmentById(R.id.container)
                .let { it as? InputDialogFragment.InputListener }
                ?.onInputSubmitted(value, extra)
    }

    override fun onPause() {
        super.onPause()

        if (subscriptionsChanged) {
            // The default interval of 21600000 ms is 6 hours. A stored value of 0 means no sync
            // here, as does an empty subscription list or a sync already running.
            if (prefs.getLong("syncIntervalMillis", 21600000L) != 0L &&
                    !Settings.getSubscriptions().isEmpty() &&
                    !App.getInstance().isSyncing) {
                SyncJob(applicationContext).syncSelected()
            }

            // Cleared whether or not a sync was started.
            subscriptionsChanged = false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("title", screenTitle)
    }

    private class ScreenEntry(val titleRes: Int, val fragment: Fragment)

    /**
     * Builds a new fragment on each call, so every match yields a fresh instance.
     */
    private fun findScreen(intent: Intent?) =
            when (intent?.action) {
                "org.gallalia.crosswords.intent.action.VIEW_PRIV_POLICY" -> {
                    ScreenEntry(R.string.privacy_policy, WebViewFragment().apply {
                        arguments = bundleOf {
                            val uri = StringBuilder().apply {
                                append("file:///android_asset/pp.html")
                                prefs.getString("general.theme", null)?.let {
                                    append("#").append(it)

                                }
                            }.toString()

                            putString("url", uri)
                            putBoolean("enableJs", true)
                            // Only the privacy policy page gets the extra stylesheet resource.
                            putInt("cssResId", R.raw.privacy_policy_css)
                        }
                    })
                }

                "org.gallalia.crosswords.intent.action.VIEW_OSS_LICENSES" -> {
                    ScreenEntry(R.string.oss_licenses, WebViewFragment().apply {
                        arguments = bundleOf {
                            val uri = StringBuilder().apply {
                                append("file:///android_asset/licenses.html")
                                prefs.getString("general.theme", null)?.let {
                                    append("#").append(it)

                                }
                            }.toString()

                            putString("url", uri)
                            putBoolean("enableJs", true)
                        }
                    })
                }

                "org.gallalia.crosswords.intent.action.EDIT_SUBSCRIPTIONS" -> {
                    ScreenEntry(R.string.subscriptions, SettingsManageSubsFragment())
                }

                "org.gallalia.crosswords.intent.action.EDIT_SOURCES" -> {
                    if (Extras.isExtrasEnabled) {
                        ScreenEntry(R.string.import_sources, SourcesFragment())
                    } else null
                }

                "org.gallalia.crosswords.intent.action.EDIT_MANAGER_VIEWS" -> {
                    ScreenEntry(R.string.select_views, ManageViewsFragment())
                }

                "org.gallalia.crosswords.intent.action.EDIT_PLAYER_SETTINGS" -> {
                    ScreenEntry(R.string.solver_settings, PlayerSettingsFragment())
                }

                else -> {
                    // Any other action, null included, falls back to the main settings screen.
                    ScreenEntry(R.string.settings, SettingsFragment())
                }
            }
}
