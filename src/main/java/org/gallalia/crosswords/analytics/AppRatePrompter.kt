/*
 * Schedules a rate-the-app dialog by storing the next due time, in now() milliseconds, under one
 * preference key. maybePromptRate reads that time, and showRatePrompt and its buttons rewrite it.
 * A stored 0 means nothing is scheduled, and Long.MAX_VALUE means the dialog never returns.
 */
package org.gallalia.crosswords.analytics

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import app.preference.ext.edit
import app.util.toUri
import ui.dialog.showAlertDialog
import org.gallalia.crosswords.App
import org.gallalia.crosswords.R
import org.gallalia.crosswords.Settings
import org.gallalia.crosswords.kext.now

object AppRatePrompter {
    private val appPreferences: SharedPreferences
        get() = Settings.getPreferences(App.getInstance())

    fun maybePromptRate(activity: Activity) {
        val promptAtTimeMs = appPreferences.getLong("nextAppRatePromptMillis", 0)

        // A missing key reads as 0, so the first call only schedules the dialog 86,400,000 ms
        // ahead and shows nothing.
        if (promptAtTimeMs == 0L) {
            // Set default timer for first prompt (24 hours from now)
            appPreferences.edit {
                putLong("nextAppRatePromptMillis", now() + 24 * 60 * 60 * 1000)
            }
        } else if (now() > promptAtTimeMs) {
            // The dialog is shown one second later, and only if the activity is not finishing by
            // then.
            Handler().postDelayed({
                if (!activity.isFinishing) {
                    showRatePrompt(activity)
                }
            }, 1000L)
        }
    }

    private fun showRatePrompt(context: Context) {
        context.showAlertDialog {
            setTitleRes(R.string.please_rate)
            setMessageRes(R.string.if_you_enjoy_please_rate)

            getPositiveButton().configure(R.string.rate) { _, _ ->
                // Rate
                appPreferences.edit {
                    // now() can never exceed Long.MAX_VALUE, so after the user chooses to rate,
                    // the dialog never appears again.
                    putLong("nextAppRatePromptMillis", Long.MAX_VALUE)
                }

                TrackerUtils.logEvent("ratePrompt", "rateYes")

                try {
                    // If no activity handles the market scheme, the same listing opens through the
                    // web URL.
                    context.startActivity(Intent(Intent.ACTION_VIEW,
                            "market://details?id=org.gallalia.crosswords".toUri()))
                } catch (e: ActivityNotFoundException) {
                    context.startActivity(Intent(Intent.ACTION_VIEW,
                            "https://play.google.com/store/apps/details?id=org.gallalia.crosswords".toUri()))
                }
            }

            getNeutralButton().configure(R.string.not_now) { _, _ ->
                // Ask again in three days
                appPreferences.edit {
                    putLong("nextAppRatePromptMillis", now() + 72 * 60 * 60 * 1000L)
                }

                TrackerUtils.logEvent("ratePrompt", "rateNotNow")
            }

            getNegativeButton().configure(R.string.no_thanks) { _, _ ->
                // Ask again in four weeks
                appPreferences.edit {
                    putLong("nextAppRatePromptMillis", now() + 28 * 24 * 60 * 60 * 1000L)
                }

                TrackerUtils.logEvent("ratePrompt", "rateNo")
            }
        }

        appPreferences.edit {
            // This is written before any button is clicked, so a dialog dismissed without a choice
            // returns after six hours; a button's later write replaces this value.
            putLong("nextAppRatePromptMillis", now() + 6 * 60 * 60 * 1000L)
        }
    }
}
