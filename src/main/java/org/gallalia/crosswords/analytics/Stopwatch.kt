/*
 * Measures accumulated running time on SystemClock.uptimeMillis. A startTime of 0 marks a stopped
 * watch, and the running span is added to accumulatedMillis when the time is read or the watch is
 * stopped. Repeated start() or stop() calls have no effect. The state is parcelled as the two raw
 * longs in field order, which the private constructor reads back in the same order.
 */
package org.gallalia.crosswords.analytics

import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock

class Stopwatch() : Parcelable {
    private val lock: Any = Object()
    private var startTime: Long = 0
    private var accumulatedMillis: Long = 0

    private constructor(parcel: Parcel) : this() {
        startTime = parcel.readLong()
        accumulatedMillis = parcel.readLong()
    }

    val elapsedMillis: Long
        get() = synchronized(lock) {
            if (startTime != 0L) accumulatedMillis + SystemClock.uptimeMillis() - startTime else accumulatedMillis
        }

    fun reset(startNow: Boolean) {
        synchronized(lock) {
            accumulatedMillis = 0
            startTime = if (startNow) SystemClock.uptimeMillis() else 0
        }
    }

    fun start() {
        synchronized(lock) {
            if (startTime == 0L) {
                startTime = SystemClock.uptimeMillis()
            }
        }
    }

    fun stop() {
        synchronized(lock) {
            if (startTime != 0L) {
                // elapsedMillis takes the same lock again, which a JVM monitor allows. For
                // example, 1,000 ms accumulated, started at 5,000 and stopped at 7,000 gives
                // 3,000.
                accumulatedMillis = elapsedMillis
                startTime = 0
            }
        }
    }

    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        synchronized(lock) {
            dest.writeLong(startTime)
            dest.writeLong(accumulatedMillis)
        }
    }

    companion object CREATOR : Parcelable.Creator<Stopwatch> {
        override fun createFromParcel(source: Parcel): Stopwatch? = Stopwatch(source)
        override fun newArray(size: Int): Array<Stopwatch?> = arrayOfNulls(size)
    }

}
