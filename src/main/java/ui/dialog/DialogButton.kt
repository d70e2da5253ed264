/*
 * Holds one dialog button's label resource and click listener for DialogBuilder; configure
 * replaces both, and a button with no label is left out of the dialog.
 */
package ui.dialog

import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes

class DialogButton {

    private var textRes = 0
    var listener: ((DialogInterface, Int) -> Unit)? = null
        private set
    private var text: String? = null

    fun resolveText(context: Context): String? {
        return text ?: if (textRes != 0) context.getString(textRes) else null
    }

    fun configure(
            @StringRes textRes: Int = 0,
            listener: ((DialogInterface, Int) -> Unit)? = null
    ) {
        this.textRes = textRes
        this.listener = listener
    }

    fun hasContent() = text != null || textRes != 0

}
