/*
 * Collects a dialog's title, message, cancelability and up to three buttons, then turns them into
 * an AppCompat AlertDialog in create. Text may be a string or a string resource; a set string wins
 * over the resource, and a zero resource means none. Buttons are set up through their getters
 * before create is called.
 */
package ui.dialog

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

class DialogBuilder private constructor(
        private val context: Context,
        private var title: String? = null,
        private var titleRes: Int = 0,
        private var message: String? = null,
        private var messageRes: Int = 0,
        private var cancelable: Boolean = true
) {

    private val positiveButton = DialogButton()
    private val negativeButton = DialogButton()
    private val neutralButton = DialogButton()

    /**
     * Resource form; the string fields stay null so create falls back to the resources.
     */
    constructor(context: Context, titleRes: Int, messageRes: Int) : this(
            context, null, titleRes, null, messageRes
    )

    constructor(context: Context, title: String?, message: String?) : this(
            context, title, 0, message, 0
    )

    /**
     * Zero counts as no resource, so an unset title or message becomes null and the dialog shows
     * none.
     */
    private fun resolveString(@StringRes res: Int): String? {
        return if (res != 0) context.getString(res) else null
    }

    fun getNegativeButton(): DialogButton {
        return negativeButton
    }

    fun getNeutralButton(): DialogButton {
        return neutralButton
    }

    fun getPositiveButton(): DialogButton {
        return positiveButton
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    fun setTitleRes(titleRes: Int) {
        this.titleRes = titleRes
    }

    fun setMessageRes(messageRes: Int) {
        this.messageRes = messageRes
    }

    fun create(): AlertDialog {
        val builder = AlertDialog.Builder(context).apply {

            setTitle(title ?: resolveString(titleRes))
            setMessage(message ?: resolveString(messageRes))

            // Only buttons with a label are added; the click lambda reads the listener at click
            // time, so a button configured without one just dismisses the dialog.
            if (positiveButton.hasContent()) {
                setPositiveButton(positiveButton.resolveText(context)) { dialog, which ->
                    positiveButton.listener?.invoke(dialog, which) // May or may not invoke
                }
            }

            if (negativeButton.hasContent()) {
                setNegativeButton(negativeButton.resolveText(context)) { dialog, which ->
                    negativeButton.listener?.invoke(dialog, which)
                }
            }

            if (neutralButton.hasContent()) {
                setNeutralButton(neutralButton.resolveText(context)) { dialog, which ->
                    neutralButton.listener?.invoke(dialog, which)
                }
            }

            setCancelable(cancelable)
        }
        return builder.create()
    }

}
