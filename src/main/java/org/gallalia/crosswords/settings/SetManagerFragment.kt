/*
 * Lists the crosswords of one folder grouped by provider or by size rank, with a puzzle count per
 * group; tapping a group opens FilterActivity for it. SetAdapter.reload starts a LoadItemsTask,
 * which runs a grouped count query on a background thread, maps IDs to titles, sorts them, and
 * hands the list back to showItems on the main thread. Local change broadcasts restart a
 * one-second timer, so a burst of changes causes one reload. An adapter observer shows the empty
 * message whenever the data changes, and onIndexSelected switches folder and reloads.
 */
package org.gallalia.crosswords.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.database.ext.optQuery
import app.inject.ViewInjector.InjectView
import app.inject.injectView
import ui.dialog.localBroadcastManager
import app.view.ext.inflate
import java.lang.ref.WeakReference
import org.gallalia.crosswords.CrosswordLookup
import org.gallalia.crosswords.CrosswordStorage
import org.gallalia.crosswords.R
import org.gallalia.crosswords.activity.FilterActivity
import org.gallalia.crosswords.activity.OnIndexSelectedListener

class SetManagerFragment : SharedPrefsFragment(), OnIndexSelectedListener {
    private val adapter = SetAdapter()
    /**
     * 3 groups by provider and 5 by size rank; it is 3 when the argument is missing.
     */
    private val filterType by lazy { arguments?.getInt("filter", 3) ?: 3 }
    /**
     * Read by the background task when it starts, so a change here takes effect only through a new
     * reload.
     */
    private var folderId = 1

    @InjectView(layoutId = R.id.empty_message)
    private lateinit var emptyMessage: TextView

    override fun onIndexSelected(folderId: Int) {
        this.folderId = folderId
        adapter.reload()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        folderId = arguments?.getInt("folderId", 1) ?: 1
        // Loading begins in onCreate, before the view exists; showItems touches only the adapter.
        adapter.reload()

        // Registered here and unregistered in onDestroy, where the timer is also cancelled, so
        // broadcasts cannot trigger reloads after destruction.
        val lbm = activity!!.localBroadcastManager
        lbm.registerReceiver(
                changeReceiver,
                IntentFilter().apply {
                    addAction("org.gallalia.crosswords.intent.action.CrosswordAdded")
                    addAction("org.gallalia.crosswords.intent.action.CrosswordChanged")
                    addAction("org.gallalia.crosswords.intent.action.CrosswordStateChanged")
                }
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = container!!.inflate(R.layout.fragment_set_manager)
        view.injectView(this)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)

        val llm = LinearLayoutManager(inflater.context, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = llm
        recyclerView.adapter = adapter
        // Tied to the view lifecycle because the observer writes to emptyMessage; it is removed in
        // onDestroyView.
        adapter.registerAdapterDataObserver(adapterObserver)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        activity!!.localBroadcastManager.unregisterReceiver(changeReceiver)
        refreshTimer.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        adapter.unregisterAdapterDataObserver(adapterObserver)
    }

    /**
     * Used for the blank rows at the top and bottom of the list; it binds no data.
     */
    private class EndcapHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @InjectView(layoutId = R.id.provider_name)
        private lateinit var providerName: TextView

        @InjectView(layoutId = R.id.puzzle_count)
        private lateinit var puzzleCount: TextView

        private val clickListener = View.OnClickListener {
            // Position 0 is the leading endcap, so items are offset by one. getOrNull returns null
            // for endcaps and for NO_POSITION (-1 becomes -2).
            val item = adapter.items.getOrNull(adapterPosition - 1)

            if (item != null) {
                val intent = Intent(itemView.context, FilterActivity::class.java).apply {
                    putExtra("folderId", folderId)
                    putExtra("filter", filterType)
                    // The group id goes out as providerId or sizeRank to match the filter. For
                    // other filter types, neither extra is added.
                    when (filterType) {
                        3 ->
                            putExtra("providerId", item.id)
                        5 ->
                            putExtra("sizeRank", item.id)
                    }
                }
                startActivity(intent)
            }
        }

        init {
            itemView.injectView(this)
            itemView.setOnClickListener(clickListener)
        }

        fun bind(item: SetItem) {
            providerName.text = item.name
            val context = itemView.context
            puzzleCount.text = context.resources
                    .getQuantityString(R.plurals.puzzles_count, item.count, item.count)
        }
    }

    private inner class SetAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val items = mutableListOf<SetItem>()
        /**
         * Held weakly so the adapter doesn't keep a finished task alive. It is cleared once
         * results arrive.
         */
        private var loadTask: WeakReference<LoadItemsTask>? = null

        init {
            setHasStableIds(true)
        }

        fun reload() {
            // cancel(false) lets a running query finish, but the isCancelled checks stop its rows
            // and its result from being used.
            loadTask?.get()?.cancel(false)

            val task = LoadItemsTask(this@SetManagerFragment)
            loadTask = WeakReference(task)
            task.execute()
        }

