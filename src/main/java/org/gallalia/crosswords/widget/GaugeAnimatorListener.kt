/*
 * Clears the gauge's animator reference when its animation ends; the start, repeat and cancel
 * callbacks do nothing.
 */
package org.gallalia.crosswords.widget

import android.animation.Animator

class GaugeAnimatorListener(private val gauge: GaugeView) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animator: Animator) {}

    override fun onAnimationEnd(animator: Animator) {
        gauge.animator = null
    }

    override fun onAnimationCancel(animator: Animator) {}

    override fun onAnimationStart(animator: Animator) {}
}
