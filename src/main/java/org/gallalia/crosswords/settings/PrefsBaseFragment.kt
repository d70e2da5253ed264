package org.gallalia.crosswords.settings

import androidx.fragment.app.DialogFragment
import ui.dialog.defaultSharedPreferences
import org.gallalia.crosswords.App

/**
 * Base dialog fragment that exposes the default shared preferences to subclasses.
 */
abstract class PrefsBaseFragment : DialogFragment() {
    // Falls back to the application context while not attached to an activity
    val prefs by lazy {
        activity?.let { act ->
            act.defaultSharedPreferences
        } ?: App.getInstance().defaultSharedPreferences }
}
