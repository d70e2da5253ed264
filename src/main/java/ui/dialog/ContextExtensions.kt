/*
 * Context helpers for system services, local broadcasts, default preferences, theme attribute
 * lookup, the app's version name and dialog display. The alert-dialog helpers hand their arguments
 * to DialogBuilder, run the caller's block on it, then create and show the dialog in one call. Of
 * the two attribute lookups, one returns null when the attribute is missing and the other throws.
 */
package ui.dialog

import android.app.Dialog
import android.app.NotificationManager
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.TypedArray
import android.util.AttributeSet
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

val Context.notificationManager: NotificationManager
    get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

val Context.searchManager: SearchManager
    get() = getSystemService(Context.SEARCH_SERVICE) as SearchManager

val Context.localBroadcastManager: LocalBroadcastManager
    get() = LocalBroadcastManager.getInstance(this)

val Context.defaultSharedPreferences: SharedPreferences
    get() = PreferenceManager.getDefaultSharedPreferences(this)

fun Context.broadcastLocal(intent: Intent) {
    localBroadcastManager.sendBroadcast(intent)
}

/**
 * The block fills in the new Intent, such as adding extras, before it goes through the local
 * broadcast manager, so only receivers registered there in this process get it.
 */
fun Context.broadcastLocal(action: String, block: Intent.() -> Unit = {}) =
        broadcastLocal(Intent(action).apply(block))

fun Context.getVectorDrawable(@DrawableRes drawableId: Int) =
        AppCompatResources.getDrawable(this, drawableId)

fun Context.resolveIntAttribute(@AttrRes attrId: Int, resolveRefs: Boolean = true) =
        resolveIntAttributeSafe(attrId, resolveRefs)
                ?: throw IllegalArgumentException("Attribute not found")

/**
 * Returns the raw data word of the resolved value, which is meaningful as an int or color only
 * when the attribute holds one; with resolveRefs true, references are followed to their final
 * value first.
 */
fun Context.resolveIntAttributeSafe(@AttrRes attrId: Int, resolveRefs: Boolean): Int? {

    // Need this for an out parameter
    val typedValue = TypedValue()

    return if (theme.resolveAttribute(
                    attrId, typedValue, resolveRefs)) typedValue.data
    else null
}

val Context.appVersionName: String?
    get() = applicationContext.packageManager.getPackageInfo(packageName, 0)?.versionName

fun Context.showAlertDialog(@StringRes title: Int, @StringRes message: Int = 0,
                            block: DialogBuilder.() -> Unit = {}): Dialog {
    val builder = DialogBuilder(this, title, message)
    // The block runs before create, so button setup inside it reaches the dialog, which is shown
    // before it is returned.
    return builder.apply(block).create().apply { show() }
}

// Just enter strings for this one.
fun Context.showAlertDialog(title: String? = null, message: String? = null,
                            block: DialogBuilder.() -> Unit = {}): Dialog {
    val builder = DialogBuilder(this, title, message)
    return builder.apply(block).create().apply { show() }
}

fun Context.withStyledAttributes(attrs: IntArray, attributeSet: AttributeSet? = null,
                                 @AttrRes defStyleAttr: Int = 0,
                                 @StyleRes defStyleRes: Int = 0,
                                 block: TypedArray.() -> Unit) {
    // With no attribute set the block is skipped entirely, so defaults from defStyleAttr and
    // defStyleRes are never read in that case.
    if (attributeSet == null)
        return

    theme.obtainStyledAttributes(attributeSet, attrs, defStyleAttr, defStyleRes).apply {
        block()
        // Recycled right after the block, so the block must not keep the TypedArray for later use.
        recycle()
    }
}
