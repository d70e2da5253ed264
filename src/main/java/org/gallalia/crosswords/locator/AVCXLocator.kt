/*
 * Collects recent puzzle download items from a JSON listing. setOption stores the listing and
 * puzzle URL templates and the backlog size, which must be set before fetch because both templates
 * are force-unwrapped. fetch asks the listing for the current year and then the previous one,
 * requesting only as many entries as are still missing. parseResponse reads each entry's date
 * attribute and turns it into a download item through the puzzle template, and errors in one year
 * are logged without stopping the other year.
 */
package org.gallalia.crosswords.locator

import android.util.Log
import app.date.ParcelableDate
import app.util.toUrl
import org.gallalia.ararat.io.FormatException
import org.gallalia.crosswords.analytics.CrashlyticsLogger
import org.gallalia.crosswords.service.DownloadItem
import org.gallalia.crosswords.service.Locator
import org.json.JSONObject
import java.io.IOException
import java.net.URL
import java.util.regex.Pattern

class AVCXLocator : Locator {
    companion object {
        private val TAG: String = AVCXLocator::class.java.simpleName
        private val DATE_PATTERN =
            Pattern.compile("^\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}:\\d{2}.*")
    }

    private var urlTemplate: String? = null
    private var puzzleTemplate: String? = null
    private var backlogSize = 10

    override fun setOption(key: String, value: String?) {
        when (key) {
            "url_template" -> urlTemplate = value
            "puzzle_template" -> puzzleTemplate = value
            "backlog_size" -> backlogSize = value?.toInt() ?: 10
            else -> {}
        }
    }

    override fun fetch(items: MutableCollection<DownloadItem>) {
        val year = ParcelableDate.today().year
        for (offs in 0..1) { // This year and the previous one
            // The count includes items already in the collection, such as those added by the first
            // pass: with a backlog of 10 and 7 found this year, only 3 are requested for last
            // year.
            val size = backlogSize - items.size
            if (size <= 0) continue

            try {
                // The listing template receives the year first and the entry count second.
                val urlString = String.format(urlTemplate!!, year - offs, size)
                parseResponse(urlString.toUrl(), items)
            } catch (e: IOException) {
                Log.e(TAG, "IO Error fetching (fs: $size, y: ${year - offs})", e)
            } catch (e: Exception) {
                // Anything else is reported rather than thrown, including a FormatException from
                // parseResponse. Items added before that exception stay in the collection.
                CrashlyticsLogger.logException(e)
            }
        }
    }

    private fun parseResponse(url: URL, into: MutableCollection<DownloadItem>) {
        val data = JSONObject(url.readText())
        val puzzles = data.optJSONArray("data")
        if (puzzles != null) {
            for (i in 0 until puzzles.length()) {
                val puzzleInfo = puzzles.optJSONObject(i) ?: continue
                val attributes = puzzleInfo.optJSONObject("attributes") ?: continue
                val date = attributes.optString("date") ?: continue

                // The date must start with year, month and day at fixed positions, followed by T
                // or a space and a time, so the fixed substrings below are safe.
                if (!DATE_PATTERN.matcher(date).matches()) {
                    throw FormatException("Unrecognized date format")
                }

                // Characters 0-3, 5-6 and 8-9 of the matched string give year, month and day.
                val year = date.substring(0..3).toInt()
                val month = date.substring(5..6).toInt()
                val day = date.substring(8..9).toInt()

                // The puzzle template is filled with year, month and day as integers, in that
                // order.
                val url = String.format(puzzleTemplate!!, year, month, day)
                DownloadItem(url).apply {
                    this.date = ParcelableDate(year, month, day).millis
                    this.url = url
                    into.add(this)
                }
            }
        }
    }
}
