/*
 * Counts retries against a fixed countdown and reports expiry through Callback. Each tick restarts
 * the countdown until maxRetries ticks have happened. Between start() and stop(), a finished
 * countdown is held as pending and reported at stop(), all under one lock.
 */
package org.gallalia.crosswords.analytics

import android.os.CountDownTimer

class CountdownRetryTimer(private val maxRetries: Int,
                          millis: Long) {
    private val lock = Object()

    private var started = false
    private var pending = false
    private var count = 0

    var callback: Callback? = null
    private val timer: CountDownTimer = object : CountDownTimer(millis, millis) {
        override fun onTick(millisUntilFinished: Long) {}
        override fun onFinish() {
            synchronized(lock) {
                // While started, expiry is deferred until stop()
                if (!started) {
                    callback?.onExpired()
                } else {
                    pending = true
                }
            }
        }
    }

    fun start() = synchronized(lock) {
        pending = false
        started = true
    }

    fun stop() = synchronized(lock) {
        if (pending) {
            callback?.onExpired()
            pending = false
        }
        started = false
    }

    fun tick() = synchronized(lock) {
        timer.cancel()
        // With maxRetries 3, the first two ticks restart the countdown, and the third clears the
        // count and expires at once; the count is cleared only here.
        if (++count >= maxRetries) {
            count = 0
            callback?.onExpired()
        } else {
            timer.start()
        }
    }

    interface Callback {
        fun onExpired()
    }
}
