/*
 * Fragment forms of the context helpers that go through the host activity or view, giving null or
 * doing nothing when the fragment is not attached or has no view, instead of throwing.
 */
package ui.dialog

import android.content.SharedPreferences
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import app.snackbar.ext.showText
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

fun Fragment.getStringSafe(@StringRes id: Int, vararg args: Any) =
        activity?.getString(id, *args)

/**
 * Returns null rather than a dialog when no activity is attached.
 */
fun Fragment.showAlertDialog(title: String? = null, message: String? = null,
                             block: DialogBuilder.() -> Unit = {}) =
        activity?.showAlertDialog(title, message, block)

/**
 * Does nothing before the view is created or after it is destroyed.
 */
fun Fragment.showSnackbar(message: CharSequence?, @BaseTransientBottomBar.Duration duration: Int = Snackbar.LENGTH_LONG,
                          block: Snackbar.() -> Unit = {}) {
    view?.let { showText(it, message, duration, block) }
}

val Fragment.defaultSharedPreferences: SharedPreferences?
    get() = activity?.defaultSharedPreferences
