/*
 * Lets the user pick which views are shown and in what order, and stores the choice under
 * "manager.views" as a comma-separated list of ids. FilterAdapter keeps every known filter in one
 * list, with the checked ones first and the unchecked ones after. Touching a row's drag handle
 * starts an ItemTouchHelper drag whose moves go through moveItem, and clicking a row goes through
 * toggleItem. The list is written to preferences on pause and reloaded from them on resume, in
 * each case only when it differs from what is stored. Instance state carries the checked and
 * unchecked ids across recreation, and a menu item restores the default order.
 */
package org.gallalia.crosswords.settings

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.inject.ViewInjector.InjectView
import app.inject.injectView
import app.preference.ext.edit
import app.preference.ext.put
import app.view.ext.inflate
import org.gallalia.crosswords.R
import org.gallalia.crosswords.CrosswordLookup
import ui.dialog.resolveIntAttribute

class ManageViewsFragment : SharedPrefsFragment() {
    /**
     * Swipes and long-press drags are turned off, so a drag can only begin from the drag-handle
     * touch listener in FilterViewHolder.
     */
    private val dragCallback = object : ItemTouchHelper.Callback() {
        override fun onSelectedChanged(viewHolder: ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)

            // ItemTouchHelper reports the idle state when a drag ends and may pass a null holder
            // then, so returning here keeps the !! below from being reached.
            if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                return
            }

