/*
 * Builds download items from a URL template filled with dates, walking backward from today.
 * setOption selects a daily or weekly schedule, the weekdays and the backlog size, and "repeat_on"
 * only works after "repeat_schedule" is set to weekly. fetch steps back one day at a time and
 * keeps the days that fit the schedule until backlogSize items exist. formatUrl replaces each
 * placeholder with the date formatted by the pattern inside it, caching one formatter per pattern.
 */
package org.gallalia.crosswords.locator

import app.date.normalize
import org.gallalia.crosswords.service.DownloadItem
import org.gallalia.crosswords.service.Locator
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.regex.Pattern

class DateLocator : Locator {
    companion object {
        private val DAYS_OF_WEEK = mapOf(
            "sunday" to Calendar.SUNDAY,
            "monday" to Calendar.MONDAY,
            "tuesday" to Calendar.TUESDAY,
            "wednesday" to Calendar.WEDNESDAY,
            "thursday" to Calendar.THURSDAY,
            "friday" to Calendar.FRIDAY,
            "saturday" to Calendar.SATURDAY
        )

        /**
         * Group 1 captures everything between "{$" and the first closing brace.
         */
        private val TEMPLATE_PATTERN = Pattern.compile("\\{\\$([^}]+)\\}")

        private const val SCHEDULE_DAILY = 0
        private const val SCHEDULE_WEEKLY = 1
    }

    private var urlTemplate: String? = null
    private var repeatSchedule = SCHEDULE_DAILY
    private var backlogSize = 10 // default
    private val repeatDays = ArrayList<Int>()

    // map(format string, SimpleDateFormat)
    private val formatCache: MutableMap<String, SimpleDateFormat> = HashMap()

    // Replaces each {$format} in the URL template with the date formatted by that pattern
    private fun formatUrl(timeInMillis: Long) =
        TEMPLATE_PATTERN.matcher(urlTemplate!!).run {
            val out = StringBuilder()
            var lastEnd = 0
            while (find()) {
                // Copies the literal text between the previous placeholder and this one.
                out.append(urlTemplate, lastEnd, start())
                lastEnd = end()
                // For a template "x/{$yyyy}/{$MM}.puz", the output is "x/" plus the four-digit
                // year, "/" plus the two-digit month, then ".puz". A pattern used twice reuses its
                // cached formatter.
                val dateFormat = formatCache.getOrPut(group(1)!!) {
                    SimpleDateFormat(group(1), Locale.US)
                }
                out.append(dateFormat.format(timeInMillis))
            }
            val template = urlTemplate!!
            // Adds the text after the last placeholder. A template with no placeholders comes back
            // unchanged.
            out.append(template, lastEnd, template.length)
            out.toString()
        }

    override fun setOption(key: String, value: String?) {
        when (key) {
            "url_template" -> urlTemplate = value
            "repeat_schedule" -> repeatSchedule = when (value) {
                "daily" -> SCHEDULE_DAILY
                "weekly" -> SCHEDULE_WEEKLY
                else -> throw IllegalArgumentException("Unrecognized schedule: $value")
            }
            "repeat_on" -> {
                // Days are accepted only after a weekly schedule is chosen. A null value leaves
                // the day list as it was.
                if (repeatSchedule != SCHEDULE_WEEKLY) {
                    throw IllegalArgumentException("Unexpected repeat spec")
                } else if (value == null) return

                // Days must be full lowercase names separated by commas with no spaces, so "
                // monday" throws. A repeated day is stored twice, which does not change the
                // contains check.
                for (day in value.split(',')) {
                    repeatDays.add(
                        DAYS_OF_WEEK[day] ?: throw IllegalArgumentException("Unrecognized day: $day")
                    )
                }
            }
            "backlog_size" -> backlogSize = value!!.toInt()
            else -> throw IllegalArgumentException("Unrecognized key: $key")
        }
    }

    override fun fetch(items: MutableCollection<DownloadItem>) {
        require(backlogSize != -1) { "Backlog size not set" }
        // A weekly schedule with no days would never match and never end.
        require(repeatSchedule != SCHEDULE_WEEKLY || repeatDays.isNotEmpty()) { "Repeat days not set" }
        // Starts from today, normalized.
        val day = Calendar.getInstance().apply { normalize() }
        var count = 0
        // count rises only on matching days: on a weekly schedule with two days and a backlog of
        // 10, the loop walks back about five weeks.
        while (count < backlogSize) {
            val fetchNow = when (repeatSchedule) {
                SCHEDULE_DAILY -> true
                // Compares Calendar's day-of-week constant with the constants stored from
                // DAYS_OF_WEEK.
                SCHEDULE_WEEKLY -> repeatDays.contains(day[Calendar.DAY_OF_WEEK])
                else -> false
            }

            if (fetchNow) {
                val dateMillis = day.timeInMillis
                DownloadItem(formatUrl(dateMillis)).apply {
                    date = dateMillis
                    url = formatUrl(dateMillis)
                    items.add(this)
                }
                count++
            }

            // Steps back one day whether or not this day matched.
            day.add(Calendar.DATE, -1)
        }
    }
}
