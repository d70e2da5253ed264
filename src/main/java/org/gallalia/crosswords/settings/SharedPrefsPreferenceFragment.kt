/*
 * Base for preference screens that listen to their shared preferences from onCreate until
 * onDestroy and, on a change, call updateSummary on the matching preference if it is a
 * BottomSheetPreference.
 */
package org.gallalia.crosswords.settings

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import ui.dialog.defaultSharedPreferences
import org.gallalia.crosswords.App
import org.gallalia.crosswords.preference.BottomSheetPreference

abstract class SharedPrefsPreferenceFragment
    : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    // The source is chosen on first access and cached, so it stays fixed even if an activity
    // attaches later.
    private val prefs by lazy {
        activity?.let {
            it.defaultSharedPreferences
        } ?: App.getInstance().defaultSharedPreferences
    }
    protected val preferences: SharedPreferences get() = prefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        preferences.registerOnSharedPreferenceChangeListener(this)
    }

    // Keys with no preference on this screen, or with a preference of another type, are ignored.
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        (findPreference<Preference>(key) as? BottomSheetPreference)?.updateSummary()
    }

    override fun onDestroy() {
        preferences.unregisterOnSharedPreferenceChangeListener(this)

        super.onDestroy()
    }
}