            val itemView = viewHolder!!.itemView
            val context = itemView.context
            itemView.setBackgroundColor(
                context.resolveIntAttribute(R.attr.contentInset)
            )
        }

        // Removes the highlight that onSelectedChanged added once the drag has finished.
        override fun clearView(recyclerView: RecyclerView, viewHolder: ViewHolder) {
            super.clearView(recyclerView, viewHolder)

            viewHolder.itemView
                    .setBackgroundColor(Color.TRANSPARENT)
        }

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: ViewHolder
        ): Int =
            makeMovementFlags(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0
            )

        // When moveItem returns false, ItemTouchHelper treats the move as refused, which keeps a
        // dragged item inside the checked block.
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: ViewHolder,
            target: ViewHolder
        ): Boolean {
            return adapter.moveItem(viewHolder.adapterPosition, target.adapterPosition)
        }

        override fun onSwiped(viewHolder: ViewHolder, direction: Int) {}

        override fun isLongPressDragEnabled(): Boolean = false

        override fun isItemViewSwipeEnabled(): Boolean = false
    }

    private val adapter = FilterAdapter()
    private val itemTouchHelper = ItemTouchHelper(dragCallback)

    /**
     * The comparison is ordered, so reordering the items without checking or unchecking any still
     * counts as a change.
     */
    private fun hasChanges(): Boolean = readViews() != adapter.checkedIds

    private fun saveViews() {
        preferences.edit {
            put("manager.views", adapter.checkedIds.joinToString(","))
        }
    }

    /**
     * A missing key yields the default list, and entries that are not integers are dropped, so
     * "6,,x,3" reads as [6, 3].
     */
    private fun readViews(): List<Int> =
        (preferences.getString("manager.views", "6,2,4,3")
            ?: "")
            .split(',')
            .mapNotNull { it.toIntOrNull() }

    /**
     * The default is written first so that rebuildItems, which reads from preferences, shows it at
     * once.
     */
    private fun resetToDefault() {
        preferences.edit {
            put("manager.views", "6,2,4,3")
        }

        adapter.rebuildItems()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            R.id.menu_set_default -> {
                resetToDefault()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    override fun onPause() {
        super.onPause()

        if (hasChanges()) {
            saveViews()
        }
    }

    /**
     * On first display the adapter is still empty, so [] against [6, 2, 4, 3] counts as a change
     * and fills the list.
     */
    override fun onResume() {
        super.onResume()

        if (hasChanges()) {
            adapter.rebuildItems()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        adapter.saveState(outState)
    }

    /**
     * Restored items are already in place when onResume compares them with preferences, so a
     * rebuild happens only if the stored list differs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            adapter.restoreState(savedInstanceState)
        }

        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_settings_manage_views, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = container!!.inflate(R.layout.fragment_settings_manage_views)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(
            context, RecyclerView.VERTICAL, false
        )
        recyclerView.adapter = adapter
        itemTouchHelper.attachToRecyclerView(recyclerView)
        return view
    }

    /**
     * Title and summary are looked up from itemId once, when the object is constructed.
     */
    private class ViewFilter(
        val itemId: Int = 0,
        val title: String = CrosswordLookup.getSortTitle(itemId),
        val summary: String = CrosswordLookup.getSortDescription(itemId),
        var checked: Boolean = false
    )

    /**
     * Declared inner so its listeners can reach the fragment's itemTouchHelper and adapter.
     */
    private inner class FilterViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView) {
        @field:InjectView(layoutId = android.R.id.title) private var titleView: TextView? = null
        @field:InjectView(layoutId = android.R.id.summary) private var summaryView: TextView? = null
        @field:InjectView(layoutId = R.id.checkbox) private var checkBox: CheckBox? = null
        @field:InjectView(layoutId = R.id.drag_handle) private var dragHandle: View? = null

        init {
            itemView.injectView(this)

            // A drag starts on the first touch-down, and returning true consumes every touch on
            // the handle so it never reaches the row's click listener.
            dragHandle!!.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    itemTouchHelper.startDrag(this)
                }

                true
            }

            // adapterPosition is read at click time, so it reflects any moves made since the row
            // was bound.
            itemView.setOnClickListener {
                adapter.toggleItem(adapterPosition)
            }
        }

        fun bind(filter: ViewFilter) {
            titleView!!.text = filter.title
            summaryView!!.text = filter.summary
            checkBox!!.isChecked = filter.checked
            // Unchecked rows hide their handle and so cannot be dragged; INVISIBLE keeps the
            // handle's space so the rows stay aligned.
            dragHandle!!.visibility = if (filter.checked) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Keeps items ordered as checkedCount checked filters followed by the unchecked ones;
     * moveItem, toggleItem and both rebuild paths maintain this order.
     */
    private inner class FilterAdapter : RecyclerView.Adapter<FilterViewHolder>() {
        private var checkedCount = 0
        private val items: MutableList<ViewFilter> = mutableListOf()
        /**
         * Holds one ViewFilter per id in CrosswordLookup.sortOrder, reused on every rebuild, so
         * setting checked changes these shared objects.
         */
        private val filtersById = SparseArray<ViewFilter>()

        init {
            for (id in CrosswordLookup.sortOrder) {
                filtersById.put(id, ViewFilter(id))
            }
            // Item ids are the filter ids, so RecyclerView can follow rows through
            // notifyItemMoved.
            setHasStableIds(true)
        }

        val checkedIds: List<Int>
            get() = items.filter { it.checked }.map { it.itemId }

        /**
         * A target at or past checkedCount is refused: with 3 checked items, a drag to index 3
         * returns false. Otherwise removing and reinserting shifts the items in between by one.
         */
        fun moveItem(fromIndex: Int, toIndex: Int): Boolean {
            if (toIndex >= checkedCount) {
                return false
            }

            items.add(toIndex, items.removeAt(fromIndex))

            notifyItemMoved(fromIndex, toIndex)
            return true
        }

        override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
            return FilterViewHolder(
                parent.inflate(R.layout.template_preference_checkable_draggable)
            )
        }

        fun rebuildItems() {
            Log.v(TAG, "Rebuilding items")

            val defaultOrder = CrosswordLookup.sortOrder
            val currentOrder = readViews()

            // The stored ids become the checked block in stored order, and the remaining sortOrder
            // ids follow as unchecked items.
            items.clear()

            checkedCount = currentOrder.size
            currentOrder.forEach { id ->
                items.add(filtersById[id].also {
                    it.checked = true
                })
            }

            val currentSet = currentOrder.toSet()
            defaultOrder.filter { it !in currentSet }.forEach { id ->
                items.add(filtersById[id].also {
                    it.checked = false
                })
            }

            notifyDataSetChanged()
        }

        /**
         * Appends to items without clearing them; onCreate calls this on the adapter before any
         * rebuild has filled it.
         */
        fun restoreState(inState: Bundle) {
            Log.v(TAG, "Restoring state")

            val checkedIds = inState.getIntArray("checkedItems")
            val uncheckedIds = inState.getIntArray("uncheckedItems")

            checkedIds?.forEach { id ->
                items.add(filtersById[id].also {
                    it.checked = true
                })
            }
            uncheckedIds?.forEach { id ->
                items.add(filtersById[id].also {
                    it.checked = false
                })
            }

            checkedCount = checkedIds?.size ?: 0
        }

        /**
         * Saving two arrays keeps the order within each group, which restoreState needs to rebuild
         * the checked block first.
         */
        fun saveState(outState: Bundle) {
            Log.v(TAG, "Saving state")
            outState.putIntArray(
                "checkedItems",
                items.filter { it.checked }.map { it.itemId }.toIntArray()
            )
            outState.putIntArray(
                "uncheckedItems",
                items.filter { !it.checked }.map { it.itemId }.toIntArray()
            )
        }

        /**
         * Checking an item moves it to the end of the checked block, and unchecking moves it to
         * the start of the unchecked block. With 2 checked items, checking the one at index 4
         * moves it to index 2 and makes the count 3.
         */
        fun toggleItem(index: Int): Boolean {
            val filter = items[index]

            // Refuses to uncheck the only checked item, leaving the list unchanged.
            if (filter.checked && items.none { it.checked && it.itemId != filter.itemId }) {
                // At least one item must be checked
                return false
            }

            filter.checked = !filter.checked

            // When unchecking at index 0 with a count of 3, the count drops to 2 and the item is
            // reinserted at index 2, right after the two items still checked.
            val toIndex = if (filter.checked) checkedCount++ else --checkedCount
            items.add(toIndex, items.removeAt(index))

            notifyItemMoved(index, toIndex)
            // Rebinding the moved row updates its checkbox and the visibility of its drag handle.
            notifyItemChanged(toIndex)
            return true
        }

        override fun getItemCount(): Int = items.size

        override fun getItemId(position: Int): Long = items[position].itemId.toLong()
    }

    companion object {
        private val TAG = ManageViewsFragment::class.java.simpleName
    }
}
