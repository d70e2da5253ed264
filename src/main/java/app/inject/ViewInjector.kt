/*
 * Fills InjectView-annotated fields of a target object with views taken from a view tree.
 * injectViews first walks the whole tree depth-first into a SparseArray keyed by view id, then
 * scans every field found by getAllFields on the target's class. Each annotated field gets its id
 * from the annotation or, failing that, from a resource lookup by the field name. The Activity
 * entry points start from the activity's content view.
 */
package app.inject

import android.app.Activity
import android.content.Context
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import app.reflection.getAllFields
import ui.dialog.contentView
import app.view.ext.children
import java.lang.reflect.Field

object ViewInjector {

    private fun collectViews(view: View, result: SparseArray<View>) {
        // A later view with the same id overwrites an earlier one in the map.
        if (view.id != View.NO_ID) result[view.id] = view
        (view as? ViewGroup)?.children()?.forEach { collectViews(it, result) }
    }

    private fun resolveViewId(field: Field, annotation: InjectView, context: Context): Int {
        if (annotation.layoutId != 0) {
            return annotation.layoutId
        }
        // Without an explicit id, look up the resource id named after the field in snake_case
        val viewName = field.name.replace("[A-Z]".toRegex()) { "_${it.value.toLowerCase()}" }
        return context.resources.getIdentifier(viewName, "id", context.packageName)
    }

    fun injectViews(view: View, target: Any): View {
        val views = SparseArray<View>()
        collectViews(view, views)

        target.javaClass.getAllFields().forEach { field ->
            field.isAccessible = true
            val annotation = field.getAnnotation(InjectView::class.java) ?: return@forEach
            val viewId = resolveViewId(field, annotation, view.context)
            // An id of 0 means no resource was found and the field is skipped; an id with no
            // matching view in the tree stores null.
            if (viewId != 0) field[target] = views[viewId]
        }
        return view
    }

    fun injectActivity(activity: Activity, target: Any) {
        // A missing content view throws NullPointerException before any field is touched.
        injectViews(activity.contentView ?: throw NullPointerException(), target)
    }

    @Target(AnnotationTarget.FIELD)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class InjectView(val layoutId: Int = 0)
}

fun View.injectView(target: Any): View {
    ViewInjector.injectViews(this, target)
    return this
}

fun Activity.injectActivity(target: Any = this) = ViewInjector.injectActivity(this, target)
