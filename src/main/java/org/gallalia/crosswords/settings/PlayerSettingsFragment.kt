/*
 * The player settings screen inflates its preference XML and then sets each switch explicitly from
 * the stored preferences, using its own default per key. It also gives three other preferences a
 * default value of 1.
 */
package org.gallalia.crosswords.settings

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import org.gallalia.crosswords.R

class PlayerSettingsFragment: SharedPrefsPreferenceFragment() {
  override fun onCreatePreferences(savedInstanceState: Bundle?,
                                rootKey: String?) {
    setPreferencesFromResource(R.xml.preferences_settings_player, rootKey)

    // Each lookup throws if the XML does not define that key.
    val skipOccupied = findPreference<SwitchPreference>("skipOccupied")!!
    val skipCompletedWords = findPreference<SwitchPreference>("player.skipCompletedWords")!!
    val selectFirstUnoccupied = findPreference<SwitchPreference>("selectFirstUnoccupied")!!
    val errorTrackingAtStartup = findPreference<SwitchPreference>("errorTrackingAtStartup")!!
    val showCheatMarkers = findPreference<SwitchPreference>("showCheatMarkers")!!

    // Only selectFirstUnoccupied and showCheatMarkers default to on. These keys must match the
    // ones looked up above.
    skipOccupied.isChecked = preferences.getBoolean("skipOccupied", false)
    skipCompletedWords.isChecked = preferences.getBoolean("player.skipCompletedWords", false)
    selectFirstUnoccupied.isChecked = preferences.getBoolean("selectFirstUnoccupied", true)
    showCheatMarkers.isChecked = preferences.getBoolean("showCheatMarkers", true)
    errorTrackingAtStartup.isChecked = preferences.getBoolean("errorTrackingAtStartup", false)

    // These three preferences are not switches, so only their defaults are set here; 1 is passed
    // as an Int.
    findPreference<Preference>("keyboard")!!.setDefaultValue(1)
    findPreference<Preference>("undoMode")!!.setDefaultValue(1)
    findPreference<Preference>("crosswordFont")!!.setDefaultValue(1)
  }
}
