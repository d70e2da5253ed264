/*
 * Builds the settings screen from an XML preference resource, points several entries at activities
 * by intent action, and keeps the background-sync, new-puzzle notification, ringtone and vibrate
 * entries consistent with one another. onCreatePreferences caches those four entries and then runs
 * the sync listener once by hand, so their enabled states match the stored sync interval. Later
 * toggles go through the two change listeners, which write syncIntervalMillis. The ringtone entry
 * opens the system picker; the picked URI is saved to shared preferences, and
 * onSharedPreferenceChanged then refreshes the summary. When the fragment stops,
 * SyncWorker.schedule is called with the application context.
 */
package org.gallalia.crosswords.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.Vibrator
import android.text.format.DateUtils
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.SwitchPreference
import org.gallalia.crosswords.App
import org.gallalia.crosswords.R
import org.gallalia.crosswords.service.SyncWorker
import ui.dialog.appVersionName
import app.util.toUri
import app.preference.ext.edit

class SettingsFragment : SharedPrefsPreferenceFragment() {
    // Settings that are only available in the premium version
    private val premiumOnlyKeys = arrayOf(
        "import.editSources",
    )

    /**
     * These four fields are filled in onCreatePreferences, and the listeners read them with !!, so
     * the listeners must not fire before that lookup.
     */
    private var syncPreference: SwitchPreference? = null
    private var notifyPreference: SwitchPreference? = null
    private var ringtonePreference: Preference? = null
    private var vibratePreference: SwitchPreference? = null

