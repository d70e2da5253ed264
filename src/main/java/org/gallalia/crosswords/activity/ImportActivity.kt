/*
 * Imports one crossword from the URI in the launching intent and lets the user save it or play it.
 * While ProgressFragment is resumed it starts an ImportTask in the background. The task first
 * looks the URI up in the Downloads table, and otherwise reads the puzzle from a content, http(s)
 * or file source with PuzFormatter. The result comes back on the main thread to onImportResult,
 * which swaps in a preview or a MessageFragment and shows a Snackbar. A crosswordId of -1 marks a
 * crossword not yet stored, and it decides whether the menu and Snackbar offer import or play; the
 * running task is guarded by lock and cancelled in onPause.
 */
package org.gallalia.crosswords.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.database.ext.optQuery
import app.inject.ViewInjector
import app.inject.injectActivity
import app.snackbar.ext.showResource
import app.snackbar.ext.textView
import app.view.ext.leftDrawable
import org.gallalia.ararat.core.Crossword
import org.gallalia.ararat.core.buildCrossword
import org.gallalia.ararat.io.PuzFormatter
import org.gallalia.crosswords.CrosswordStorage
import org.gallalia.crosswords.Extras
import org.gallalia.crosswords.R
import org.gallalia.crosswords.analytics.CrashlyticsLogger
import org.gallalia.crosswords.kext.now
import org.gallalia.crosswords.kext.tintIcons
import org.gallalia.crosswords.settings.CrosswordPreviewFragment
import org.gallalia.crosswords.settings.ImportDialogFragment
import ui.dialog.bundleOf
import ui.dialog.getVectorDrawable
import ui.dialog.resolveIntAttribute
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL

class ImportActivity : BaseActivity(), ImportDialogFragment.ImportListener {
    @ViewInjector.InjectView(layoutId = R.id.container)
    private var containerView: View? = null

    /**
     * Taken from the intent data in onCreate and used both as the import source and as the uid
     * saved with the download, so opening the same URI again finds the stored crossword.
     */
    private var fetchUri: Uri? = null
    private var crossword: Crossword? = null
    /**
     * Stays -1 until the crossword is found in storage or written to it; storeCrossword returns
     * early and openCrossword opens only once it is not -1.
     */
    private var crosswordId: Long = -1
    /**
     * The current task or null; it is read and replaced under lock, because onCancelled and
     * onPostExecute also clear it.
     */
    private var loader: ImportTask? = null
    private val lock = Any()
    /**
     * True between the storage permission request and its callback, so that startLoader does
     * nothing meanwhile; it is saved in instance state.
     */
    private var permissionRequested = false

    /**
     * Carries the outcome from the background thread to the main thread: id -1 means not stored, a
     * non-null message means an error, and skipped means a file import that is waiting for
     * permission.
     */
    private class ImportResult {
        var crossword: Crossword? = null
        var id: Long = 0
        var message: String? = null
        var skipped: Boolean = false
    }

    /**
     * Holds the activity weakly so the running task does not keep it alive, and every use checks
     * the reference for null.
     */
    private class ImportTask(owner: ImportActivity) : AsyncTask<Uri, Void, ImportResult>() {
        private val activityRef: WeakReference<ImportActivity> = WeakReference(owner)

        private fun openHttpStream(url: String): InputStream {
            var location = url
            // Follows 301 and 302 by hand because automatic redirects are turned off below; after
            // 20 hops, as in a redirect cycle, the import fails.
            var hops = 0
            while (hops++ < 20) {
                val connection = URL(location).openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.instanceFollowRedirects = false

                // Reading responseCode sends the request; any status other than 301 or 302 falls
                // through to inputStream, which throws for error statuses, for example
                // FileNotFoundException on 404, giving the file-not-found message.
                val response = connection.responseCode

                if (response == HttpURLConnection.HTTP_MOVED_PERM ||
                        response == HttpURLConnection.HTTP_MOVED_TEMP) {
                    // Location may be relative to the current URL
                    val redirectUrl = URL(URL(location), connection.getHeaderField("Location"))

                    location = redirectUrl.toExternalForm()
                    continue
                }
                return connection.inputStream
            }
            throw ProtocolException("Too many redirects")
        }

