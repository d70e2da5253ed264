/*
 * Shows a dialog where the user picks a stored source or types a new one, sets a title and a date,
 * and hands the chosen source id to the host activity through ImportListener. A background
 * LoadSourcesTask reads the Sources table into SourcesAdapter, which feeds the spinner; the
 * fragment and the task share the adapter, selectedIndex and loadTask under lock. selectionMode
 * decides which input counts on submit, and switchMode animates between the spinner and the text
 * field. onCreate runs before onCreateDialog, which reads selectionMode and selectedIndex, and
 * saved state carries the mode, the spinner position and the loaded items across recreation.
 */
package org.gallalia.crosswords.settings

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.database.ext.getNullableLong
import app.database.ext.optQuery
import app.view.ext.expandIf
import app.view.ext.inflate
import app.view.ext.textString
import app.inject.ViewInjector.InjectView
import app.inject.injectView
import java.lang.ref.WeakReference
import org.gallalia.crosswords.CrosswordStorage
import org.gallalia.crosswords.R
import org.gallalia.crosswords.analytics.AnimationListenerAdapter
import org.gallalia.crosswords.analytics.DateDefaults
import org.gallalia.crosswords.kext.loadAnimation
import org.gallalia.crosswords.kext.now
import org.gallalia.crosswords.widget.DateDropdown

class ImportDialogFragment : PrefsBaseFragment() {
    /**
     * Holds the loaded source list; it is kept in saved state, so a recreated fragment with items
     * does not query again.
     */
    private val adapter = SourcesAdapter()
    /**
     * The running load, if any; the task clears it when it delivers results, and onDestroy clears
     * it too.
     */
    private var loadTask: LoadSourcesTask? = null
    /**
     * Guards loadTask, the adapter contents and selectedIndex between loadSources and the task's
     * onPostExecute.
     */
    private val lock = Any()

    @InjectView(layoutId = R.id.sources_spinner)
    private var sourcesSpinner: Spinner? = null

    @InjectView(layoutId = R.id.sources_field)
    private var sourceField: EditText? = null

    @InjectView(layoutId = R.id.title_field)
    private var titleField: EditText? = null

    @InjectView(layoutId = R.id.date_dropdown)
    private var dateDropdown: DateDropdown? = null

    @InjectView(layoutId = R.id.swap_input)
    private var swapButton: ImageView? = null

