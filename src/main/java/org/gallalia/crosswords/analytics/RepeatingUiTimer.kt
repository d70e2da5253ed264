/*
 * resume() sets running and posts this Runnable after one interval. Each run invokes the callback
 * and then, in finally, posts itself again, so a callback that throws is logged and the repetition
 * goes on. pause() removes the pending post and clears running, which also stops the chain at the
 * next scheduleNext.
 */
package org.gallalia.crosswords.analytics

import android.os.Handler
import android.util.Log

/**
 * Simple timer class which uses Handler to deliver messages and runs them on the UI thread.
 */
class RepeatingUiTimer(private val intervalMillis: Long) : Runnable {
    private val lock = Object()
    private val handler: Handler = Handler()
    private var callback: ((RepeatingUiTimer) -> Unit)? = null
    private var running = false

    private fun scheduleNext(): Unit = synchronized(lock) {
        if (!running) {
            return
        }

        handler.postDelayed(this, intervalMillis)
    }

    fun pause() = synchronized(lock) {
        if (running) {
            handler.removeCallbacks(this)
            running = false

            Log.v(TAG, "Timer paused")
        }
    }

    fun resume() = synchronized(lock) {
        if (!running) {
            running = true
            Log.v(TAG, "Timer resumed")
            scheduleNext()
        }
    }

    @Synchronized
    fun setCallback(trigger: ((RepeatingUiTimer) -> Unit)?) {
        this.callback = trigger
    }

    override fun run() {
        try {
            synchronized(lock) {
                if (!running) {
                    return
                }
            }
            // The callback is called outside the lock, so it may call pause() or resume() on the
            // timer it receives.
            callback?.invoke(this)
        } catch (e: Exception) {
            Log.e(TAG, "Error running postDelayed: $e")
        } finally {
            scheduleNext()
        }
    }

    companion object {
        private val TAG = RepeatingUiTimer::class.java.simpleName
    }
}
