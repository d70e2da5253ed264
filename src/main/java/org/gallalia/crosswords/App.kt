/*
 * Application class that sets up process-wide state at startup. It stores a static instance,
 * creates the default notification channel, upgrades stored settings and registers a local
 * receiver that tracks whether a sync is running. It then schedules the sync and tidy workers,
 * posts a notification when the tips resource holds an id newer than the last one seen, and
 * installs the default font through ViewPump. As a Configuration.Provider it also supplies
 * WorkManager's setup.
 */
package org.gallalia.crosswords

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.multidex.MultiDexApplication
import androidx.work.Configuration
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import java.util.concurrent.atomic.AtomicBoolean
import app.preference.ext.edit
import ui.dialog.defaultSharedPreferences
import ui.dialog.localBroadcastManager
import ui.dialog.notificationManager
import org.gallalia.crosswords.activity.TipViewActivity
import org.gallalia.crosswords.service.SyncWorker
import org.gallalia.crosswords.service.TidyWorker

class App : MultiDexApplication(), Configuration.Provider {
    companion object {
        private val TAG = App::class.java.simpleName!!
        /**
         * Set in onCreate; getInstance throws NullPointerException if called before then.
         */
        private var instance: App? = null

        fun getInstance(): App = instance!!
    }

    /**
     * Written by the receiver and read through isSyncing; the atomic lets other threads read it
     * without locking.
     */
    private val syncing = AtomicBoolean()

    val isSyncing get() = syncing.get()

    // Tracks sync state from the SyncStarted and SyncEnded broadcasts
    private val syncReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "org.gallalia.crosswords.intent.action.SyncStarted" -> syncing.set(true)
                "org.gallalia.crosswords.intent.action.SyncEnded" -> syncing.set(false)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Must come first: CrosswordLookup.getTips below reaches resources through getInstance.
        instance = this

        // On API 26 and later, the "default" channel must exist before showTipNotification posts
        // to it.
        createNotificationChannel()
        Settings.upgradeIfNeeded(this)

        // Referencing CrosswordStorage forces that object to initialise before the receiver is
        // registered; the block does not otherwise use it.
        CrosswordStorage.also {
            localBroadcastManager.apply {
                registerReceiver(syncReceiver, IntentFilter().apply {
                    addAction("org.gallalia.crosswords.intent.action.SyncStarted")
                    addAction("org.gallalia.crosswords.intent.action.SyncEnded")
                })
            }
        }

        // Setup jobs
        Log.v(TAG, "onCreate() - setting up jobs...")
        SyncWorker.schedule(this)
        TidyWorker.schedule(this)

        // Check if there are any new tips available
        val latestTipId = CrosswordLookup.getTips(R.raw.tips_crossword).maxBy { it.id }?.id ?: 0L
        val lastTipId = defaultSharedPreferences
                .getLong("player.lastTipId", 0)
        if (lastTipId < latestTipId) {
            Log.d(TAG, "New tip! (last: $lastTipId; latest: $latestTipId)")
            showTipNotification()
            // Recording the newest id stops the same tips from notifying again on the next start.
            defaultSharedPreferences.edit {
                putLong("player.lastTipId", latestTipId)
            }
        }

        // Sets the font used when a view sets no fontPath attribute of its own.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(CalligraphyInterceptor(CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()))
                .build())
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    // WorkManager initialises on demand from this configuration.
    override fun getWorkManagerConfiguration() = Configuration.Builder().build()

    private fun showTipNotification() {
        val tipIntent = Intent(this, TipViewActivity::class.java)
        tipIntent.putExtra("tipResId", R.raw.tips_crossword)

        val builder = NotificationCompat.Builder(this, "default").apply {
            setSmallIcon(R.drawable.ic_notification)
            // The tap opens TipViewActivity with the tips resource id passed as an extra.
            setContentIntent(PendingIntent.getActivity(this@App, 0, tipIntent, PendingIntent.FLAG_IMMUTABLE))
            setColor(ContextCompat.getColor(this@App, R.color.accent_color_default))
            setAutoCancel(true)
            setContentTitle(getString(R.string.tip_notification_title))
            setContentText(getString(R.string.tip_notification_description))
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        }

        // Posting again with id 2 replaces an existing tip notification instead of stacking a new
        // one.
        notificationManager.notify(2, builder.build())
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; earlier versions skip this step, and
        // @TargetApi covers the call below for lint.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        notificationManager.createNotificationChannel(
                NotificationChannel(
                        "default",
                        getString(R.string.all_notifications),
                        NotificationManager.IMPORTANCE_DEFAULT
                )
        )
    }
}