    /**
     * SELECT_NEW or SELECT_EXISTING; decides whether submit uses the text field or the spinner.
     */
    private var selectionMode = SELECT_NEW
    /**
     * Spinner position to apply when the dialog view is built; -1 means none. It is set from saved
     * state or by a finished load.
     */
    private var selectedIndex = -1

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_SELECTION_MODE, selectionMode)
        // Saves the live spinner position rather than selectedIndex, so a choice the user made
        // survives recreation.
        outState.putInt(KEY_SELECTED_INDEX, sourcesSpinner!!.selectedItemPosition)
        adapter.saveState(outState)
    }

    // Starts in existing-source mode when at least one source is stored
    private fun initialSelectionMode(): Int {
        val database = CrosswordStorage.database
        // Only existence matters, so the query reads at most one row.
        val id = database.optQuery(
            "Sources",
            arrayOf("_id"),
            limit = "1"
        ).use {
            if (it.moveToNext()) {
                it.getNullableLong(0)
            } else {
                null
            }
        }

        return if (id != null) SELECT_EXISTING else SELECT_NEW
    }

    private fun loadSources() {
        synchronized(lock) {
            // Cancels any earlier load so only the newest task delivers; false does not interrupt
            // the thread, and the task's loop stops at its next isCancelled check.
            loadTask?.cancel(false)
            loadTask = LoadSourcesTask(this).apply { execute() }
        }
    }

    private fun insertSource(title: String): Long {
        val database = CrosswordStorage.database
        val contentValues = ContentValues().also {
            it.put("lastUsed", now())
            it.put("title", title)
        }

        // With CONFLICT_IGNORE, a rejected insert returns -1 instead of throwing; otherwise the
        // new row id is returned.
        var result = database.insertWithOnConflict(
            "Sources",
            null, contentValues, SQLiteDatabase.CONFLICT_IGNORE
        )

        // The insert was rejected, so the row with that title is reused. For example, inserting
        // "Daily" when row 7 already has that title gives -1, the query finds 7, and
        // touchSource(7) returns 7. If no row is found, the result falls back to
        // DEFAULT_SOURCE_ID.
        if (result == -1L) {
            database.optQuery(
                "Sources",
                arrayOf("_id"),
                selection = "title=?",
                selectionArgs = arrayOf(title),
                limit = "1"
            ).use {
                if (it.moveToNext()) {
                    it.getNullableLong(0)
                } else {
                    null
                }
            }?.let { result = touchSource(it) }
                ?: run { result = DEFAULT_SOURCE_ID }
        }

        return result
    }

    /**
     * Sets lastUsed to now, which puts the source first in the next load's order. Returns the id
     * when a row matched and DEFAULT_SOURCE_ID otherwise; for example, an id of 42 with no row
     * updates 0 rows and yields DEFAULT_SOURCE_ID.
     */
    private fun touchSource(id: Long): Long {
        val database = CrosswordStorage.database
        val contentValues = ContentValues().also {
            it.put("lastUsed", now())
        }
        val count = database.update(
            "Sources", contentValues,
            "_id=$id", null
        )

        return if (count > 0)
            id
        else
            DEFAULT_SOURCE_ID
    }

    /**
     * The view is inflated without a parent because the dialog supplies its own container.
     */
    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity!!
        val view = activity.layoutInflater.inflate(
            R.layout.fragment_customize_import, null, false
        )
        // Fills the @InjectView fields; every later !! access to them depends on this running
        // first.
        view.injectView(this)

        // Uses the selectionMode set in onCreate to show the matching input without animation.
        updateViews()

        sourcesSpinner!!.adapter = adapter
        // Applies a position from saved state, or from a load that finished before the view
        // existed.
        if (selectedIndex != -1) {
            sourcesSpinner!!.setSelection(selectedIndex)
        }
        swapButton!!.setOnClickListener {
            switchMode(if (selectionMode == SELECT_NEW) SELECT_EXISTING else SELECT_NEW)
        }

        // ARG_TITLE fills the title field; when ARG_DATE is absent, the date falls back to
        // DateDefaults.defaultDate().
        arguments?.let {
            titleField!!.setText(it.getString(ARG_TITLE))
            dateDropdown!!.date = it.getLong(ARG_DATE, DateDefaults.defaultDate())
        }

        // Only the positive button submits; cancel dismisses without touching the database.
        return AlertDialog.Builder(activity)
            .setTitle(R.string.import_)
            .setView(view)
            .setPositiveButton(R.string.ok) { _, _ -> submitSelection() }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Computed on every creation, then replaced by the saved mode when the fragment is
        // recreated.
        selectionMode = initialSelectionMode()
        savedInstanceState?.let {
            selectedIndex = it.getInt(KEY_SELECTED_INDEX, selectedIndex)
            selectionMode = it.getInt(KEY_SELECTION_MODE, SELECT_NEW)
            adapter.restoreState(it)
        }

        // Restored items make a new query unnecessary; an empty table also leaves the list empty,
        // so a load then runs on each creation.
        if (adapter.sources.size == 0) {
            loadSources()
        }
    }

    override fun onDestroy() {
        // Stops a pending load so it does not deliver into a destroyed fragment.
        loadTask?.cancel(false)
        loadTask = null

        super.onDestroy()
    }

    /**
     * Does nothing unless the activity implements ImportListener. The source id comes from the
     * spinner position, or DEFAULT_SOURCE_ID when nothing is selected (position -1). In existing
     * mode the chosen source is touched. In new mode the trimmed text is inserted; blank text such
     * as "  " trims to empty and falls back to the spinner's id.
     */
    private fun submitSelection() {
        (activity as? ImportListener)?.let { listener ->
            sourcesSpinner!!.selectedItemPosition.let { index ->
                val sourceId = if (index > -1) {
                    adapter.getItemId(index)
                } else {
                    DEFAULT_SOURCE_ID
                }

                when (selectionMode) {
                    SELECT_EXISTING -> touchSource(sourceId)
                    SELECT_NEW -> sourceField!!.textString()
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                        ?.let { insertSource(it) }
                        ?: sourceId
                    else -> sourceId
                }
            }.let { sourceId ->
                listener.submit(
                    sourceId,
                    dateDropdown!!.date,
                    titleField!!.textString()!!
                )
            }
        }
    }

    /**
     * Called when the view is built, while later mode changes go through switchMode. The icon
     * chosen here must match the one switchMode sets at the end of its flip.
     */
    private fun updateViews() {
        sourcesSpinner?.expandIf(selectionMode == SELECT_EXISTING)
        sourceField?.expandIf(selectionMode == SELECT_NEW)

        swapButton?.setImageResource(
            if (selectionMode == SELECT_EXISTING)
                R.drawable.ic_plus_circle
            else
                R.drawable.ic_chevron_circle_down
        )
    }

    /**
     * Returns early when the fragment is detached or already in newMode. The incoming control
     * slides in and becomes visible when its animation starts. The outgoing one slides out and
     * turns invisible when its animation ends. The swap button flips closed, changes its icon,
     * then flips open.
     */
    private fun switchMode(newMode: Int) {
        val activity = activity ?: return
        if (newMode == selectionMode) return

        val inAnimation = if (newMode == SELECT_EXISTING)
            activity.loadAnimation(R.anim.slide_in_from_bottom)
        else
            activity.loadAnimation(R.anim.slide_in_from_top)
        val outAnimation = if (newMode == SELECT_EXISTING)
            activity.loadAnimation(R.anim.slide_out_to_top)
        else
            activity.loadAnimation(R.anim.slide_out_to_bottom)

        val showView: View = if (newMode == SELECT_EXISTING)
            sourcesSpinner!!
        else
            sourceField!!
        val hideView: View = if (newMode == SELECT_EXISTING)
            sourceField!!
        else
            sourcesSpinner!!

        val flipCloseAnimation = activity.loadAnimation(R.anim.flip_close)
        val flipOpenAnimation = activity.loadAnimation(R.anim.flip_open)

        inAnimation.setAnimationListener(ShowViewListener(showView))
        outAnimation.setAnimationListener(HideViewListener(hideView))
        // The icon is swapped when the closing flip ends, and only then does the opening flip
        // start.
        flipCloseAnimation.setAnimationListener(object : AnimationListenerAdapter() {
            override fun onAnimationEnd(animation: Animation) {
                swapButton!!.setImageResource(
                    if (newMode == SELECT_EXISTING)
                        R.drawable.ic_plus_circle
                    else
                        R.drawable.ic_chevron_circle_down
                )
                swapButton!!.startAnimation(flipOpenAnimation)
            }
        })

        showView.startAnimation(inAnimation)
        hideView.startAnimation(outAnimation)

        swapButton!!.startAnimation(flipCloseAnimation)

        // The mode changes at once, before the animations end, so a submit during the transition
        // already uses the new input.
        selectionMode = newMode
    }

    /**
     * Implemented by the host activity to receive the chosen source id, the dropdown's date and
     * the title text.
     */
    interface ImportListener {
        fun submit(sourceId: Long, date: Long, title: String)
    }

    /**
     * Parcelable, so the loaded list can be stored in the saved-state bundle.
     */
    private class SourceItem(
        val id: Long,
        val title: String
    ) : Parcelable {

        /**
         * Reads fields in the same order writeToParcel writes them: id, then title.
         */
        private constructor(parcel: Parcel) : this(parcel.readLong(), parcel.readString()!!)

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(id)
            dest.writeString(title)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<SourceItem> {
            override fun createFromParcel(parcel: Parcel): SourceItem {
                return SourceItem(parcel)
            }

            override fun newArray(size: Int): Array<SourceItem?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Backs the spinner; item ids are the database _id values that submitSelection passes on.
     */
    private class SourcesAdapter : BaseAdapter() {
        val sources = ArrayList<SourceItem>()

        fun saveState(outState: Bundle) {
            outState.putParcelableArrayList(KEY_ITEMS, sources)
        }

        fun restoreState(inState: Bundle) {
            inState.getParcelableArrayList<SourceItem>(KEY_ITEMS)
                ?.let {
                    with(sources) {
                        clear()
                        addAll(it)
                    }
                    notifyDataSetChanged()
                }
        }

        /**
         * Copies the given list into its own, so later changes to the caller's list do not reach
         * the adapter.
         */
        fun setSources(sources: List<SourceItem>) {
            this.sources.also {
                it.clear()
                it.addAll(sources)
                notifyDataSetChanged()
            }
        }

        override fun getCount(): Int {
            return sources.size
        }

        override fun getItem(position: Int): SourceItem {
            return sources[position]
        }

        override fun getItemId(position: Int): Long {
            return sources[position].id
        }

        override fun getView(
            position: Int, convertView: View?,
            parent: ViewGroup
        ): View {
            // Reuses convertView when given; the cast requires the template layout's root to be a
            // TextView.
            val view: View = convertView ?: parent.inflate(
                R.layout.template_spinner_view
            )
            (view as TextView).text = sources[position].title
            return view
        }

        /**
         * Works like getView but uses the layout for rows in the open dropdown.
         */
        override fun getDropDownView(
            position: Int, convertView: View?,
            parent: ViewGroup
        ): View {
            val view: View = convertView
                ?: parent.inflate(
                    R.layout.template_spinner_item
                )
            (view as TextView).text = sources[position].title
            return view
        }
    }

    /**
     * Loads all sources off the main thread and hands them to the fragment in onPostExecute. The
     * fragment is held weakly, so if it has been collected the results are dropped.
     */
    private class LoadSourcesTask(
        owner: ImportDialogFragment
    ) : AsyncTask<Void?, Void?, Void?>() {
        private val ownerRef = WeakReference(owner)
        /**
         * Filled in doInBackground and read in onPostExecute, which runs after it.
         */
        private val items = mutableListOf<SourceItem>()
        /**
         * Row to preselect, or -1 when neither a used source nor the default source is found.
         */
        private var selectedPosition = -1

        override fun doInBackground(vararg params: Void?): Void? {
            var defaultIndex = -1

            // Most recently used first; equal lastUsed values are ordered by title, ignoring case.
            CrosswordStorage.database.optQuery(
                "Sources",
                arrayOf(
                    "_id",
                    "title",
                    "lastUsed"
                ),
                orderBy = "lastUsed DESC," +
                        "title" + " COLLATE NOCASE ASC"
            ).use { cursor ->
                while (cursor.moveToNext() && !isCancelled) {
                    cursor.getLong(0).also {
                        // Takes the first row that has a lastUsed value; under the descending
                        // order, that is the most recently used source.
                        if (selectedPosition == -1 && !cursor.isNull(2)) {
                            selectedPosition = cursor.position
                        }

                        if (it == DEFAULT_SOURCE_ID) {
                            defaultIndex = cursor.position
                        }

                        // cursor.position equals the list size here, since each row is added in
                        // turn, starting from position 0.
                        items.add(cursor.position, SourceItem(it, cursor.getString(1)))
                    }
                }

                // Nothing used yet: fall back to the default source
                if (selectedPosition == -1) {
                    // defaultIndex stays -1 when DEFAULT_SOURCE_ID is not in the table, so nothing
                    // is preselected.
                    selectedPosition = defaultIndex
                }
            }

            return null
        }

        override fun onPostExecute(v: Void?) {
            if (isCancelled) return

            ownerRef.get()?.let { owner ->
                synchronized(owner.lock) {
                    // Runs under the fragment's lock, so loadSources cannot replace loadTask while
                    // this task is publishing.
                    owner.adapter.setSources(items)
                    owner.selectedIndex = selectedPosition
                    // The spinner may not exist yet; selectedIndex then carries the position into
                    // onCreateDialog.
                    owner.sourcesSpinner?.setSelection(selectedPosition)
                    owner.loadTask = null
                }
            }
        }
    }

    companion object {
        /**
         * Argument keys that the caller sets to prefill the date and the title.
         */
        const val ARG_DATE = "date"
        const val ARG_TITLE = "title"

        private const val SELECT_NEW = 0
        private const val SELECT_EXISTING = 1

        /**
         * Used whenever no specific source can be determined.
         */
        private const val DEFAULT_SOURCE_ID = 15L

        /**
         * Keys for saved state; the adapter uses KEY_ITEMS for its list.
         */
        private const val KEY_SELECTION_MODE = "selectionMode"
        private const val KEY_SELECTED_INDEX = "selectedIndex"
        private const val KEY_ITEMS = "items"
    }
}
