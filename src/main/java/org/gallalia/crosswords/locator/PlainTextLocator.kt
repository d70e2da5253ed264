/*
 * Turns a plain-text listing fetched over HTTP into download items, one per line. Each line holds
 * a yyyy-MM-dd date and a path separated by a configurable delimiter. At most maxEntries lines are
 * read, and reading stops early at the end of the stream.
 */
package org.gallalia.crosswords.locator

import app.util.toUrl
import org.gallalia.crosswords.service.DownloadItem
import org.gallalia.crosswords.service.Locator
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Locale

class PlainTextLocator : Locator {
    private var url: String? = null
    private var maxEntries = 10
    private var lineDelimiter = ","
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    override fun setOption(key: String, value: String?) {
        when (key) {
            "url" -> url = value
            "line_delimiter" -> lineDelimiter = value!!
            "max_entries" -> maxEntries = value!!.toInt()
            else -> throw IllegalArgumentException("Unrecognized key: $key")
        }
    }

    override fun fetch(items: MutableCollection<DownloadItem>) {
        // The delimiter is a regular expression, so characters such as "." or "|" take their regex
        // meaning.
        val delimiter = Regex(lineDelimiter)
        val con = url!!.toUrl().openConnection() as HttpURLConnection
        con.requestMethod = "GET"
        con.inputStream.bufferedReader().use { reader ->
            for (unused in 1..maxEntries) {
                // A limit of 2 splits only on the first delimiter, so the path may contain it. A
                // line with no delimiter yields one element, and the destructuring throws
                // IndexOutOfBoundsException.
                val (dateString, path) = reader.readLine()
                    ?.let { delimiter.split(it, 2) }
                    ?: break
                DownloadItem(path).apply {
                    // A date not in yyyy-MM-dd form throws ParseException out of fetch.
                    date = dateFormat.parse(dateString)!!.time
                    this.url = path
                    items.add(this)
                }
            }
        }
    }
}
