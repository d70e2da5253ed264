/*
 * Gives access to the default shared preferences, the subscription id set, a fixed default view
 * order and a versioned migration run at startup. upgradeIfNeeded reads "meta.version" and treats
 * a missing key as current. It rejects newer versions, and for older ones writes the per-version
 * renames and defaults in one editor along with the new version stamp.
 */
package org.gallalia.crosswords

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateUtils
import android.util.Log
import androidx.preference.PreferenceManager
import app.preference.ext.edit

object Settings {
    private val TAG = Settings::class.java.simpleName

    private val defaultViewOrder = intArrayOf(
            4,
            3,
            1
    )

    /**
     * Returns the shared array, not a copy, so callers must not modify it.
     */
    fun getDefaultViewOrder() = defaultViewOrder

    fun getPreferences(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * Entries that are not integers are dropped: the default "" gives an empty set, and "3,x,7"
     * gives {3, 7}.
     */
    fun getSubscriptions(): Set<Int> {
        return getPreferences(App.getInstance())
                .getString("subscriptions", "")!!
                .split(',')
                .mapNotNull { it.toIntOrNull() }
                .toSet()
    }

    /**
     * Synchronized so that concurrent callers cannot both run the migration.
     */
    @Synchronized
    fun upgradeIfNeeded(context: Context) {
        val preferences = getPreferences(context)
        val version = preferences.getInt("meta.version", 3)

        // A stored version newer than this code understands is refused rather than misread.
        if (version > 3)
            throw IllegalStateException("Cannot downgrade Settings")

        if (version < 3) {
            // Migration writes and the version stamp share one editor, so they are saved together.
            preferences.edit {
                upgradeSettings(preferences, this, version, 3)
                putInt("meta.version", 3)
            }
        } else {
            Log.d(TAG, "Settings up to date (at v$version)")
        }
    }

    private fun upgradeSettings(preferences: SharedPreferences,
                                edit: SharedPreferences.Editor,
                                oldVersion: Int,
                                newVersion: Int) {
        Log.v(TAG, "Upgrading Settings from v$oldVersion to v$newVersion")

        // Version 1 keys are renamed to dotted names; each one moves only if the old key is
        // present.
        if (oldVersion < 2) {
            preferences.migrateString(edit,
                    "managerViews", "manager.views",
                    "6,2,4,3")
            preferences.migrateInt(edit,
                    "managerLayout", "manager.layout",
                    0)
            preferences.migrateLong(edit,
                    "autoarchive", "maint.autoarchive",
                    0L)
            preferences.migrateLong(edit,
                    "autopurge", "maint.autopurge",
                    DateUtils.WEEK_IN_MILLIS)
        }

        // Always true when reached from upgradeIfNeeded; it adds keyboard = 0 unless a value is
        // already stored.
        if ((oldVersion < 3)
                && !preferences.contains("keyboard")) {
            edit.putInt("keyboard", 0)
        }
    }

    private fun SharedPreferences.migrateInt(editor: SharedPreferences.Editor,
                                             oldName: String,
                                             newName: String,
                                             defaultValue: Int) {
        // Copies the value under the new name and removes the old key. If the old key is absent
        // nothing is written, so the new key keeps whatever it had. The same applies to the Long
        // and String variants.
        if (contains(oldName)) {
            editor.putInt(newName, getInt(oldName, defaultValue))
            editor.remove(oldName)
        }
    }

    private fun SharedPreferences.migrateLong(editor: SharedPreferences.Editor,
                                              oldName: String,
                                              newName: String,
                                              defaultValue: Long) {
        if (contains(oldName)) {
            editor.putLong(newName, getLong(oldName, defaultValue))
            editor.remove(oldName)
        }
    }

    private fun SharedPreferences.migrateString(editor: SharedPreferences.Editor,
                                                oldName: String,
                                                newName: String,
                                                defaultValue: String) {
        if (contains(oldName)) {
            editor.putString(newName, getString(oldName, defaultValue))
            editor.remove(oldName)
        }
    }
}
