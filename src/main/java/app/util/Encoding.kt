package app.util

import android.net.Uri
import android.util.Base64
import java.net.URLDecoder
import java.security.MessageDigest

fun String.toUri(): Uri = Uri.parse(this)

/**
 * Form decoding: '+' becomes a space, as well as %-escapes being decoded.
 */
fun urlDecode(text: String): String = URLDecoder.decode(text, "UTF-8")

/**
 * NO_WRAP keeps the whole encoding on one line, with no line breaks.
 */
fun ByteArray.toBase64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

/**
 * MD5 by default, the digest that OpenSSL's key derivation chains.
 */
fun ByteArray.digest(algorithm: String = "MD5"): ByteArray =
    MessageDigest.getInstance(algorithm).digest(this)
