/*
 * Drives each settings screen through SettingsActivity, started with an intent action that the
 * manifest must resolve to it, on a 1400dp-tall screen. Helpers reach the PreferenceFragmentCompat
 * in R.id.container and look up preferences by key. They also play out the bottom-sheet flow: a
 * tap starts SHOW_OPTIONS, the test hands that intent back as a new intent, and a row of
 * OptionSelectorSheet is clicked. Checks read the default preferences, summaries, titles, launched
 * intents and WebView loads. One test routes https through a local MockWebServer and waits for the
 * SyncEnded broadcast.
 */
package org.gallalia.crosswords.settings

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.util.TypedValue
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.gallalia.crosswords.R
import org.gallalia.crosswords.activity.AuthWebActivity
import org.gallalia.crosswords.activity.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Each job of the settings screens, through SettingsActivity started with its action. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Runs every task already due on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(action: String): ActivityController<SettingsActivity> {
        val intent = Intent("org.gallalia.crosswords.intent.action.$action")
        // The manifest sends the action to SettingsActivity.
        assertEquals(SettingsActivity::class.java.name,
                app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        // Idling after setup lets fragment transactions and posted work finish before any check.
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().also { idle() }
    }

    /**
     * The cast is unchecked, so a wrong T fails only where the caller uses the result.
     */
    private fun <T> ActivityController<SettingsActivity>.screen(): T =
            @Suppress("UNCHECKED_CAST") (get().supportFragmentManager.findFragmentById(R.id.container) as T)

    /**
     * A key that is not on the screen throws at the !!.
     */
    private fun ActivityController<SettingsActivity>.pref(key: String): Preference =
            screen<PreferenceFragmentCompat>().findPreference<Preference>(key)!!

    /** Taps a BottomSheetPreference, hands its intent to the single-top activity and picks an option. */
    private fun ActivityController<SettingsActivity>.pick(key: String, index: Int): Preference {
        val pref = pref(key)
        pref.performClick()
        // nextStartedActivity takes the intent off the queue, so each pick sees only its own.
        val shown = shadowOf(get()).nextStartedActivity
        assertEquals("org.gallalia.crosswords.intent.action.SHOW_OPTIONS", shown.action)
        // Delivered to the same activity, which then shows the sheet.
        newIntent(shown)
        idle()
        val sheet = get().supportFragmentManager.findFragmentByTag("optionPane") as OptionSelectorSheet
        // Row 0 is the sheet's title; the options follow.
        (sheet.requireView() as ViewGroup).getChildAt(index + 1).performClick()
        idle()
        return pref
    }

    private fun RecyclerView.click(position: Int) {
        // Only bound rows have a view holder; for any other position the !! throws.
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun rootScreenShowsEachEntry() {
        val c = start("EDIT_SETTINGS")
        for (key in listOf("enableBackgroundSync", "notifications", "notifyOnNewPuzzle",
                "ringtoneOnNewPuzzle", "editSubscriptions", "editPuzzleSettings", "manager.views",
                "manager.layout", "general.theme", "maint.autoarchive", "maint.autopurge",
                "solveShareTemplate", "dateOnImport", "import.editSources", "viewOssLicenses",
                "viewPrivPolicy", "version"))
            assertNotNull(key, c.screen<PreferenceFragmentCompat>().findPreference(key))
        assertEquals("org.gallalia.crosswords.intent.action.EDIT_MANAGER_VIEWS",
                c.pref("manager.views").intent!!.action)
        // The summary shows the version name, 1.0.
        assertEquals("1.0", c.pref("version").summary)
        assertEquals(app.getString(R.string.settings), c.get().title)
    }

    @Test
    fun turningSyncOffStoresZeroAndDisablesNotifications() {
        val c = start("EDIT_SETTINGS")
        val sync = c.pref("enableBackgroundSync") as SwitchPreference
        assertTrue(sync.isChecked)
        sync.performClick()
        // Turning sync off stores an interval of 0; the -1 default would show a missing key.
        assertEquals(0L, prefs.getLong("syncIntervalMillis", -1L))
        // Both notification entries depend on sync and go disabled with it.
        assertFalse(c.pref("notifyOnNewPuzzle").isEnabled)
        assertFalse(c.pref("ringtoneOnNewPuzzle").isEnabled)
    }

    @Test
    fun ringtonePickerResultIsStoredAndShown() {
        val c = start("EDIT_SETTINGS")
        val ringtone = c.pref("ringtoneOnNewPuzzle")
        assertEquals(app.getString(R.string.none), ringtone.summary)
        ringtone.performClick()
        // The picker is started for a result, which is fed back next.
        val picker = shadowOf(c.get()).nextStartedActivityForResult
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.action)

        val uri = Uri.parse("content://media/internal/audio/media/7")
        shadowOf(c.get()).receiveResult(picker.intent, Activity.RESULT_OK,
                Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri))
        assertEquals(uri.toString(), prefs.getString("ringtoneOnNewPuzzle", null))
        assertNotEquals(app.getString(R.string.none), ringtone.summary)

        // Backing out of the picker keeps the choice
        ringtone.performClick()
        // A cancelled result with no data leaves the stored URI as it was.
        shadowOf(c.get()).receiveResult(shadowOf(c.get()).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(uri.toString(), prefs.getString("ringtoneOnNewPuzzle", null))
    }

    @Test
    fun themeChoiceRethemesTheNextActivity() {
        start("EDIT_SETTINGS").pick("general.theme", 1)
        // Option index 1 stores "Dark".
        assertEquals("Dark", prefs.getString("general.theme", null))

        // A fresh activity reads the theme when created, so the change shows there.
        val next = start("EDIT_SETTINGS").get()
        val value = TypedValue()
        next.theme.resolveAttribute(R.attr.contentInset, value, true)
        // With the dark theme, R.attr.contentInset resolves to the dark content background colour.
        assertEquals(ContextCompat.getColor(next, R.color.content_background_dark_theme), value.data)
    }

    @Test
    fun bottomSheetStoresPickWithTheDefaultsTypeAndShowsIt() {
        // Option index 1 has the value "2".
        val pref = start("EDIT_SETTINGS").pick("solveShareTemplate", 1)
        // The default is an Int, so the picked "2" is stored as an Int, as ShareUtils reads it.
        assertEquals(2, prefs.getInt("solveShareTemplate", 0))
        // The summary shows the picked option's label.
        assertEquals("Without source", pref.summary)
    }

    @Test
    fun subscriptionsListTapAndStoreStartsSync() {
        val server = MockWebServer()
        val connects = mutableListOf<String>()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // dispatch runs on server threads while the test reads the list.
                synchronized(connects) { connects += request.requestLine }
                return MockResponse().setResponseCode(403)
            }
        }
        server.start()
        // A one-element array that the receiver sets to true on SyncEnded.
        val ended = arrayOf(false)
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { ended[0] = true }
        }, IntentFilter("org.gallalia.crosswords.intent.action.SyncEnded"))
        // Every download goes to the local server instead of the provider.
        System.setProperty("https.proxyHost", server.hostName)
        System.setProperty("https.proxyPort", server.port.toString())
        // The finally clears the proxy properties and stops the server, so later tests do not go
        // through it.
        try {
            val c = start("EDIT_SUBSCRIPTIONS")
            assertEquals(app.getString(R.string.subscriptions), c.get().title)
            val list = c.get().findViewById<RecyclerView>(R.id.recycler_view)
            val adapter = list.adapter!!
            // Enabled providers by frequency, by name; headers carry their title's id.
            assertEquals(listOf(R.string.updated_daily, 2, 3, R.string.updated_weekly, 6, 1,
                    R.string.updated_biweekly, 7),
                    (0 until adapter.itemCount).map { adapter.getItemId(it).toInt() })

            // The New York Times needs a sign-in, which opens first.
            list.click(1)
            assertEquals(AuthWebActivity::class.java.name,
                    shadowOf(c.get()).nextStartedActivityForResult.intent.component!!.className)
            // Position 5 is provider 1, which needs no sign-in.
            list.click(5)
            c.pause()
            // Only provider 1 is stored; provider 2's sign-in returned no result here.
            assertEquals("1", prefs.getString("subscriptions", null))

            // Leaving the screen with the default interval syncs the new subscription.
            val deadline = System.currentTimeMillis() + 20_000
            // Polls for up to 20 seconds, idling the looper each turn so the broadcast can be
            // delivered.
            while (!ended[0] && System.currentTimeMillis() < deadline) { Thread.sleep(50); idle() }
            assertTrue(ended[0])
            // A CONNECT to the provider's host shows the sync reached the network through the
            // proxy.
            assertTrue(connects.toString(), connects.any { it.startsWith("CONNECT herbach.dnsalias.com:443") })
        } finally {
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
            server.shutdown()
        }
    }

    @Test
    fun selectViewsChecksStoresAndRestoresDefault() {
        val c = start("EDIT_MANAGER_VIEWS")
        val list = c.get().findViewById<RecyclerView>(R.id.recycler_view)
        val ids = { (0 until list.adapter!!.itemCount).map { list.adapter!!.getItemId(it).toInt() } }
        // Checked views come first (6, 2, 4, 3), then the unchecked ones (1, 5, 0).
        assertEquals(listOf(6, 2, 4, 3, 1, 5, 0), ids())

        // Checking "all" moves it to the end of the checked block.
        list.click(6)
        idle()
        assertEquals(listOf(6, 2, 4, 3, 0, 1, 5), ids())
        c.pause()
        // Only the checked ids are stored, in list order.
        assertEquals("6,2,4,3,0", prefs.getString("manager.views", null))

        c.resume()
        shadowOf(c.get()).clickMenuItem(R.id.menu_set_default)
        // Set default restores both the stored list and the original order.
        assertEquals("6,2,4,3", prefs.getString("manager.views", null))
        assertEquals(listOf(6, 2, 4, 3, 1, 5, 0), ids())
    }

    @Test
    fun playerSettingsStoreTheirSwitches() {
        val c = start("EDIT_PLAYER_SETTINGS")
        assertEquals(app.getString(R.string.solver_settings), c.get().title)
        // Both switches start off, so one click each turns them on.
        c.pref("skipOccupied").performClick()
        c.pref("player.showLengths").performClick()
        assertTrue(prefs.getBoolean("skipOccupied", false))
        assertTrue(prefs.getBoolean("player.showLengths", false))
        // CrosswordActivity reads it with getInt.
        assertEquals(2048, prefs.getInt("maxBitmapSize", 0))
    }

    @Test
    fun privacyPolicyAndLicencesShowTheirPages() {
        // The theme is set first, so each page URL carries it as the fragment.
        prefs.edit().putString("general.theme", "Dark").commit()
        val policy = start("VIEW_PRIV_POLICY").screen<WebViewFragment>().view as WebView
        val shadow = shadowOf(policy)
        assertEquals("file:///android_asset/pp.html#Dark", shadow.lastLoadedUrl)
        // The policy's stylesheet goes in when the page has loaded.
        shadow.webViewClient.onPageFinished(policy, shadow.lastLoadedUrl)
        // Checks only that the injected script decodes with atob.
        assertTrue(shadow.lastEvaluatedJavascript.contains("atob"))

        val licences = start("VIEW_OSS_LICENSES").screen<WebViewFragment>().view as WebView
        assertEquals("file:///android_asset/licenses.html#Dark", shadowOf(licences).lastLoadedUrl)
        // Both assets exist and hold a heading.
        for (page in listOf("pp.html", "licenses.html"))
            assertTrue(app.assets.open(page).reader().readText().contains("<h1>"))
    }

    @Test
    fun premiumSourceEditingStaysDisabled() {
        // EDIT_SOURCES finishes at once.
        assertTrue(start("EDIT_SOURCES").get().isFinishing)
        val entry = start("EDIT_SETTINGS").pref("import.editSources")
        // The entry is shown disabled, with a premium note as its summary.
        assertFalse(entry.isEnabled)
        assertEquals(app.getString(R.string.additional_options_in_premium), entry.summary)
    }
}
