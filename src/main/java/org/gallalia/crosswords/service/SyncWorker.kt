/*
 * Runs background sync through WorkManager at the interval stored in preferences, and skips any
 * run that comes within that interval of lastSyncMillis. schedule cancels any earlier unique job,
 * then re-enqueues it unless the interval is 0, with a network connection required. doWork itself
 * only reads lastSyncMillis.
 */
package org.gallalia.crosswords.service

import android.app.AlarmManager
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.gallalia.crosswords.Settings
import org.gallalia.crosswords.analytics.CrashlyticsLogger
import org.gallalia.crosswords.kext.now
import java.util.concurrent.TimeUnit

class SyncWorker(context: Context, wp: WorkerParameters) : Worker(context, wp) {
    /**
     * A getter, so each access fetches the preferences again rather than caching them.
     */
    private val preferences: SharedPreferences get() = Settings.getPreferences(applicationContext)

    override fun doWork(): Result {
        // Default interval is 6 hours
        val earliest = preferences.getLong("lastSyncMillis", 0L) +
                preferences.getLong("syncIntervalMillis", 21600000L)
        if (earliest >= now()) {
            Log.v(TAG, "Too early to sync; deferring")
            // Returns success rather than retry, so WorkManager simply waits for the next period.
            return Result.success()
        }

        try {
            SyncJob(applicationContext).syncSelectedNow(checkForNew = true)
        } catch (e: Exception) {
            CrashlyticsLogger.logException(e)
            Log.e(TAG, "syncSelectedNow() failed", e)
        }

        return Result.success()
    }

    companion object {
        private val TAG = SyncWorker::class.java.simpleName

        fun schedule(context: Context) {
            val scheduler = WorkManager.getInstance(context)
            val interval = Settings.getPreferences(context)
                    .getLong("syncIntervalMillis", 21600000L)

            // Cancel existing job
            scheduler.cancelUniqueWork("alphacross.job.sync")

            if (interval == 0L) {
                // No interval? System disabled; skip
                Log.d(TAG, "Cancelled 'alphacross.job.sync'")
                return
            }

            val policy = ExistingPeriodicWorkPolicy.REPLACE

            // The interval is in milliseconds, and WorkManager raises any value below its minimum
            // periodic interval up to that minimum.
            val job = PeriodicWorkRequestBuilder<SyncWorker>(interval,
                    TimeUnit.MILLISECONDS).apply {
                setConstraints(Constraints.Builder().apply {
                    setRequiredNetworkType(NetworkType.CONNECTED)
                }.build())
                addTag("alphacross.job.sync")
            }.build()

            scheduler.enqueueUniquePeriodicWork("alphacross.job.sync", policy, job)

            // For example, 21,600,000 ms divided by 3,600,000 ms per hour logs "every 6.0h".
            Log.d(TAG, "Scheduled 'alphacross.job.sync', every ${interval.toFloat() / AlarmManager.INTERVAL_HOUR}h")
        }
    }
}