        /**
         * Uses the URI string as the uid in Downloads; it returns true only if a row exists and
         * storage still has that crossword, so a row whose crossword is gone leads to a fresh
         * import.
         */
        private fun loadExisting(uri: Uri, result: ImportResult): Boolean {
            val uid = uri.toString()

            CrosswordStorage.database
                    .optQuery(table = "Downloads",
                            columns = arrayOf("crosswordId"),
                            selection = "uid=?",
                            selectionArgs = arrayOf(uid))
                    .use { cursor ->
                        val cwId = if (cursor.moveToFirst()) cursor.getLong(0) else -1L

                        if (cwId != -1L) {
                            val existing = CrosswordStorage.getCrossword(cwId)

                            if (existing != null) {
                                result.crossword = existing
                                result.id = cwId
                            }
                        }
                    }

            return result.crossword != null
        }

        private fun importFromUri(uri: Uri, result: ImportResult) {
            Log.d(TAG, "Attempting import of $uri")

            // If the activity is gone it returns with neither a crossword nor a message, and
            // onPostExecute then returns early as well.
            val activity = activityRef.get() ?: return

            // The default of 1 stamps the crossword with the current time; any other value gives a
            // date of 0.
            val dateOnImport = activity.prefs.getInt("dateOnImport", 1)
            val date = if (dateOnImport == 1) now() else 0L

            val input: InputStream = when (val scheme = uri.scheme) {
                ContentResolver.SCHEME_CONTENT -> {
                    // A null stream becomes an exception here and is reported as a parsing error
                    // by the generic catch in doInBackground.
                    activity.contentResolver.openInputStream(uri)!!
                }
                "http", "https" -> {
                    openHttpStream(uri.toString())
                }
                ContentResolver.SCHEME_FILE -> {
                    // hasStoragePermission also requests the permission when it is missing; the
                    // skipped result is dropped in onPostExecute, and the permission callback
                    // starts the loader again.
                    if (activity.hasStoragePermission()) {
                        FileInputStream(uri.path!!)
                    } else {
                        result.skipped = true
                        return
                    }
                }
                else -> {
                    throw RuntimeException("Unrecognized or unsupported scheme: $scheme")
                }
            }

            // use closes the stream even when parsing throws.
            input.use {
                result.crossword = buildCrossword {
                    setDate(date)
                    PuzFormatter().read(this, input)
                }
            }

            if (result.crossword == null) {
                throw RuntimeException("No crosswords were parsed")
            }
        }

        /**
         * Checks storage before any network or file access, so a URI already imported is not read
         * again; if that lookup throws, the task ends with the reading error and does not attempt
         * an import.
         */
        override fun doInBackground(vararg params: Uri): ImportResult? {
            val uri = params.firstOrNull() ?: return null
            val result = ImportResult()

            result.id = -1

            try {
                if (loadExisting(uri, result)) {
                    return result
                }
            } catch (e: Exception) {
                result.message = activityRef.get()?.getString(R.string.import_reading_error)
                return result
            }

            // If cancelled after the lookup, the result goes back without a crossword or message.
            if (!isCancelled) {
                try {
                    importFromUri(uri, result)
                } catch (e: FileNotFoundException) {
                    Log.e(TAG, "Import error", e)

                    result.message = activityRef.get()?.getString(R.string.import_file_not_found)
                } catch (e: Exception) {
                    Log.e(TAG, "Import error", e)

                    CrashlyticsLogger.logException(e)
                    result.message = activityRef.get()?.getString(R.string.import_parsing_error)
                }
            }

            return result
        }

        /**
         * On cancellation AsyncTask calls this instead of onPostExecute, so a cancelled task's
         * result never reaches onImportResult.
         */
        override fun onCancelled(result: ImportResult?) {
            super.onCancelled(result)

            val activity = activityRef.get() ?: return
            // A newer task may have taken the loader's place already.
            synchronized(activity.lock) { if (activity.loader === this) activity.loader = null }
        }

        /**
         * Runs on the main thread; it delivers only results not skipped for permission and clears
         * loader only if it still points at this task.
         */
        override fun onPostExecute(result: ImportResult?) {
            super.onPostExecute(result)

            val activity = activityRef.get() ?: return
            if (result == null) {
                return
            }

            synchronized(activity.lock) {
                if (!isCancelled && !result.skipped) {
                    activity.onImportResult(result)
                }

                if (activity.loader === this) activity.loader = null
            }
        }
    }

    /**
     * Shows the progress layout, and each time it resumes it starts a new import, which pairs with
     * onPause stopping the task.
     */
    class ProgressFragment : Fragment() {
        override fun onResume() {
            super.onResume()

            val activity = activity as? ImportActivity

            activity?.startLoader()
        }

        override fun onCreateView(inflater: LayoutInflater,
                               parent: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater
                    .inflate(R.layout.fragment_import_progress, parent, false)
        }
    }

