/*
 * A bottom sheet that lists options built from three parallel string-array resources named in the
 * fragment arguments: titles, details and values. Tapping an option writes its value to the
 * default shared preferences under the "key" argument and closes the sheet. onCreateView reads the
 * arrays and adds one row per index through addOptionView. A row shows its checkmark only when its
 * value equals the stored value, or the "defaultValue" argument when nothing is stored. applyValue
 * converts the tapped string to the type of that default before storing it.
 */
package org.gallalia.crosswords.settings

import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ArrayRes
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.preference.ext.edit
import app.preference.ext.put
import ui.dialog.defaultSharedPreferences
import ui.dialog.getVectorDrawable
import ui.dialog.resolveIntAttribute
import app.view.ext.collapseIfEmpty
import app.view.ext.hideIf
import app.view.ext.inflate
import app.view.ext.plusAssign
import app.inject.ViewInjector.InjectView
import app.inject.injectView
import org.gallalia.crosswords.R

class OptionSelectorSheet: BottomSheetDialogFragment() {
  @field:InjectView(layoutId = R.id.title) private var titleView: TextView? = null

  /**
   * Each row's click listener captures its own value. The checkmark drawable comes from the
   * theme's checkmarkIcon attribute, so this needs the fragment to be attached to an activity.
   */
  private fun addOptionView(container: ViewGroup,
                            title: CharSequence?,
                            details: CharSequence?,
                            value: CharSequence?) {
    val view = container.inflate(R.layout.template_modal_bottom_option)
    view.setOnClickListener { applyValue(value?.toString()) }
    view.findViewById<TextView>(R.id.title).text = title
    view.findViewById<TextView>(R.id.summary)
      .apply { text = details }
      .collapseIfEmpty()
    val iconView = view.findViewById<ImageView>(R.id.icon)
      .apply { 
        setImageDrawable(activity!!.getVectorDrawable(activity!!.resolveIntAttribute(R.attr.checkmarkIcon, false)))
      }

    // The option matching the stored value is shown as selected
    val selected = value == currentValue?.toString()
    // Both sides are compared as strings, so a stored Int 1 matches the value "1".
    view.isSelected = selected
    iconView.hideIf(!selected)

    container += view
  }

  private fun loadTextArray(@ArrayRes resId: Int): Array<CharSequence> {
    // Bundle.getInt returns 0 for a missing key, so a missing array argument gives no entries
    // instead of a failed resource lookup.
    return if (resId != 0)
      resources.getTextArray(resId)
    else
      emptyArray()
  }

  private val preferences: SharedPreferences?
    get() = defaultSharedPreferences

  /**
   * Numeric defaults need a non-null, parseable value: "abc" with an Int default throws
   * NumberFormatException. A Boolean default stores true only for "true", ignoring case.
   */
  private fun applyValue(value: String?) {
    preferences?.edit {
      // The type of the default value decides how the option is stored
      when (defaultValue) {
        is Int -> put(prefKey, value!!.toInt())
        is Long -> put(prefKey, value!!.toLong())
        is Float -> put(prefKey, value!!.toFloat())
        is Boolean -> put(prefKey, value!!.toBoolean())
        is String,
        null -> put(prefKey, value)
        else -> throw RuntimeException("Don't know how to deal with ${defaultValue?.javaClass}!")
      }
    }

    dismiss()
  }

  /**
   * A stored entry wins over the default, even when it has another type.
   */
  private val currentValue
    get() =
      (preferences?.all?.get(prefKey) ?: defaultValue)

  /**
   * Both are read on first access and need the arguments bundle; prefKey also needs a non-null
   * "key".
   */
  private val prefKey by lazy { arguments!!.getString("key")!! }
  private val defaultValue: Any? by lazy { arguments!!.get("defaultValue") }

  override fun onStart() {
    super.onStart()
    // Clear the background of the sheet's container
    ((view?.parent as? View)?.setBackgroundColor(Color.TRANSPARENT))
  }

  override fun onCreateView(inflater: LayoutInflater,
                            container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_settings_option_selector, container, false)
        ?.let { view -> view.injectView(this); view.apply {
          val args = arguments!!
          val titles = loadTextArray(args.getInt("titlesResId"))
          val details = loadTextArray(args.getInt("detailsResId"))
          val values = loadTextArray(args.getInt("valuesResId"))

          titleView!!.text = args.getString("title")
          titleView!!.collapseIfEmpty()

          // Loops to the longest array's last index and pads shorter arrays with null. With title,
          // detail and value lengths 3, 2 and 2, i runs 0..2 and row 2 has no detail and a null
          // value.
          for (i in 0..maxOf(titles.lastIndex, details.lastIndex, values.lastIndex))
            addOptionView(this as ViewGroup, titles.getOrNull(i), details.getOrNull(i), values.getOrNull(i))
        } }
  }
}
