/*
 * Downloads new crosswords for a set of enabled providers and posts a notification summing up what
 * arrived. A sync call turns provider ids into Provider objects. runSync then records the start
 * time in preferences, broadcasts start and end events, and runs one SyncTask per provider on a
 * five-thread pool, waiting for all of them. Each SyncTask asks the provider's locator for
 * download items, drops those already recorded in Downloads, then fetches, parses and stores the
 * rest. After the pool finishes, notifyNewPuzzles counts rows added since the recorded start and
 * posts notification 1, which cancelNotification removes.
 */
package org.gallalia.crosswords.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import android.util.SparseArray
import androidx.core.app.NotificationCompat
import ui.dialog.notificationManager
import ui.dialog.broadcastLocal
import app.database.ext.optQuery
import app.preference.ext.edit
import app.util.toUri
import app.util.toUrl
import java.io.FileNotFoundException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.gallalia.crosswords.CrosswordLookup
import org.gallalia.crosswords.CrosswordStorage
import org.gallalia.crosswords.R
import org.gallalia.crosswords.Settings
import org.gallalia.crosswords.activity.MainActivity
import org.gallalia.crosswords.analytics.CrashlyticsLogger
import org.gallalia.crosswords.kext.createAuthenticator
import org.gallalia.crosswords.kext.now
import org.gallalia.crosswords.kext.getSessionFile
import org.gallalia.crosswords.objects.Provider

class SyncJob(private val context: Context) {
    /**
     * Looked up through Settings on each access rather than held in a field.
     */
    private val prefs: SharedPreferences
        get() = Settings.getPreferences(context)

    /**
     * Counts crosswords added since "lastSyncMillis", written when this sync started, and names up
     * to two distinct providers in the message.
     */
    private fun notifyNewPuzzles() {
        // runSync writes this key before any task starts, so on that path the default 0 is not
        // reached.
        val lastMillis = prefs.getLong(
            "lastSyncMillis", 0
        )

        var puzzleCount = 0
        val providerNames = SparseArray<String?>()
        CrosswordStorage.database.optQuery(
            "Crosswords",
            arrayOf("providerId"),
            "added > " + lastMillis)
            .use { c ->
                while (c.moveToNext()) {
                    // A row whose provider id no longer resolves still adds to the count below but
                    // gives no name. The SparseArray, keyed by id, keeps each provider only once.
                    val providerId = c.getInt(0)
                    val provider = CrosswordLookup.getProvider(providerId)
                    provider?.let { providerNames.put(provider.id, provider.name) }
                }
                // c.count counts every matching row. Five new rows from providers 3, 3 and 7 plus
                // two unresolvable ids give puzzleCount 7 and two names.
                puzzleCount = c.count
            }

        val providerNameCount = providerNames.size()

        // When no provider resolves, no notification is posted, even if rows matched.
        if (providerNameCount == 0)
            return

        val message: String
        // SparseArray keeps keys sorted, so the two names shown belong to the lowest provider ids.
        // With four providers, the third message names two and passes 4 - 2 = 2 as the remainder.
        when (providerNameCount) {
            1 -> message = context.getString(
                R.string.new_puzzles_from_one_f,
                providerNames.valueAt(0)
            )
            2 -> message = context.getString(
                R.string.new_puzzles_from_two_f,
                providerNames.valueAt(0),
                providerNames.valueAt(1)
            )
            else -> message = context.getString(
                R.string.new_puzzles_from_more_f,
                providerNames.valueAt(0),
                providerNames.valueAt(1),
                providerNameCount - 2
            )
        }

        val ringtone = prefs.getString("ringtoneOnNewPuzzle", "")
        val vibrate = prefs.getBoolean("vibrateOnNewPuzzle", false)

        val viewIntent = Intent(context, MainActivity::class.java)
        // View 1 (Unplayed) is the page MainActivity is asked to open when the notification is tapped.
        viewIntent.putExtra("page", 1)
        val nm = context.notificationManager

        // The title and the badge number both use the full row count, while the text names
        // providers. Vibration is requested through the defaults only when the preference is on.
        val builder = NotificationCompat.Builder(context, "default")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(
                PendingIntent.getActivity(context, 0, viewIntent, PendingIntent.FLAG_IMMUTABLE)
            )
            .setContentTitle(context.getString(R.string.x_new_puzzles_f, puzzleCount))
            .setContentText(message)
            .setNumber(puzzleCount)
            .setSound(if (ringtone != null) ringtone.toUri() else null)
            .setPriority(Notification.PRIORITY_HIGH)
            .setDefaults(if (vibrate) Notification.DEFAULT_VIBRATE else 0)

        // The id is fixed at 1, so each new sync replaces the previous notification and
        // cancelNotification clears it.
        nm.notify(1, builder.build())
    }