    /**
     * Reuses the progress layout with the bar hidden and shows the message argument.
     */
    class MessageFragment : Fragment() {
        private val messageText: String? by lazy {
            arguments?.getString("message")
        }

        override fun onCreateView(inflater: LayoutInflater,
                               parent: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = inflater.inflate(R.layout.fragment_import_progress, parent, false)
            val messageView = view.findViewById<TextView>(R.id.progress_message)
            val progressView = view.findViewById<View>(R.id.progress_bar)

            progressView.visibility = View.GONE
            messageView.text = messageText

            return view
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import)

        // Saved state is restored so rotation keeps the loaded crossword, its stored id and a
        // pending permission request.
        injectActivity()
        if (savedInstanceState != null) {
            crossword = savedInstanceState.getParcelable("crossword")
            crosswordId = savedInstanceState.getLong("crosswordId")
            permissionRequested = savedInstanceState.getBoolean("permRequested")
        }

        findViewById<Toolbar>(R.id.toolbar)?.let { toolbar ->
            setSupportActionBar(toolbar)
        }

        supportActionBar?.let { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        val fm = supportFragmentManager
        // The progress fragment is added only when the container is empty, so recreation keeps a
        // preview or message already shown.
        if (fm.findFragmentById(R.id.container) == null) {
            fm.beginTransaction().also { trans ->
                trans.replace(R.id.container, ProgressFragment())
                trans.commit()
            }
        }

        crossword?.let { setTitle(it.title) }

        fetchUri = intent?.data

        // Without intent data there is nothing to import.
        if (fetchUri == null) {
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        menuInflater.inflate(R.menu.activity_import, menu)
        menu.tintIcons(resolveIntAttribute(R.attr.actionBarTrimColor))

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val result: Boolean

        when (item.itemId) {
            android.R.id.home -> {
                finish()
                result = true
            }
            R.id.menu_import -> {
                promptImport()
                result = true
            }
            R.id.menu_play -> {
                openCrossword()
                result = true
            }
            else -> result = super.onOptionsItemSelected(item)
        }

        return result
    }

    override fun onPause() {
        super.onPause()

        // A cancelled task's result is never delivered, so the import restarts from scratch when
        // ProgressFragment resumes.
        stopLoader()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)

        // Neither group shows before a crossword loads; after that, import shows while it is
        // unstored and play once it has an id.
        menu.setGroupVisible(R.id.menu_group_importable, crossword != null && crosswordId == -1L)
        menu.setGroupVisible(R.id.menu_group_playable, crossword != null && crosswordId != -1L)

        return true
    }

    @SuppressLint("MissingSuperCall")
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Request code 1 matches hasStoragePermission; the flag is cleared first so
            // startLoader is not blocked.
            1 -> {
                permissionRequested = false
                if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                    startLoader()
                } else {
                    showError(getString(R.string.import_read_blocked))
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putParcelable("crossword", crossword)
        outState.putLong("crosswordId", crosswordId)
        outState.putBoolean("permRequested", permissionRequested)
    }

    /**
     * Callback from the import dialog.
     *
     * @param sourceId The source of the import
     * @param date  The date to be applied to the crossword
     * @param title The title to be applied to the crossword
     */
    override fun submit(sourceId: Long, date: Long, title: String) {
        // Returns when nothing is loaded; otherwise the builder copies the crossword and overrides
        // its title and date.
        val builder = Crossword.CrosswordBuilder(crossword ?: return)

        builder.setTitle(title)
        builder.setDate(date)

        storeCrossword(sourceId, builder.build())
    }

