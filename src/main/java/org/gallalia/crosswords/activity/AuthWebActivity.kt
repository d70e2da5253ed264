/*
 * Signs in through a provider's web login page and captures the resulting cookies as a session.
 * The login URL and redirect URL come from intent extras, and both are required before any view is
 * set up. The WebView loads the login page. When a page starts whose URL contains the redirect
 * URL, the cookies stored for that redirect URL are parsed into a session that finishes the
 * activity. WebView state is saved and restored with the activity, and paused and resumed with it.
 */
package org.gallalia.crosswords.activity

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import app.inject.ViewInjector.InjectView
import app.inject.injectActivity
import app.util.urlDecode
import org.gallalia.crosswords.R
import org.gallalia.crosswords.authenticator.Authenticator

class AuthWebActivity : AuthActivity() {

    @InjectView(layoutId = R.id.webview)
    private lateinit var webView: WebView

    private val webViewClient = object : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            Log.v(TAG, "Page started: $url")
            // A substring match, so the redirect URL followed by a query string or fragment still
            // counts as the end of the login.
            url?.takeIf { it.contains(redirectUrl!!) }?.let {
                Log.v(TAG, "Auth success!")
                extractCookieCredentials()?.let {
                    finishWithSession(it)
                }
            }
        }
    }

    // Turns the cookies set for the redirect URL into session values
    private fun extractCookieCredentials(): Authenticator.Session? {
        // Null when no cookie is stored for the redirect URL; the page then keeps running and the
        // activity does not finish.
        val credentials = CookieManager.getInstance()
                .getCookie(redirectUrl)?.let {
            HashMap<String, String>().apply {
                it.split(";".toRegex()).forEach {
                    // Splits only at the first equals sign, so a cookie a=b=c gives key a and
                    // value b=c. Parts with no equals sign are skipped, and both halves are
                    // trimmed and URL-decoded.
                    it.split("=".toRegex(), 2)
                            .takeIf { it.size == 2 }?.let {
                                put(urlDecode(it[0].trim()), urlDecode(it[1].trim()))
                            }
                }
            }
        }

        return credentials?.let { Authenticator.Session(credentials) }
    }

    private val loginUrl: String?
    get() = intent?.getStringExtra("extra.loginUrl")

    private val redirectUrl: String?
    get() = intent?.getStringExtra("extra.redirUrl")

    override val prefix: String
    get() = "/Auth"

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (loginUrl == null || redirectUrl == null) {
            throw RuntimeException("Missing login and/or redirection URL")
        }

        setContentView(R.layout.activity_auth_web)
        injectActivity()
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = webViewClient
        // After recreation the WebView restores its saved pages instead of reloading the login
        // page.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        } else {
            webView.loadUrl(loginUrl)
        }
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    companion object {
        private val TAG = AuthWebActivity::class.java.simpleName
    }
}
