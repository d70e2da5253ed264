/*
 * Scales a target value by a decelerating curve over the platform's short animation time. Call
 * start first, then step once per frame until it returns false, reading currentValue after each
 * step.
 */
package ui.animation

import android.content.Context
import android.os.SystemClock
import android.view.animation.DecelerateInterpolator

internal class DecelerateProgress(context: Context) {

    private var value = 0f
    private var startTime = 0L
    private var targetValue = 0f

    private val interpolator = DecelerateInterpolator()
    private val duration = context.resources.getInteger(android.R.integer.config_shortAnimTime)

    var finished = true

    val currentValue: Float
        get() = value

    fun start(target: Float) {
        startTime = SystemClock.elapsedRealtime()
        targetValue = target
        value = 1f
        finished = false
    }

    fun step(): Boolean {
        if (finished) return false
        val msSinceStart = SystemClock.elapsedRealtime() - startTime
        return if (msSinceStart >= duration) {
            finished = true
            value = targetValue
            false
        } else {
            // Elapsed fraction of the duration, under 1 here; for example 100 ms into a 200 ms
            // duration gives 0.5, eased to 0.75, so value becomes three quarters of the target.
            val interpolatedTime = interpolator.getInterpolation(msSinceStart.toFloat() / duration)
            value = targetValue * interpolatedTime
            true
        }
    }

}
