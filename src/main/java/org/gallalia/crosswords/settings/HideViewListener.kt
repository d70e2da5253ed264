/*
 * Makes the given view invisible when an animation ends, so a slide-out leaves it hidden;
 * ImportDialogFragment.switchMode uses it.
 */
package org.gallalia.crosswords.settings

import android.view.View
import android.view.animation.Animation
import org.gallalia.crosswords.analytics.AnimationListenerAdapter

class HideViewListener(private val view: View) : AnimationListenerAdapter() {
    override fun onAnimationEnd(animation: Animation) {
        view.visibility = View.INVISIBLE
    }
}
