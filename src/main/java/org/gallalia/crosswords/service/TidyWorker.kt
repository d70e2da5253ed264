/*
 * Performs periodic maintenance through WorkManager. It passes two age thresholds from
 * preferences, in milliseconds, to the storage archive and trash-purge calls, then records
 * lastTidyMillis, and a threshold of 0 switches its step off. schedule cancels any earlier unique
 * job and, unless tidyIntervalMillis is 0, enqueues a new one that defaults to daily and has no
 * constraints. Errors are logged and the run still reports success, so WorkManager does not retry
 * it.
 */
package org.gallalia.crosswords.service

import android.app.AlarmManager
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.text.format.DateUtils
import android.util.Log
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.preference.ext.edit
import app.preference.ext.put
import org.gallalia.crosswords.CrosswordStorage
import org.gallalia.crosswords.Settings
import org.gallalia.crosswords.analytics.CrashlyticsLogger
import org.gallalia.crosswords.kext.now
import java.util.concurrent.TimeUnit

class TidyWorker(context: Context, wp: WorkerParameters) : Worker(context, wp) {
    override fun doWork(): Result {
        try {
            tidy()
        } catch (e: Exception) {
            Log.e(TAG, "tidy() failed", e)
            CrashlyticsLogger.logException(e)
        }
        return Result.success()
    }

    private fun tidy() {
        // uptimeMillis is monotonic, so the measured duration is not thrown off by wall-clock
        // changes.
        val start = SystemClock.uptimeMillis()

        // Archiving defaults to off (0) while purging defaults to one week, so unless either
        // preference is set, a run purges but does not archive.
        val autoArchive = preferences.getLong("maint.autoarchive", 0L)
        if (autoArchive != 0L) {
            CrosswordStorage.archiveOldPuzzles(autoArchive)
            // Integer division truncates, so 90 minutes logs as 1 hour.
            Log.v(TAG, "tidy() autoarchived ${autoArchive / AlarmManager.INTERVAL_HOUR} hours or older")
        }

        val autoPurge = preferences.getLong("maint.autopurge", DateUtils.WEEK_IN_MILLIS)
        if (autoPurge != 0L) {
            CrosswordStorage.purgeTrash(autoPurge)
            Log.v(TAG, "tidy() purged ${autoPurge / AlarmManager.INTERVAL_HOUR} hours or older")
        }

        // Written even when both steps were skipped, but only if neither step threw, because an
        // exception jumps to the catch in doWork.
        preferences.edit {
            put("lastTidyMillis", now())
        }

        val stop = SystemClock.uptimeMillis()

        // For example, 1234 ms formats as "1.234". String.format uses the default locale, so the
        // decimal separator can differ.
        val duration = String.format("%.03f", ((stop - start).toFloat() / DateUtils.SECOND_IN_MILLIS))
        Log.d(TAG, "tidy() completed in ${duration}s")
    }

    private val preferences: SharedPreferences
        get() = Settings.getPreferences(applicationContext)


    companion object {
        private val TAG = TidyWorker::class.java.simpleName

        fun schedule(context: Context) {
            val scheduler = WorkManager.getInstance(context)
            val interval = Settings.getPreferences(context)
                    .getLong("tidyIntervalMillis", AlarmManager.INTERVAL_DAY)

            // Cancel existing job
            scheduler.cancelUniqueWork("alphacross.job.tidy")

            if (interval == 0L) {
                // No interval? System disabled; skip
                Log.d(TAG, "Cancelled 'alphacross.job.tidy'")
                return
            }

            val policy = ExistingPeriodicWorkPolicy.REPLACE

            // Unlike the sync job, no constraints are set, so tidying can run without a network.
            val job = PeriodicWorkRequestBuilder<TidyWorker>(interval,
                            TimeUnit.MILLISECONDS).apply {
                addTag("alphacross.job.tidy")
            }.build()

            scheduler.enqueueUniquePeriodicWork("alphacross.job.tidy", policy, job)

            Log.d(TAG, "Scheduled 'alphacross.job.tidy', every ${interval.toFloat() / AlarmManager.INTERVAL_HOUR}h")
        }
    }
}
