/*
 * Common base for the app's activities. It wraps the context with ViewPump before attach, applies
 * a theme variant stored in the default shared preferences, and keeps a crash-report key naming
 * the resumed activity, which it clears on pause.
 */
package org.gallalia.crosswords.activity

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import org.gallalia.crosswords.analytics.CrashlyticsLogger
import org.gallalia.crosswords.kext.defaultThemeId
import org.gallalia.crosswords.kext.getThemeName
import ui.dialog.defaultSharedPreferences

abstract class BaseActivity: AppCompatActivity() {
    protected val prefs: SharedPreferences by lazy { defaultSharedPreferences }

    private fun applyTheme() {
        // With no stored preference, the activity keeps the theme from its manifest.
        val themeName = prefs.getString("general.theme", null) ?: return
        // Joins the name for defaultThemeId, a dot and the stored value, so "Base" and "Dark" look
        // up the style "Base.Dark".
        val fullThemeName = "${getThemeName(defaultThemeId)}.${themeName}"
        val theme = resources.getIdentifier(fullThemeName, "theme", packageName)

        // getIdentifier returns ID_NULL for an unknown name, and that case is skipped silently.
        if (theme != Resources.ID_NULL) {
            setTheme(theme)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is set after super.onCreate, so subclasses must inflate their layouts only
        // after calling super for the theme to take effect.
        applyTheme()
    }

    override fun onPause() {
        super.onPause()
        // Clearing the key stops a crash between screens from being blamed on the paused activity.
        CrashlyticsLogger.setCustomKey("currentActivity", null)
    }

    override fun onResume() {
        super.onResume()
        CrashlyticsLogger.setCustomKey("currentActivity", javaClass.simpleName)
    }
}
