/*
 * Downloads a URL's body as text, sending a desktop browser User-Agent header.
 */
package org.gallalia.crosswords.kext

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

fun URL.readAsBrowser(): String {
    val connection = openConnection().apply {
        setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/86.0.4240.111 Safari/537.36")
    }

    try {
        return connection.inputStream
                .bufferedReader()
                .use { it.readText() }
    } catch (e: IOException) {
        // A read failure is rethrown as HttpException with the response code; the cast needs an
        // http or https connection.
        throw HttpException(e, (connection as HttpURLConnection).responseCode)
    }
}
