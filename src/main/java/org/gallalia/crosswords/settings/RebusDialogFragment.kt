/*
 * Shows a dialog where the user types a rebus for one crossword cell, and filters the input as it
 * is typed to uppercase characters from an optional allowed set passed in the arguments.
 * onCreateDialog inflates the layout and injects the EditText. It then attaches the watcher before
 * seeding the initial text. The OK button calls submit, which passes the text and the
 * dir/word/cell arguments to the hosting activity if that activity implements RebusCallback. Each
 * dismissal also calls onDismissed on the activity.
 */
package org.gallalia.crosswords.settings

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import app.inject.ViewInjector.InjectView
import app.inject.injectView
import ui.dialog.resolveIntAttribute
import app.view.ext.textString
import org.gallalia.crosswords.R

class RebusDialogFragment : PrefsBaseFragment() {
    interface RebusCallback {
        fun onRebusSubmitted(rebus: String?, dir: Int, word: Int, cell: Int)
        fun onDismissed()
    }

    @InjectView(layoutId = R.id.rebus)
    private lateinit var rebusEditText: EditText

    /**
     * Uppercased set of allowed characters. It is null when there are no arguments or no
     * "alphabet" entry, and then every character passes the filter.
     */
    private val alphabet by lazy {
        arguments
                ?.getCharArray("alphabet")
                ?.map { it.toUpperCase() }
                ?.toSet()
    }

    private val initialRebus by lazy {
        arguments?.getString("rebus")
    }

    private val rebusWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            // Detached while editing so that the delete and replace calls below don't re-enter
            // afterTextChanged; it is re-attached at the end.
            rebusEditText.removeTextChangedListener(this)

            // Walks backwards so that deleting index i never shifts characters not yet visited.
            // Example with alphabet {A,B} and text "aB1": '1' is deleted, 'B' is kept, and 'a'
            // becomes 'A', giving "AB".
            var i = s.length - 1
            while (i >= 0) {
                var ch = s[i]

                val lowercase = Character.isLowerCase(ch)
                if (lowercase) {
                    ch = Character.toUpperCase(ch)
                }

                // Membership is tested on the uppercased character, so lowercase forms of allowed
                // letters are kept and converted.
                val allowed = alphabet
                if (allowed != null && !allowed.contains(ch)) {
                    s.delete(i, i + 1)
                    i--
                    continue  // continue to skip the rest of the loop body
                }

                if (lowercase) {
                    s.replace(i, i + 1, "" + ch)
                }

                i--
            }

            rebusEditText.addTextChangedListener(this)
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity!!
        val inflater = activity.layoutInflater
        val contentView = inflater.inflate(R.layout.fragment_rebus_dialog, null, false)
        contentView.injectView(this)

        rebusEditText.addTextChangedListener(rebusWatcher)
        // Runs after the watcher is attached, so the initial rebus goes through the same filter.
        rebusEditText.setText(initialRebus)

        val theme = activity.resolveIntAttribute(R.attr.dialogTheme)

        return AlertDialog.Builder(activity, theme)
                .setView(contentView)
                .setPositiveButton(R.string.ok) { _, _ -> submit() }
                .setNegativeButton(R.string.cancel, null)
                .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val callback = activity as? RebusCallback
        callback?.onDismissed()
    }

    override fun onDestroy() {
        rebusEditText.removeTextChangedListener(rebusWatcher)
        super.onDestroy()
    }

    private fun submit() {
        val callback = activity as? RebusCallback
        if (callback != null) {
            var rebus: String? = rebusEditText.textString()
            // Empty input is reported as null rather than "".
            if ("" == rebus) {
                rebus = null
            }
            // -1 applies only when arguments is null; a missing key yields getInt's default of 0.
            val dir = arguments?.getInt("dir") ?: -1
            val word = arguments?.getInt("word") ?: -1
            val cell = arguments?.getInt("cell") ?: -1

            callback.onRebusSubmitted(rebus, dir, word, cell)
        }
    }
}
