/*
 * Expands placeholders in URLs from session values, builds the intent for a username/password
 * login screen, and checks credentials by requesting a test URL. validate reads the session
 * entries whose key names are stored under "username" and "password" in this authenticator's own
 * values. It rejects blank ones without any request, then passes "test_url" through resolveUrl so
 * the credentials fill its placeholders before connecting.
 */
package org.gallalia.crosswords.authenticator

import android.content.Context
import android.content.Intent
import app.util.toUrl
import app.util.urlEncode
import org.gallalia.crosswords.R
import org.gallalia.crosswords.activity.AuthBasicActivity
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class AVCXAuthenticator : Authenticator() {
    override fun resolveUrl(url: String, session: Session?): URL {
        val sb = StringBuilder()
        // Matches "{$", then letters or digits, then a closing brace, such as "{$user}".
        val regex = Regex("""\{\$[a-zA-Z0-9]+\}""")
        var startIndex = 0
        // Replace each {$name} placeholder with the session's value, if any
        regex.findAll(url)
            .forEach { match ->
                val targetText =
                    url.substring(match.range.first + 2 until match.range.last)
                sb.append(url.substring(startIndex until match.range.first))

                // The session must be non-null once the URL contains a placeholder; with no
                // placeholders it is never read. Values are URL-encoded as query parameters.
                var value = session!!.getValue(targetText)?.urlEncode()
                // A name the session does not hold leaves the placeholder text unchanged in the
                // result.
                if (value == null)
                    value = match.value
                sb.append(value)
                startIndex = match.range.last + 1
            }
        // Appends what follows the last match, or the whole URL when nothing matched.
        sb.append(url.substring(startIndex))
        return sb.toString().toUrl()
    }

    override fun createLoginIntent(context: Context): Intent {
        val intent = Intent(context, AuthBasicActivity::class.java)
        // These extras carry the configured key names, not the credentials themselves; the call
        // throws if either name is unset.
        intent.putExtra("extra.sessionUsername", getValue("username")!!)
        intent.putExtra("extra.sessionPassword", getValue("password")!!)
        return intent
    }

    override fun isLoginFailure(responseCode: Int, stream: InputStream): Boolean {
        // The body is read in full before the status code is checked, so the stream is consumed on
        // every path.
        val text = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
        // A 401 always counts as a failed login, while a 404 counts only when the body mentions an
        // unknown user, ignoring case.
        return responseCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
                (responseCode == HttpURLConnection.HTTP_NOT_FOUND
                        && text.indexOf("couldn't find user",
                    ignoreCase = true) != -1)
    }

    @Throws(IOException::class)
    override fun validate(session: Session?, context: Context): ValidationResult {
        // With no session both values are null, which the blank checks below then reject.
        val username = session?.getValue(this.getValue("username")!!)
        val password = session?.getValue(this.getValue("password")!!)
        val testUrl = this.getValue("test_url")!!

        if (username?.trim().isNullOrEmpty()) {
            return ValidationResult(context.getString(R.string.username_cannot_be_blank))
        }
        if (password?.trim().isNullOrEmpty()) {
            return ValidationResult(context.getString(R.string.password_cannot_be_blank))
        }

        val conn = this.resolveUrl(testUrl, session).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 8000

        try {
            // Opening the input stream sends the request; for error statuses HttpURLConnection
            // throws IOException, and control falls through to the status check below.
            conn.inputStream.use {}
            return ValidationResult(true)
        } catch (noop: IOException) {}

        val resCode = conn.responseCode
        conn.disconnect()
        // Both 401 and 404 are reported as wrong credentials, and other statuses as an unexpected
        // error.
        return when (resCode) {
            HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_NOT_FOUND -> ValidationResult(context.getString(R.string.username_or_password_incorrect))
            HttpURLConnection.HTTP_OK -> ValidationResult(true)
            else -> ValidationResult(context.getString(R.string.unexpected_login_error))
        }
    }
}
