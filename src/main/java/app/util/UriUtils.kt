/*
 * Builds a URL from a string and form-encodes text as UTF-8.
 */
package app.util

import java.net.URL
import java.net.URLEncoder

fun String.toUrl() = URL(this)

fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8")
