/*
 * Drives the two sign-in screens that a provider's authenticator opens. AuthBasicActivity posts a
 * username and password to the SyncTestWeb server, and AuthWebActivity reads cookies once its web
 * view reaches the redirect URL. Both finish with an Authenticator.Session under
 * result.sessionData in the result intent. The helpers build the login intent for a provider id,
 * gather every text in a view tree, and poll the main looper until a condition holds.
 */
package org.gallalia.crosswords.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.gallalia.crosswords.CrosswordLookup
import org.gallalia.crosswords.R
import org.gallalia.crosswords.authenticator.Authenticator
import org.gallalia.crosswords.kext.createAuthenticator
import org.gallalia.crosswords.service.SyncTestWeb
import org.gallalia.crosswords.service.SyncTestWeb.ok
import org.gallalia.crosswords.service.SyncTestWeb.status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthActivityTest {
    /**
     * extra.providerId is added here; the basic sign-in echoes it back as result.providerId.
     */
    private fun loginIntent(providerId: Int): Intent = CrosswordLookup.getProvider(providerId)!!.createAuthenticator()!!
            .createLoginIntent(RuntimeEnvironment.getApplication()).putExtra("extra.providerId", providerId)

    /**
     * Depth first: a group yields its children's texts in order, a TextView its text, and any
     * other view nothing.
     */
    private fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else listOfNotNull((v as? TextView)?.text?.toString())

    /**
     * Idles the main looper up to 100 times with 50 ms sleeps, about five seconds, so work off the
     * main thread can post its result. Returns the first non-null check, or null on timeout, which
     * then fails the assertEquals.
     */
    private fun <T> Activity.waitFor(check: () -> T?): T? {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            check()?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    @Test
    fun avcxSignInChecksFieldsThenReturnsTheSession() {
        SyncTestWeb.start()
        // Only the login URL for me@x and p&w, with @ and & encoded as %40 and %26, gets a 200;
        // any other request gets 401.
        SyncTestWeb.route = { url, _ -> if (url.endsWith("/login?email=me%40x&password=p%26w")) ok("{}") else status(401) }
        val activity = Robolectric.buildActivity(AuthBasicActivity::class.java, loginIntent(6)).setup().get()
        val blank = activity.getString(R.string.username_cannot_be_blank)

        // Blank fields fail before any request: the message shows and the server sees nothing.
        activity.findViewById<View>(R.id.sign_in).performClick()
        assertEquals(blank, activity.waitFor { texts(activity.window.decorView).firstOrNull { it == blank } })
        assertTrue(SyncTestWeb.requests.isEmpty())

        activity.findViewById<EditText>(R.id.username).setText("me@x")
        activity.findViewById<EditText>(R.id.password).setText("wrong")
        // A wrong password gets the 401, which shows its message and leaves the activity open.
        activity.findViewById<View>(R.id.sign_in).performClick()
        val incorrect = activity.getString(R.string.username_or_password_incorrect)
        assertEquals(incorrect, activity.waitFor { texts(activity.window.decorView).firstOrNull { it == incorrect } })
        assertFalse(activity.isFinishing)

        activity.findViewById<EditText>(R.id.password).setText("p&w")
        activity.findViewById<View>(R.id.sign_in).performClick()
        // takeIf turns false into null, so waitFor keeps polling until the activity finishes.
        assertEquals(true, activity.waitFor { activity.isFinishing.takeIf { it } })
        val result = shadowOf(activity).resultIntent
        assertEquals(6, result.getIntExtra("result.providerId", 0))
        val session = result.getParcelableExtra<Authenticator.Session>("result.sessionData")!!
        assertEquals(listOf("me@x", "p&w"), listOf(session.getValue("avcxUsername"), session.getValue("avcxPassword")))
    }

    @Test
    fun nytSignInReturnsTheRedirectCookies() {
        val intent = loginIntent(2)
        val redirect = intent.getStringExtra("extra.redirUrl")!!
        val activity = Robolectric.buildActivity(AuthWebActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        assertEquals(intent.getStringExtra("extra.loginUrl"), shadowOf(webView).lastLoadedUrl)

        // Both cookies are set for the redirect URL first. The session must hold NYT-S URL-decoded
        // (%2B becomes +) and nyt-a with everything after its first = kept.
        CookieManager.getInstance().setCookie(redirect, "NYT-S=a%2Bb")
        CookieManager.getInstance().setCookie(redirect, "nyt-a=x=y")
        // Calling the client's onPageStarted with the redirect URL finishes the activity at once,
        // without idling the looper.
        shadowOf(webView).webViewClient.onPageStarted(webView, redirect, null)

        assertTrue(activity.isFinishing)
        val session = shadowOf(activity).resultIntent.getParcelableExtra<Authenticator.Session>("result.sessionData")!!
        assertEquals(listOf("a+b", "x=y"), listOf(session.getValue("NYT-S"), session.getValue("nyt-a")))
    }
}
