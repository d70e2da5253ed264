/*
 * Wraps a java.util.Calendar as a value that can be sent through an Android Parcel, compared,
 * ordered and formatted. Every public constructor funnels into the protected primary one, which
 * clones the given calendar unless copy is false, so later changes to the caller's Calendar do not
 * reach this object. Parceling keeps only epoch millis and the time zone id, and unparceling
 * rebuilds through the millis constructor. Month is exposed 1-based, while Calendar stores it
 * 0-based.
 */
package app.date

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

open class ParcelableDate protected constructor(calendar: Calendar, copy: Boolean) : Parcelable, Comparable<ParcelableDate> {

    constructor(calendar: Calendar) : this(calendar, true)

    constructor(millis: Long, timeZone: String? = null) : this(newCalendar(timeZone).also { it.timeInMillis = millis })

    /**
     * Month is 1-based here, so month = 3 stores Calendar.MONTH 2; all fields from year to
     * millisecond are overwritten, so nothing from the current time remains, and the lenient
     * default calendar rolls overflow, e.g. January 32 becomes February 1.
     */
    constructor(year: Int, month: Int, dayOfMonth: Int, hour: Int = 0, minute: Int = 0, second: Int = 0, millisecond: Int = 0, timeZone: String? = null) : this(
        newCalendar(timeZone).also {
            it[Calendar.YEAR] = year
            it[Calendar.MONTH] = month - 1
            it[Calendar.DAY_OF_MONTH] = dayOfMonth
            it[Calendar.HOUR_OF_DAY] = hour
            it[Calendar.MINUTE] = minute
            it[Calendar.SECOND] = second
            it[Calendar.MILLISECOND] = millisecond
        })

    /**
     * Reads in the same order writeToParcel writes: millis first, then the zone id.
     */
    private constructor(parcel: Parcel) : this(parcel.readLong(), parcel.readString())

    private val calendar = if (copy) calendar.clone() as Calendar else calendar

    open val year: Int get() = calendar[Calendar.YEAR]

    open val month: Int get() = calendar[Calendar.MONTH] + 1

    open val dayOfMonth: Int get() = calendar[Calendar.DAY_OF_MONTH]

    open val millis: Long get() = calendar.timeInMillis

    /**
     * Calendar ordering uses only the instant, so dates in different zones at the same moment
     * compare as 0.
     */
    override fun compareTo(other: ParcelableDate): Int {
        return calendar.compareTo(other.calendar)
    }

    /**
     * Calendar equality also weighs time zone and calendar settings, so equals can be false where
     * compareTo gives 0; a Long matches on epoch millis alone.
     */
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is ParcelableDate -> calendar == other.calendar
            is Calendar -> calendar == other
            is Long -> calendar.timeInMillis == other
            else -> false
        }
    }

    override fun hashCode(): Int {
        return calendar.hashCode()
    }

    fun format(format: DateFormat): String {
        return format.format(calendar.time)
    }

    /**
     * The shared formatter uses its own default zone, not this calendar's zone.
     */
    override fun toString(): String {
        return format(FORMAT_RFC_3339)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(calendar.timeInMillis)
        dest.writeString(calendar.timeZone.id)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ParcelableDate> {
            override fun createFromParcel(source: Parcel) = ParcelableDate(source)

            override fun newArray(size: Int) = arrayOfNulls<ParcelableDate>(size)
        }

        val FORMAT_RFC_3339: DateFormat by lazy {
            // From API 24 the XXX pattern prints offsets as +02:00; older releases fall back to Z,
            // which prints +0200.
            SimpleDateFormat(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) "yyyy-MM-dd'T'HH:mm:ssXXX" else "yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault())
        }

        protected fun idToTimeZone(id: String?): TimeZone {
            val value: TimeZone? = if (id != null) TimeZone.getTimeZone(id) else null
            return value ?: TimeZone.getDefault()
        }

        protected fun newCalendar(timeZone: String? = null): Calendar = GregorianCalendar.getInstance(idToTimeZone(timeZone))

        /**
         * Midnight at the start of the current day in the default time zone.
         */
        fun today(): ParcelableDate {
            val calendar = newCalendar()
            calendar.normalize()
            return ParcelableDate(calendar)
        }
    }
}
