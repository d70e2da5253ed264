/*
 * View helpers that find and tint a toolbar's overflow button, and animate the backgrounds of
 * views and action bars between two colours resolved through resolveIntAttribute. The overflow
 * search recurses depth-first through child views. tintOverflowButton posts its work, so it runs
 * after the current message. The background animations start at once and recolour on every frame.
 */
package org.gallalia.crosswords.kext

import android.annotation.SuppressLint
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import app.view.ext.children
import ui.dialog.resolveIntAttribute

/**
 * Matches an ImageView whose class simple name is OverflowMenuButton, or one that is an
 * ActionMenuChildView. A nested group is fully searched before later siblings, and null means no
 * match anywhere.
 */
fun ViewGroup.findOverflowButton(): ImageView? {
    children().forEach { child ->
        if (child is ImageView) {
            if (child.javaClass.simpleName == "OverflowMenuButton" ||
                    child is ActionMenuView.ActionMenuChildView) {
                return child
            }
        }

        if (child is ViewGroup)
            child.findOverflowButton()?.let {
                return it
            }
    }

    return null
}

fun Toolbar.tintOverflowButton(@ColorInt color: Int) {
    // Posting delays the search until queued layout work has run, when menu views are more likely
    // to exist; finding nothing tints nothing.
    post {
        findOverflowButton()?.let {
            it.setColorFilter(color)
        }
    }
}

fun View.transitionViewBackground(@ColorRes fromColor: Int,
                                  @ColorRes toColor: Int) {
    ValueAnimator.ofObject(ArgbEvaluator(),
            context.resolveIntAttribute(fromColor),
            context.resolveIntAttribute(toColor)).also {
        // Each frame sets the interpolated ARGB value as a plain background colour.
        it.addUpdateListener { anim ->
            setBackgroundColor(anim.animatedValue as Int)
        }
    }.start()
}

@SuppressLint("RestrictedApi")
fun ActionBar.transitionActionBarBackground(@ColorRes fromColor: Int, @ColorRes toColor: Int) {
    // The themedContext lets the colours resolve against the action bar's own theme.
    ValueAnimator.ofObject(ArgbEvaluator(),
            themedContext.resolveIntAttribute(fromColor),
            themedContext.resolveIntAttribute(toColor)
    ).also {
        // A new ColorDrawable is set on every frame, since the action bar takes a drawable rather
        // than a colour.
        it.addUpdateListener { anim ->
            setBackgroundDrawable(ColorDrawable(anim.animatedValue as Int))
        }
    }.start()
}
