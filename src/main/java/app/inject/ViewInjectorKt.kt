package app.inject

import android.app.Activity
import android.view.View

/**
 * Injects the views under this view into the target and returns this view so calls can be chained.
 */
fun View.injectView(target: Any): View {
    ViewInjector.injectViews(this, target)
    return this
}

fun Activity.injectActivity(target: Any = this) = ViewInjector.injectActivity(this, target)
