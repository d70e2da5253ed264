/*
 * Thin wrappers over Android's HTML parsing, HTML escaping and color parsing.
 */
package app.text.ext

import android.graphics.Color
import android.text.Html
import android.text.Spanned
import android.text.TextUtils

fun String.parseHtml(): Spanned? = Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)

fun escapeHtml(text: String): String = TextUtils.htmlEncode(text)

/**
 * Throws IllegalArgumentException for an unknown color.
 */
fun String.parseColor() = Color.parseColor(this)
