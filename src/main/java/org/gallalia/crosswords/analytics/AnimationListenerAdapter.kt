package org.gallalia.crosswords.analytics

import android.view.animation.Animation

/**
 * Animation.AnimationListener with empty methods, so subclasses override only what they need.
 */
abstract class AnimationListenerAdapter : Animation.AnimationListener {
    /**
     * All three are no-ops, so an override needs no super call.
     */
    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {}

    override fun onAnimationRepeat(animation: Animation) {}
}
