/*
 * Runs JavaScript in a WebView, through evaluateJavascript from KitKat on and a javascript: URL
 * before, and injects CSS as a style element in head.
 */
package app.view.ext

import android.os.Build
import android.webkit.WebView
import app.util.toBase64

inline fun WebView.injectCSS(css: String) =
  injectJS("""(function() {
var style = document.createElement('style');
style.type = 'text/css';
style.innerHTML = window.atob('${css.toByteArray().toBase64()}');
document.getElementsByTagName('head').item(0).appendChild(style);
})()
        """)

inline fun WebView.injectJS(script: String) {
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    this.evaluateJavascript(script, null)
  } else this.loadUrl("javascript:" + script)
}
