package app.date

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

fun String.toDateFormat(timeZoneId: String? = null, locale: Locale = Locale.getDefault()): DateFormat {
	return SimpleDateFormat(this, locale).also {
		// A null id uses the default zone that applies when the format is built.
		it.timeZone = timeZoneId?.let { id -> TimeZone.getTimeZone(id) } ?: TimeZone.getDefault()
	}
}

/**
 * Treats the value as epoch milliseconds.
 */
fun Long.asDate(timeZoneId: String? = null) = ParcelableDate(this, timeZoneId)
