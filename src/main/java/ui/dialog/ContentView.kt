/*
 * Finds an activity's root content view by the platform content id.
 */
package ui.dialog

import android.app.Activity
import android.view.View

val Activity.contentView: View?
    get() = findViewById<View>(android.R.id.content)
