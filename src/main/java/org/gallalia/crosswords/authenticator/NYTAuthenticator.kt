/*
 * Builds the web login intent for this site and sends a stored session as a single Cookie header.
 * Only an HTTP 403 is treated as a failed login.
 */
package org.gallalia.crosswords.authenticator

import android.content.Context
import android.content.Intent
import app.util.urlEncode
import org.gallalia.crosswords.activity.AuthWebActivity
import java.io.InputStream
import java.net.HttpURLConnection

class NYTAuthenticator : Authenticator() {
    override fun createLoginIntent(context: Context): Intent {
        val intent = Intent(context, AuthWebActivity::class.java)
        intent.putExtra("extra.loginUrl",
            "https://myaccount.nytimes.com/auth/login?URI=https%3A%2F%2Fwww.nytimes.com%2Fcrosswords")
        intent.putExtra("extra.redirUrl",
            "https://www.nytimes.com/crosswords?login=email")
        return intent
    }

    override fun applyCookies(connection: HttpURLConnection, session: Session?) {
        // Without a session no Cookie header is set.
        if (session == null) return
        var text: String?
        val sb = StringBuilder()
        var i = 0

        for (key in session.keys()) {
            // Puts "; " between entries, giving "a=1; b=2" in the map's iteration order.
            if (i > 0) sb.append("; ")
            text = session.lookup(key)
            sb.append(key.urlEncode())
            sb.append("=")
                .append(if (key == "NYT-S") text else text?.urlEncode())
            i++
        }
        text = sb.toString()
        connection.setRequestProperty("Cookie", text)
    }

    override fun isLoginFailure(responseCode: Int, stream: InputStream): Boolean {
        // The body is never read.
        return responseCode == HttpURLConnection.HTTP_FORBIDDEN
    }
}
