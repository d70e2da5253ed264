/*
 * Loads an animation resource with the receiver as the context.
 */
package org.gallalia.crosswords.kext

import android.content.Context
import android.view.animation.Animation
import android.view.animation.AnimationUtils

fun Context.loadAnimation(resId: Int): Animation =
        AnimationUtils.loadAnimation(this, resId)
