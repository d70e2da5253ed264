/*
 * A thin wrapper over the shared FirebaseCrashlytics instance for custom keys, recorded exceptions
 * and log lines; a null key value is sent as an empty string.
 */
package org.gallalia.crosswords.analytics

import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashlyticsLogger {
    fun setCustomKey(key: String, stringVal: String?) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, stringVal ?: "")
    }

    fun logException(throwable: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }

    fun logMessage(message: String) {
        FirebaseCrashlytics.getInstance().log(message)
    }
}
