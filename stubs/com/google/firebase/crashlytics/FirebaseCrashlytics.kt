// Stand-in for Firebase Crashlytics, a crash-report service that can't be had here: only the
// members the app calls, logging what it is given instead of sending reports.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun setCustomKey(key: String, value: String) {
        Log.i(TAG, "key $key=$value")
    }

    fun recordException(throwable: Throwable) {
        Log.w(TAG, "exception", throwable)
    }

    fun log(message: String) {
        Log.i(TAG, message)
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val shared by lazy { FirebaseCrashlytics() }

        /**
         * Needs no FirebaseApp, unlike Firebase, which throws without one.
         */
        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = shared
    }
}