    private fun runSync(providers: List<Provider>, checkForNew: Boolean) {
        // An empty list skips everything, including the start and end broadcasts and the
        // lastSyncMillis update.
        if (providers.isEmpty())
            return

        val startTimeMillis = SystemClock.uptimeMillis()

        context.broadcastLocal("org.gallalia.crosswords.intent.action.SyncStarted")

        // Written before any task runs, so notifyNewPuzzles later counts rows added after this
        // point.
        prefs.edit { putLong("lastSyncMillis", now()) }

        try {
            // At most five providers are fetched at once; further tasks wait in the queue until a
            // thread frees up.
            val pool = Executors.newFixedThreadPool(5)
            for (provider in providers) {
                pool.execute(SyncTask(context, provider))
            }

            try {
                pool.shutdown()
                // Blocks this thread until every SyncTask ends. SyncTask.run catches its own
                // exceptions, so one failing provider does not stop the others.
                pool.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS)
            } catch (ex: Exception) {
                CrashlyticsLogger.logException(ex)
                Log.e(TAG, "Error shutting down ExecutorService", ex)
            }
        } finally {
            // Placed in finally so listeners get the end event even when creating the pool or
            // queuing tasks throws.
            context.broadcastLocal("org.gallalia.crosswords.intent.action.SyncEnded")
        }

        // The notification preference counts as on when it was never set.
        if (checkForNew && prefs.getBoolean("notifyOnNewPuzzle", true)) {
            notifyNewPuzzles()
        }