    private fun onImportResult(result: ImportResult) {
        // The caller onPostExecute already holds lock, and Kotlin's synchronized is reentrant.
        synchronized(lock) { loader = null }

        // Stored even when there is an error message, so the menu invalidated next reflects the
        // result.
        crossword = result.crossword
        crosswordId = result.id

        invalidateOptionsMenu()

        val message = result.message
        if (message != null) {
            showError(message)
            return
        }

        val cw = crossword ?: return

        setTitle(cw.title)

        CrosswordPreviewFragment().apply {
            arguments = bundleOf {
                putLong("crosswordId", crosswordId)
                putParcelable("crossword", cw)
            }

            this@ImportActivity.supportFragmentManager.beginTransaction().run {
                setCustomAnimations(R.anim.slide_in_from_right,
                        R.anim.slide_out_to_left)
                replace(R.id.container, this@apply)
                commit()
            }
        }

        // A crossword with the FLAG_NO_SOLUTION bit gets a different add message and a lock icon
        // in the Snackbar.
        var encrypted = (cw.flags and Crossword.FLAG_NO_SOLUTION) != 0
        val actionRes: Int
        val messageRes: Int

        // Unstored with no solutions, unstored, and stored give three message choices; the action
        // is import for the first two and play for the last.
        if (crosswordId == -1L) {
            actionRes = R.string.import_
            messageRes = if (encrypted) R.string.to_add_puzzle_no_solutions
            else R.string.import_successful_add
        } else {
            actionRes = R.string.play
            messageRes = R.string.import_successful_play
        }

        // Show a Snackbar
        showResource(containerView!!, messageRes) {
            // crosswordId is read at click time, so the action matches the state when tapped.
            setAction(actionRes, {
                if (crosswordId == -1L) {
                    promptImport()
                } else {
                    openCrossword()
                }
            })

            if (encrypted) {
                // Add a Lock icon to a Snackbar if it's encrypted
                textView().apply {
                    leftDrawable(getVectorDrawable(R.drawable.ic_lock_white))
                    compoundDrawablePadding = resources
                            .getDimensionPixelOffset(R.dimen.snackbar_icon_padding)
                }
            }
        }
    }

    /**
     * Stores at most once: addCrossword returns the new id, then addDownload records fetchUri
     * under it so loadExisting finds it later. A failure shows the writing error, and
     * openCrossword then opens only if an id was set.
     */
    private fun storeCrossword(sourceId: Long, cw: Crossword?) {
        if (crosswordId != -1L) {
            return
        }

        try {
            CrosswordStorage.addCrossword(1L, sourceId, cw!!)
                    .also {
                        crosswordId = it
                    }
            CrosswordStorage.addDownload(sourceId, fetchUri!!.toString(), crosswordId)
        } catch (e: Exception) {
            Log.e(TAG, "Error writing to storage", e)

            showError(getString(R.string.import_writing_error))
        }

        openCrossword()
    }

    /**
     * Opens only a stored crossword, passing it with its id and a sourceId of 15, and finishes so
     * that Back does not return here.
     */
    private fun openCrossword() {
        val cw = crossword ?: return

        if (crosswordId != -1L) {
            Intent(this, CrosswordActivity::class.java).also {
                it.putExtra("crossword", cw)
                it.putExtra("crosswordId", crosswordId)
                it.putExtra("sourceId", 15)
                startActivity(it)
            }
            finish()
        }
    }

    /**
     * Prompts user for import parameters.
     */
    private fun promptImport() {
        // With extras on, the dialog collects source, date and title and calls submit; otherwise
        // the parsed crossword is stored directly under source 15.
        if (Extras.isExtrasEnabled) {
            ImportDialogFragment().also {
                it.arguments = bundleOf {
                    putString("title", crossword?.title)
                }

                it.show(supportFragmentManager, "input")
            }
        } else {
            storeCrossword(15, crossword)
        }
    }

    private fun showError(message: String) {
        MessageFragment().apply {
            arguments = bundleOf {
                putString("message", message)

            }

            this@ImportActivity.supportFragmentManager.beginTransaction().run {
                setCustomAnimations(R.anim.slide_in_from_right,
                        R.anim.slide_out_to_left)
                replace(R.id.container, this@apply)
                // Committed allowing state loss, unlike the commit() used elsewhere, as this can run
                // from the permission callback or after the task finishes.
                commitAllowingStateLoss()
            }
        }
    }

    /**
     * Calls [ImportTask.execute]. Use [stopLoader] to stop.
     */
    private fun startLoader() {
        if (permissionRequested) { // We're waiting for permission
            return
        }

        synchronized(lock) {
            // Any previous task is cancelled before the new one starts, all under lock.
            stopLoader()

            loader = ImportTask(this)
                    .also { it.execute(fetchUri) }

            Log.d(TAG, "Started loader...")
        }
    }

    /**
     * Stops [loader].
     */
    private fun stopLoader() {
        synchronized(lock) {
            Log.d(TAG, "Stopping loader...")

            loader?.let { task ->
                task.cancel(false)
                loader = null
            }
        }
    }

    /**
     * Returns true when read permission is granted; otherwise it sets permissionRequested,
     * requests the permission with code 1 and returns false.
     */
    private fun hasStoragePermission(): Boolean {
        return if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            true
        } else {
            permissionRequested = true

            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 1)

            false
        }
    }

    companion object {
        private val TAG = ImportActivity::class.java.simpleName
    }
}
