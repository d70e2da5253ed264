/*
 * Gives subclasses the activity's default shared preferences, or the application's if no activity
 * is attached on first use, fetched once and cached.
 */
package org.gallalia.crosswords.settings

import android.content.SharedPreferences
import androidx.fragment.app.Fragment
import ui.dialog.defaultSharedPreferences
import org.gallalia.crosswords.App

abstract class SharedPrefsFragment : Fragment() {

    private val prefs by lazy {
        activity?.let { it.defaultSharedPreferences }
                ?: App.getInstance().defaultSharedPreferences
    }
    protected val preferences: SharedPreferences get() = prefs
}
