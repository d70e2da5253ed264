/*
 * Shows the page named by the "url" argument in a WebView. JavaScript is turned on only when
 * "enableJs" is true. After each page finishes loading, an optional raw CSS resource from
 * "cssResId" is injected.
 */
package org.gallalia.crosswords.settings

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import app.content.ext.readRawResource
import app.view.ext.inflate
import app.view.ext.injectCSS
import org.gallalia.crosswords.R

class WebViewFragment: SharedPrefsFragment() {
  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreateView(inflater: LayoutInflater,
                            container: ViewGroup?,
                            savedInstanceState: Bundle?): View {
    // The result of the superclass call is not used; the view returned is inflated below.
    super.onCreateView(inflater, container, savedInstanceState)

    // Without a "url" the let block is skipped and the method falls through to the throw. A parent
    // container is required.
    arguments?.getString("url")?.let { url ->
      return container!!.inflate(R.layout.fragment_settings_web_view).apply {
        // The layout's root must itself be a WebView, or this cast fails.
        val view = this as WebView

        view.settings.javaScriptEnabled = arguments?.getBoolean("enableJs") ?: false
        view.webViewClient = this@WebViewFragment.webViewClient
        view.loadUrl(url)
      }
    }

    throw RuntimeException("Missing URL")
  }

  /**
   * Initialised with the fragment, so it already exists when onCreateView assigns it. A cssResId
   * of 0 or no arguments means no stylesheet, and the CSS is injected again after each navigation.
   */
  private val webViewClient = object: WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
      // Inject the stylesheet passed in the arguments, if any
      (arguments?.getInt("cssResId", 0) ?: 0)
          .takeIf { it != 0 }
          ?.also { view.injectCSS(view.resources.readRawResource(it)) }
    }
  }
}
