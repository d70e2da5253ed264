/*
 * Sends analytics events to Firebase Analytics through one instance created on first use from the
 * application object. logEvent writes a verbose log line, then sends the bundle under a name built
 * from category and event, each with its first letter lowercased and joined by an underscore. The
 * value only appears in the log line.
 */
package org.gallalia.crosswords.analytics

import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import org.gallalia.crosswords.App

object TrackerUtils {
    private val TAG = TrackerUtils::class.java.simpleName
    val analytics by lazy { FirebaseAnalytics.getInstance(App.getInstance()) }

    /**
     * "Puzzle" becomes "puzzle"; an empty string gives null in the when and is returned unchanged.
     */
    private fun String.decapitalize(): String =
        when (firstOrNull()?.isLowerCase()) {
            false -> firstOrNull()?.toLowerCase()?.toString() + this.substring(1)
            else -> this
        }

    inline fun logEventWithBlock(name: String, block: (Bundle) -> Unit) =
        Bundle().run {
            block(this)
            analytics.logEvent(name, this)
        }

    fun logEvent(category: String,
                 event: String,
                 value: Long? = null,
                 bundle: Bundle? = null) {
        Log.v(TAG, "event: $category/$event ${value?.let { "($it)" } ?: ""}")
        analytics.logEvent("${category.decapitalize()}_${event.decapitalize()}", bundle)
    }

    fun logSimpleEvent(category: String, event: String) = logEvent(category, event)
}
