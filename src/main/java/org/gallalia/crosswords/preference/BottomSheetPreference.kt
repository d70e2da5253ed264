/*
 * Shows a preference row whose summary is the title matching the stored value, and on click hands
 * off to another activity through an implicit intent that carries the resource ids of its choice
 * arrays. The titles and values arrays are read once from XML attributes and matched by position,
 * so the nth title labels the nth value. The default value is captured from both onSetInitialValue
 * and setDefaultValue, and it is used when shared preferences hold nothing for the key.
 */
package org.gallalia.crosswords.preference

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.view.ext.collapseIfEmpty
import org.gallalia.crosswords.R
import ui.dialog.withStyledAttributes

class BottomSheetPreference : Preference {
    /**
     * The ids are kept apart from the resolved text because the intent passes ids rather than
     * text. A value of 0 means the attribute was absent.
     */
    private var titlesResId: Int = 0
    private var detailsResId: Int = 0
    private var valuesResId: Int = 0
    private var defaultValue: Any? = null

    private val titles = ArrayList<CharSequence>()
    private val values = ArrayList<CharSequence>()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        context.withStyledAttributes(R.styleable.BottomSheetPreference, attrs) {
            val value = TypedValue()
            if (getValue(R.styleable.BottomSheetPreference_titles, value)) {
                titlesResId = value.resourceId
            }
            if (getValue(R.styleable.BottomSheetPreference_details, value)) {
                detailsResId = value.resourceId
            }
            if (getValue(R.styleable.BottomSheetPreference_values, value)) {
                valuesResId = value.resourceId
            }

            // A missing array attribute leaves the list empty, so lookups later yield null instead
            // of failing.
            titles.addAll(getTextArray(R.styleable.BottomSheetPreference_titles)
                    ?: arrayOf())
            values.addAll(getTextArray(R.styleable.BottomSheetPreference_values)
                    ?: arrayOf())
        }
    }

    private fun getStoredValue(): String? {
        // The raw map entry is read so that a stored value of any type works. It is turned into a
        // string and compared by equality with the values entries; for example, a stored Int 3
        // becomes "3".
        return sharedPreferences.all.get(key)?.toString() ?: defaultValue?.toString()
    }

    private fun getSelectedIndex(): Int {
        val storedValue = getStoredValue()
        // Gives -1 when nothing matches, and getOrNull then turns that into a null summary.
        return values.indexOfFirst { it == storedValue }
    }

    fun updateSummary() {
        summary = titles.getOrNull(getSelectedIndex())
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        (holder?.findViewById(android.R.id.summary) as? TextView)?.apply {
            text = titles.getOrNull(getSelectedIndex())
            collapseIfEmpty()
        }
    }

    override fun onClick() {
        super.onClick()

        val intent = Intent("org.gallalia.crosswords.intent.action.SHOW_OPTIONS")
        intent.putExtra("key", key)
        intent.putExtra("title", title?.toString())
        intent.putExtra("titlesResId", titlesResId)
        intent.putExtra("detailsResId", detailsResId)
        intent.putExtra("valuesResId", valuesResId)
        // The default is put with its own type so the receiver can read it back typed. A null
        // default matches String? and is sent as a null String, and any other type throws before
        // the activity starts.
        when (defaultValue) {
            is Int -> intent.putExtra("defaultValue", defaultValue as Int)
            is Long -> intent.putExtra("defaultValue", defaultValue as Long)
            is Float -> intent.putExtra("defaultValue", defaultValue as Float)
            is Boolean -> intent.putExtra("defaultValue", defaultValue as Boolean)
            is String? -> intent.putExtra("defaultValue", defaultValue as? String)
            else -> throw RuntimeException("Don't know how to deal with ${defaultValue?.javaClass}")
        }
        context.startActivity(intent)
    }

    override fun onSetInitialValue(defaultValue: Any?) {
        super.onSetInitialValue(defaultValue)
        this.defaultValue = defaultValue
    }

    // The screens set typed defaults after inflation, when onSetInitialValue has already run.
    override fun setDefaultValue(defaultValue: Any?) {
        super.setDefaultValue(defaultValue)
        this.defaultValue = defaultValue
    }
}