        fun showItems(items: MutableList<SetItem>) {
            this.items.clear()
            this.items.addAll(items)
            notifyDataSetChanged()
            loadTask = null
        }

        /**
         * Items are wrapped in two endcaps. For example, 3 items give 5 rows, with endcaps at 0
         * and 4. An empty list gives 0 rows instead of two bare endcaps.
         */
        override fun getItemCount() = if (items.isEmpty()) 0 else (items.size + 2)
        override fun getItemId(position: Int) =
                if (getItemViewType(position) != VIEW_TYPE_ENDCAP) {
                    (items[position - 1].id).toLong()
                } else {
                    -1L
                }

        override fun getItemViewType(position: Int) =
                if (position == 0 || position == items.size + 1) {
                    VIEW_TYPE_ENDCAP
                } else {
                    VIEW_TYPE_ITEM
                }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ItemHolder) {
                holder.bind(items[position - 1])
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                VIEW_TYPE_ENDCAP ->
                    EndcapHolder(parent.inflate(R.layout.template_recycler_list_endcap))

                VIEW_TYPE_ITEM ->
                    ItemHolder(parent.inflate(R.layout.template_set_manager_item))

                else -> throw RuntimeException("Unsupported view type")
            }
        }
    }

    private class LoadItemsTask(fragment: SetManagerFragment)
        : AsyncTask<Void, Void, MutableList<SetItem>?>() {
        /**
         * Weak so that a pending task doesn't keep a destroyed fragment; doInBackground returns
         * null if the fragment is gone.
         */
        private val fragmentRef = WeakReference(fragment)

        override fun doInBackground(vararg params: Void?): MutableList<SetItem>? {
            val fragment = fragmentRef.get() ?: return null
            val filterType = fragment.filterType

            // Unknown filter types fall back to grouping by providerId.
            val column = when (filterType) {
                3 -> "providerId"
                5 -> "sizeRank"
                else -> "providerId"
            }

            val folderId = fragment.folderId
            val columns = arrayOf(column, "COUNT(*)")
            // Produces one row per distinct value of column in this folder, with column 0 holding
            // the value and column 1 holding its puzzle count.
            val cursor = CrosswordStorage.database.optQuery(
                    "Crosswords",
                    columns,
                    "folderId=$folderId",
                    groupBy = column)

            val items = mutableListOf<SetItem>()
            cursor.use {
                while (it.moveToNext()) {
                    // Checked once per row; returning null makes onPostExecute ignore this run.
                    if (isCancelled) return null

                    val id = it.getInt(0)
                    val count = it.getInt(1)
                    val name: String? = when (filterType) {
                        3 -> CrosswordLookup.getSourceTitle(id)
                        5 -> CrosswordLookup.getTextSizeTitle(id)
                        else -> null
                    }

                    // Groups whose ID has no title are left out, and so is every group when
                    // filterType is neither 3 nor 5.
                    if (name != null) {
                        items.add(SetItem(id, name, count))
                    }
                }
            }

            // Size ranks keep numeric order by ID, and other groupings are sorted alphabetically
            // by title.
            if (filterType != 5) {
                if (items.size > 1) {
                    items.sortWith(ByNameComparator)
                }
            } else {
                // Sort by size rank (ID)
                if (items.size > 1) {
                    items.sortWith(ByIdComparator)
                }
            }

            return items
        }

        override fun onPostExecute(result: MutableList<SetItem>?) {
            // A cancelled task or a fragment that has been collected shows nothing, so only the
            // latest reload updates the list.
            if (!isCancelled && result != null) {
                fragmentRef.get()?.adapter?.showItems(result)
            }
        }

        private object ByNameComparator : Comparator<SetItem> {
            override fun compare(x: SetItem, y: SetItem): Int = x.name.compareTo(y.name)
        }

        private object ByIdComparator : Comparator<SetItem> {
            override fun compare(x: SetItem, y: SetItem): Int = x.id.compareTo(y.id)
        }
    }

    private class SetItem(val id: Int, val name: String, val count: Int)

    // Delays reloading so that bursts of change broadcasts trigger a single reload
    private val refreshTimer = object : CountDownTimer(1000, 1000) {
        override fun onTick(millisUntilFinished: Long) {}
        override fun onFinish() {
            adapter.reload()
        }
    }

    private val changeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Cancel then start restarts the countdown. For example, broadcasts at 0 s, 0.4 s and
            // 0.9 s give a single reload at about 1.9 s.
            refreshTimer.cancel()
            refreshTimer.start()
        }
    }

    private val adapterObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            // itemCount is 0 exactly when items is empty, because of getItemCount's endcap rule.
            emptyMessage.visibility = if (adapter.itemCount < 1) View.VISIBLE else View.GONE
        }
    }

    companion object {
        private const val VIEW_TYPE_ENDCAP = 0
        private const val VIEW_TYPE_ITEM = 1
    }
}