    /**
     * Turning sync on stores 21600000 ms, which is six hours, and turning it off stores 0, which
     * onCreatePreferences reads as sync disabled. The ringtone and vibrate entries are enabled
     * only when sync is on and notifications are checked. Returning true lets the switch save the
     * new value.
     */
    private val syncChangeListener = object : Preference.OnPreferenceChangeListener {
        override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
            val enable = newValue as Boolean
            val notifyNewPuzzles = notifyPreference!!.isChecked

            preference.sharedPreferences.edit {
                putLong("syncIntervalMillis", if (enable) 21600000L else 0L)
            }

            notifyPreference!!.isEnabled = enable
            ringtonePreference!!.isEnabled = enable && notifyNewPuzzles
            vibratePreference!!.isEnabled = enable && notifyNewPuzzles

            return true
        }
    }

    /**
     * The interval is rewritten from the sync switch's current state, not from this switch's
     * value. For example, with sync on, unchecking notifications keeps 21600000 but disables the
     * ringtone and vibrate entries.
     */
    private val notifyChangeListener = object : Preference.OnPreferenceChangeListener {
        override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
            val enable = newValue as Boolean
            val syncEnabled = syncPreference!!.isChecked

            preference.sharedPreferences.edit {
                putLong("syncIntervalMillis", if (syncEnabled) 21600000L else 0L)
            }

            notifyPreference!!.isEnabled = syncEnabled
            ringtonePreference!!.isEnabled = syncEnabled && enable
            vibratePreference!!.isEnabled = syncEnabled && enable

            return true
        }
    }

    /**
     * Returns false when the fragment has no activity or the service is not a Vibrator.
     */
    private fun deviceHasVibrator(): Boolean {
        val vibrator = activity?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        return vibrator != null && vibrator.hasVibrator()
    }

    /**
     * Keys missing from the XML are skipped. A switch shows summaryOn or summaryOff depending on
     * its state, so both are set to keep the message visible either way.
     */
    private fun disablePremiumSettings() {
        for (key in premiumOnlyKeys) {
            val pref = findPreference<Preference>(key) ?: continue

            pref.isEnabled = false

            if (pref is SwitchPreference) {
                pref.setSummaryOn(R.string.additional_options_in_premium)
                pref.setSummaryOff(R.string.additional_options_in_premium)
            } else {
                pref.setSummary(R.string.additional_options_in_premium)
            }
        }
    }

    /**
     * An unknown key is ignored. Once an intent is set, a click starts an activity with that
     * action.
     */
    private fun bindIntentPreference(prefName: String, action: String) {
        findPreference<Preference>(prefName)?.apply {
            intent = Intent(action)
        }
    }

    /**
     * An empty stored value passes no existing URI, so nothing is preselected in the picker. The
     * result returns through onActivityResult under REQUEST_CODE_RINGTONE.
     */
    private fun launchRingtonePicker() {
        val uri = preferences.getString("ringtoneOnNewPuzzle", "")

        val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
            putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
            putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, "")

            if (!uri.isNullOrEmpty()) {
                putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri.toUri())
            }
        }

        startActivityForResult(intent, REQUEST_CODE_RINGTONE)
    }

    /**
     * Returns early when the fragment is not attached to a context. If getRingtone gives null, the
     * summary becomes null.
     */
    private fun updateRingtoneSummary() {
        val context = context ?: return
        val uri = preferences.getString("ringtoneOnNewPuzzle", "") ?: ""

        ringtonePreference?.apply {
            summary = when  {
               uri.isNullOrEmpty() -> context.getString(R.string.none)
               else -> RingtoneManager.getRingtone(context, uri.toUri())?.getTitle(context)
            }
        }
    }

    override fun onStop() {
        super.onStop()

        activity?.applicationContext?.let {
            SyncWorker.schedule(it)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preferences_settings_fragment)

        syncPreference = findPreference("enableBackgroundSync")
        notifyPreference = findPreference("notifyOnNewPuzzle")
        ringtonePreference = findPreference("ringtoneOnNewPuzzle")
        vibratePreference = findPreference("vibrateOnNewPuzzle")

        val version = findPreference<Preference>("version")

        // One week
        findPreference<Preference>("maint.autopurge")?.apply {
            setDefaultValue(DateUtils.WEEK_IN_MILLIS)
        }

        findPreference<Preference>("maint.autoarchive")?.apply {
            setDefaultValue(0L)
        }

        findPreference<Preference>("solveShareTemplate")?.apply {
            setDefaultValue(1)
        }

        findPreference<Preference>("dateOnImport")?.apply {
            setDefaultValue(1)
        }

        findPreference<Preference>("manager.layout")?.apply {
            setDefaultValue(0)
        }

        bindIntentPreference("editSubscriptions", "org.gallalia.crosswords.intent.action.EDIT_SUBSCRIPTIONS")
        bindIntentPreference("editPuzzleSettings", "org.gallalia.crosswords.intent.action.EDIT_PLAYER_SETTINGS")
        bindIntentPreference("manager.views", "org.gallalia.crosswords.intent.action.EDIT_MANAGER_VIEWS")

        bindIntentPreference("import.editSources", "org.gallalia.crosswords.intent.action.EDIT_SOURCES")
        bindIntentPreference("viewOssLicenses", "org.gallalia.crosswords.intent.action.VIEW_OSS_LICENSES")
        bindIntentPreference("viewPrivPolicy", "org.gallalia.crosswords.intent.action.VIEW_PRIV_POLICY")

        version?.apply {
            intent = Intent("org.gallalia.crosswords.intent.action.ABOUT")
        }

        // Only the entry on screen is removed. The field still holds the detached object, so the
        // listeners' !! accesses keep working.
        if (!deviceHasVibrator()) {
            (findPreference<Preference>("notifications") as PreferenceCategory)
                .removePreference(vibratePreference)
        }

        // A missing key defaults to 21600000, so sync counts as on until it is turned off.
        val syncEnabled = (preferences.getLong("syncIntervalMillis", 21600000L) != 0L)

        syncPreference!!.onPreferenceChangeListener = syncChangeListener
        notifyPreference!!.onPreferenceChangeListener = notifyChangeListener
        ringtonePreference!!.apply {
            onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    launchRingtonePicker()
                    return true
                }
            }
        }

        // Setting isChecked in code does not invoke the change listener, so it is called directly
        // to apply the enabled states. This also rewrites the interval: a stored 3600000 becomes
        // 21600000.
        syncPreference!!.isChecked = syncEnabled
        syncChangeListener.onPreferenceChange(syncPreference!!, syncEnabled)
        updateRingtoneSummary()

        disablePremiumSettings()

        // The summary is set after the defaults and intents, so the version entry shows the
        // version name and opens the about screen when clicked.
        version?.summary = App.getInstance().appVersionName
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_RINGTONE -> if (resultCode == Activity.RESULT_OK) {
                val uri = data?.getParcelableExtra<Uri?>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                // Picking "silent" gives no URI, which is stored as an empty string;
                // updateRingtoneSummary shows that as "none". Cancelling keeps the setting.
                preferences.edit { putString("ringtoneOnNewPuzzle", uri?.toString() ?: "") }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Runs for any key, which covers the write made in onActivityResult, so the ringtone summary
     * follows the newly picked sound.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        super.onSharedPreferenceChanged(sharedPreferences, key)

        when (key) {
            "ringtoneOnNewPuzzle" -> updateRingtoneSummary()
        }
    }

    companion object {
        /**
         * Tells the picker's result apart from other requests; any other request code is passed to
         * super.
         */
        private const val REQUEST_CODE_RINGTONE = 100
    }
}