        // Uses uptime so wall-clock changes don't skew the result. For example, 12345 ms becomes
        // 12.345 and is logged as 12.345s.
        val elapsedTime = (SystemClock.uptimeMillis() - startTimeMillis) / 1000f
        val formatted = String.format("%.03f", elapsedTime)
        Log.d(TAG, "sync() completed in ${formatted}s")
    }

    /**
     * Returns at once and syncs on a new thread. Null ids mean the subscribed providers. Ids with
     * no provider and disabled providers are dropped, so an empty result ends the sync with no
     * broadcasts.
     */
    fun syncSelected(providerIds: Set<Int>? = null, checkForNew: Boolean = false) {
        val ids = providerIds ?: Settings.getSubscriptions()
        val providers = ids
            .map { CrosswordLookup.getProvider(it) }
            .filterNotNull()
            .filter { it.isEnabled }

        Thread { runSync(providers, checkForNew) }.start()
    }

    /**
     * Picks providers the same way as syncSelected, but runs on the calling thread and blocks it
     * until every provider finishes.
     */
    fun syncSelectedNow(providerIds: Set<Int>? = null, checkForNew: Boolean = false) {
        val ids = providerIds ?: Settings.getSubscriptions()
        val providers = ids
            .map { CrosswordLookup.getProvider(it) }
            .filterNotNull()
            .filter { it.isEnabled }

        runSync(providers, checkForNew)
    }

    /**
     * Runs the whole fetch for one provider on a pool thread.
     */
    private class SyncTask(context: Context, private val provider: Provider) : Runnable {
        /**
         * Held weakly so a queued task does not keep the context alive; fetchPuzzles returns
         * without doing anything once the context is collected.
         */
        private val contextRef = WeakReference(context)

        /**
         * Builds a socket factory whose TLS checks accept server chains leading to the single
         * X.509 certificate read from the named asset, in place of the platform's default set.
         */
        private fun createSocketFactory(context: Context, certName: String): SSLSocketFactory {
            Log.d(TAG, "Creating socket factory from '$certName'")

            val cf = CertificateFactory.getInstance("X.509")
            val cert = context.resources.assets.open(certName).use { input ->
                cf.generateCertificate(input)
            }

            // Create a KeyStore containing the trusted certificates
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
            // Loading with nulls creates an empty store; setCertificateEntry fails on a store that
            // was never loaded.
            keyStore.load(null, null)
            keyStore.setCertificateEntry("ca", cert)

            // Create a TrustManager that trusts the certificates in the KeyStore
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            tmf.init(keyStore)

            // Create an SSLContext that uses the KeyStore
            val sc = SSLContext.getInstance("TLS")
            // Passing no key managers means no client certificate is offered; the null random
            // source selects the default.
            sc.init(null, tmf.trustManagers, null)
            return sc.socketFactory
        }

        /**
         * Filters out crosswords that have already been downloaded
         *
         * @param items List of [DownloadItem]s
         */
        private fun filterDownloaded(items: MutableCollection<DownloadItem>) {
            val startTime = SystemClock.uptimeMillis()

            val map = HashMap<String, DownloadItem>()

            // Builds a selection such as uid IN ('a','O''Brien'), quoting each uid with its single
            // quotes doubled. fetchPuzzles calls this only after checking that items is non-empty,
            // so the list inside the parentheses is never empty.
            val sb = StringBuilder()
            sb.append("uid")
                .append(" IN (")

            for ((i, item) in items.withIndex()) {
                if (i != 0) {
                    sb.append(",")
                }

                // The map lets each uid the query returns find its item, which is then removed
                // from the caller's collection in place.
                map[item.uId] = item
                sb.append("'")
                    .append(item.uId.replace("'", "''"))
                    .append("'")
            }
            sb.append(")")

            val selection = sb.toString()
            CrosswordStorage.database.optQuery(
                "Downloads",
                arrayOf("uid"),
                selection)
                .use { c ->
                    while (c.moveToNext()) {
                        val item = map[c.getString(0)]
                        if (item != null) {
                            items.remove(item)
                        }
                    }
                }

            val runTime = (SystemClock.uptimeMillis() - startTime) / 1000f
            Log.d(TAG, "Completed download filtering (" + String.format("%.03f", runTime) + "s)")
        }

        private fun fetchPuzzles(provider: Provider) {
            val context = contextRef.get() ?: return

            val providerId = provider.id.toLong()
            val items = HashSet<DownloadItem>()
            // The locator fills items; when it adds none, the method returns before any
            // authentication or parser work.
            val locator = createLocator(provider)

            locator.fetch(items)
            if (items.isEmpty())
                return

            val auth = provider.createAuthenticator()
            val session = auth?.loadSession(provider.getSessionFile())
            // A provider that has an authenticator but no stored session cannot fetch, so
            // listeners are told and this provider is skipped.
            if (auth != null && session == null) {
                context.broadcastLocal("org.gallalia.crosswords.intent.action.SyncAuthError")
                return
            }

            // cutoff is two days (in milliseconds) before now; older items that
            // aren't found are marked as downloaded
            val cutoff = now() - 172800000L
            val parser = createParser(provider)

            // The custom certificate applies only when the provider names a certificate asset, and
            // then only to HTTPS connections.
            val factory = provider.certPath?.let { createSocketFactory(context, it) }

            filterDownloaded(items)

            for (item in items) {
                val rawUrl = item.url ?: continue

                // The authenticator may rewrite the URL for the session. Without an authenticator,
                // or when it returns null, the raw URL is used.
                val url = auth?.resolveUrl(rawUrl, session) ?: rawUrl.toUrl()

                val connection = url.openConnection() as HttpURLConnection
                if (factory != null && connection is HttpsURLConnection) {
                    connection.setSSLSocketFactory(factory)
                }
                // Both timeouts are 8000 ms, so a server that stalls fails this item after 8
                // seconds and the loop moves on to the next one.
                connection.connectTimeout = 8000
                connection.readTimeout = 8000

                auth?.applyCookies(connection, session)

                val id: Long
                var error: Exception? = null
                try {
                    // On success the crossword is stored and its uid is linked to the new row id
                    // in Downloads, so later syncs filter it out; continue then skips the error
                    // handling.
                    val crossword = connection.inputStream.use { parser.parse(item, it) }
                    id = CrosswordStorage.addCrossword(1L, providerId, crossword)
                    CrosswordStorage.addDownload(providerId, item.uId, id)
                    continue
                } catch (e: FileNotFoundException) {
                    // Handled below as "not found"
                } catch (e: Exception) {
                    error = e
                }

                // A FileNotFoundException, which HttpURLConnection raises for a missing resource
                // such as a 404, leaves error null and takes the not-found branch. Any other
                // failure takes the error branch.
                val fetchError = error
                if (fetchError != null) {
                    val loginFailed = connection.errorStream?.use {
                        auth?.isLoginFailure(connection.responseCode, connection.errorStream)
                    } ?: false

                    // A login failure deletes the session file and stops the remaining items for
                    // this provider.
                    if (loginFailed) {
                        Log.e(TAG, "Auth failed for ${provider.name} - clearing tokens")
                        provider.getSessionFile().also { if (it.exists()) it.delete() }
                        return
                    }

                    // Other errors record nothing in Downloads, so the item is tried again on the
                    // next sync.
                    Log.e(TAG, "Error fetching $url (${fetchError.message})", fetchError)
                    CrashlyticsLogger.logException(RuntimeException("Error fetching $url", fetchError))
                } else {
                    // Recording -1 stops future retries; only items with no timestamp or from
                    // before the last two days are marked, so recent ones, maybe not yet
                    // published, are tried again.
                    if (item.date < cutoff)
                        CrosswordStorage.addDownload(providerId, item.uId, -1)

                    Log.w(TAG, "Not found: $url")
                }
            }
        }

        /**
         * Catches everything, so each failure is logged per provider and the pool thread moves on
         * to the next queued task.
         */
        override fun run() {
            try {
                fetchPuzzles(provider)
            } catch (ex: Exception) {
                CrashlyticsLogger.logException(ex)
                Log.e(TAG, "Failed during sync of ${provider.name}", ex)
            }
        }
    }

    companion object {
        private val TAG = SyncJob::class.java.simpleName

        /**
         * Removes the notification that notifyNewPuzzles posts, since both use id 1.
         */
        fun cancelNotification(context: Context) {
            val nm = context.notificationManager
            nm.cancel(1)
        }
    }
}
