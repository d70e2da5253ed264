/*
 * Activity helpers that read the manifest theme, look up a theme's resource name, and animate the
 * status bar colour between two resolved values.
 */
package org.gallalia.crosswords.kext

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.os.Build
import androidx.annotation.ColorRes
import androidx.annotation.StyleRes
import ui.dialog.resolveIntAttribute

val Activity.defaultThemeId: Int
    get() = packageManager.getActivityInfo(componentName, 0).themeResource

fun Activity.getThemeName(@StyleRes themeId: Int): String? =
    try {
        // An unknown id makes getResourceName throw, and any exception here yields null.
        resources.getResourceName(themeId)
    } catch (e: Exception) {
        null
    }

fun Activity.transitionStatusBarColor(@ColorRes fromColor: Int,
                                      @ColorRes toColor: Int) {
    // Window.statusBarColor only exists from Lollipop, so earlier versions skip the animation.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        return

    ValueAnimator.ofObject(ArgbEvaluator(),
            resolveIntAttribute(fromColor),
            resolveIntAttribute(toColor)
    ).also {
        it.addUpdateListener { anim ->
            window?.statusBarColor = (anim.animatedValue as Int)
        }
    }.start()
}
