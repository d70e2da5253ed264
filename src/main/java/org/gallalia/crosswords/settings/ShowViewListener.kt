/*
 * Makes the given view visible when an animation starts, so a slide-in shows from its first frame.
 */
package org.gallalia.crosswords.settings

import android.view.View
import android.view.animation.Animation
import org.gallalia.crosswords.analytics.AnimationListenerAdapter

class ShowViewListener(private val view: View) : AnimationListenerAdapter() {
    override fun onAnimationStart(animation: Animation) {
        view.visibility = View.VISIBLE
    }
}
