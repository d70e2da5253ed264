/*
 * Small date helpers: pattern strings become formatters bound to a time zone, epoch millis become
 * a ParcelableDate, and a calendar can be cut back to its day start.
 */
package app.date

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

fun String.toDateFormat(timeZoneId: String? = null, locale: Locale = Locale.getDefault()): DateFormat {
	return SimpleDateFormat(this, locale).also {
		// A null id falls back to the device default zone; TimeZone.getTimeZone maps an unknown id
		// to GMT.
		it.timeZone = timeZoneId?.let { id -> TimeZone.getTimeZone(id) } ?: TimeZone.getDefault()
	}
}

fun Long.asDate(timeZoneId: String? = null) = ParcelableDate(this, timeZoneId)

/**
 * Moves the calendar to midnight at the start of its day.
 */
fun Calendar.normalize() {
    this[Calendar.HOUR_OF_DAY] = 0
    this[Calendar.MINUTE] = 0
    this[Calendar.SECOND] = 0
    this[Calendar.MILLISECOND] = 0
}
