/*
 * Shows the stored crosswords as a grid of cards or rows, lets the user open one, and lets the
 * user move one or many between folders. CrosswordCursorLoader queries the Crosswords table on a
 * loader thread from a bundle that merges the fragment arguments with the current folderId and
 * searchTerm. The resulting cursor goes into CrosswordAdapter, whose holders read columns by the
 * COL_ indices. Local broadcasts, preference changes and folder or search changes from the host
 * all end in restartLoader, so the list is rebuilt from a fresh cursor. Multi-selection lives in
 * selectedIds and only takes effect while actionMode is non-null; it is saved with the instance
 * state and reopened in onStart.
 */
package org.gallalia.crosswords.settings

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.LruCache
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bundler.Bundler.BundleKey
import app.inject.ViewInjector.InjectView
import app.inject.injectView
import app.bundler.restoreFields
import app.bundler.putFields
import ui.dialog.bundleOf
import ui.dialog.localBroadcastManager
import ui.dialog.getVectorDrawable
import ui.dialog.resolveIntAttribute
import ui.dialog.showAlertDialog
import ui.dialog.showSnackbar
import ui.dialog.withStyledAttributes
import app.database.ext.optQuery
import app.snackbar.ext.showResource
import app.view.ext.addGlobalLayoutListener
import app.view.ext.expandIf
import app.view.ext.inflate
import app.view.ext.removeGlobalLayoutListener
import app.view.ext.leftDrawable
import org.gallalia.ararat.core.Crossword
import com.bumptech.glide.GenericRequestBuilder
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder
import com.bumptech.glide.load.resource.file.FileToStreamDecoder
import com.bumptech.glide.request.target.BitmapImageViewTarget
import org.gallalia.crosswords.CrosswordStorage
import org.gallalia.crosswords.R
import org.gallalia.crosswords.activity.CrosswordActivity
import org.gallalia.crosswords.activity.OnIndexSelectedListener
import org.gallalia.crosswords.activity.OnStringSelectedListener
import org.gallalia.crosswords.analytics.CountdownRetryTimer
import org.gallalia.crosswords.analytics.CursorLoaderBase
import org.gallalia.crosswords.analytics.CursorRecyclerAdapter
import org.gallalia.crosswords.analytics.SearchQueryBuilder
import org.gallalia.crosswords.kext.dateFormat
import org.gallalia.crosswords.CrosswordLookup
import org.gallalia.crosswords.thumbnail.CrosswordThumbnailDecoder
import org.gallalia.crosswords.thumbnail.ThumbnailKeyModelLoader
import org.gallalia.crosswords.widget.GaugeView
import java.util.Random

class CrosswordManagerFragment : SharedPrefsFragment(), OnIndexSelectedListener, OnStringSelectedListener
{
    interface ActionModeListener
    {
        fun onActionModeStarted()
        fun onActionModeFinished()
    }

    // Builds the Crosswords query from the "filter", "folderId", "searchTerm", "providerId" and
    // "sizeRank" values in args; the args come from onCreateLoader.
    private class CrosswordCursorLoader(
            context: Context,
            private val args: Bundle
    ) : CursorLoaderBase(context)
    {
        /**
         * Scopes a condition to the current folder, with folderId 0 meaning no folder restriction.
         * With folderId 2 and "status=1" the result is "folderId=2 AND (status=1)". With folderId
         * 0 the selection passes through unchanged, so a null argument gives a null selection (all
         * rows).
         */
        fun buildSelection(selection: String? = null): String?
        {
            val folderId = args.getInt("folderId", 0)
            var selectionStr = selection

            if (folderId != 0)
            {
                val sb = StringBuilder()
                sb.append("folderId=" + folderId)
                if (selectionStr != null)
                {
                    sb.append(" AND (")
                    sb.append(selectionStr)
                    sb.append(')')
                }

                selectionStr = sb.toString()
            }

            return selectionStr
        }

        override fun loadInBackground(): Cursor
        {
            val filter = args.getInt("filter", 0)
            var selection: String?
            var selectionArgs: Array<String>? = null
            // Filters 2 and 4 keep this default order, and every other branch replaces it.
            var orderBy = "lastPlayed DESC"

            when (filter)
            {
                1 ->
                {
                    selection = buildSelection("status=0")
                    orderBy = "date DESC"
                }

                2 ->
                {
                    selection = buildSelection("status=1")
                }

                4 ->
                {
                    selection = buildSelection("status=2")
                }

                3 ->
                {
                    selection = buildSelection("providerId=" + args.getInt("providerId", -1))
                    orderBy = "date DESC"
                }

                5 ->
                {
                    selection = buildSelection("sizeRank=" + args.getInt("sizeRank", -1))
                    orderBy = "date DESC"
                }

                6 ->
                {
                    selection = buildSelection("status!=2")
                    orderBy = "date DESC"
                }

                7 ->
                {
                    selection = buildSelection()
                    orderBy = "lastUpdated DESC"
                }

                // The search branch skips buildSelection. SearchQueryBuilder receives the folder
                // itself and supplies the selection, bound arguments and order.
                8 ->
                {
                    val searchTerm = args.getString("searchTerm")
                    val query = SearchQueryBuilder
                            .buildQuery(args.getInt("folderId", 0), searchTerm)
                    selection = query.selection
                    selectionArgs = query.selectionArgs
                    orderBy = query.orderBy
                }

                else ->
                {
                    selection = buildSelection()
                    orderBy = "date DESC"
                }
            }

            // Reading count on the result makes a lazily filled cursor run its query here on the
            // loader thread rather than on first access during binding.
            return CrosswordStorage.database.optQuery(
                    "Crosswords",
                    COLUMNS,
                    selection,
                    selectionArgs,
                    null /* no group by */,
                    null /* no having */,
                    orderBy,
                    null /* no limit */)
                    .apply { count }
        }
    }

    // Binds cursor rows to CrosswordViewHolder. It caches the coloured titles and plays a one-time
    // highlight for a row named through setHighlight.
    private inner class CrosswordAdapter : CursorRecyclerAdapter<CrosswordViewHolder>(0)
    {
        /**
         * Row id whose next bind plays pendingAnimation; 0 means none pending.
         */
        private var pendingHighlightId: Long = 0
        private var pendingAnimation = 0
        /**
         * Keyed by row id shifted left one bit, with the low bit set when the row is shown
         * selected. A row therefore has separate cached titles for its plain and selected colours.
         * Up to 100 entries are kept.
         */
        private val titleCache = LruCache<Long, Spannable>(100)

        init
        {
            // Holders use itemId as the crossword row id for menus and selection, so ids must stay
            // stable across cursor swaps.
            setHasStableIds(true)
        }

        /**
         * Only ANIMATION_HIGHLIGHT does anything. The item shrinks to 75% and returns with an
         * overshoot over animDuration. Any other type is ignored.
         */
        fun animateHighlight(holder: CrosswordViewHolder, type: Int)
        {
            when (type)
            {
                ANIMATION_HIGHLIGHT ->
                {
                    val set = AnimatorSet()
                    set.play(ObjectAnimator.ofFloat(holder.itemView, "scaleX", 1f, .75f, 1f))
                            .with(ObjectAnimator.ofFloat(holder.itemView, "scaleY", 1f, .75f, 1f))
                    set.interpolator = OvershootInterpolator()
                    set.duration = animDuration.toLong()
                    set.start()
                }
            }
        }

        /**
         * Colours the trailing author part of the title. authorLength is that part's length, so the
         * span covers the last authorLength characters. For example, title "Daily" and author "Ann"
         * give "Daily Ann", and the span covers characters 6 to 9. A null or empty author shows the
         * title alone, and a null or empty title the untitled text, each with a zero-length span.
         */
        fun buildTitle(title: String?, author: String?, highlight: Boolean): Spannable
        {
            var authorLength = author?.length ?: 0

            val spannable: Spannable =
                    if (title == null || title.isEmpty())
                    {
                        authorLength = 0
                        SpannableString(getString(R.string.untitled))
                    }
                    else if (authorLength == 0)
                    {
                        SpannableString(title)
                    }
                    else
                    {
                        SpannableString("$title $author")
                    }

            val textColor = if (highlight) textSecondaryAltColor else textSecondaryColor
            spannable.setSpan(
                    ForegroundColorSpan(textColor),
                    spannable.length - authorLength,
                    spannable.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            return spannable
        }

        /**
         * Outside selection mode this opens the puzzle. In selection mode it toggles the row:
         * remove returns false when the id was absent, and the id is then added. Deselecting the
         * last row ends the action mode.
         */
        fun onItemClicked(position: Int)
        {
            val cursor = cursor ?: return
            if (!cursor.moveToPosition(position))
            {
                return
            }

            cursor.moveToPosition(position)

            if (actionMode == null)
            {
                openPuzzle(cursor.getLong(0), cursor.getInt(COL_PROVIDER))
            }
            else
            {
                val rowId = cursor.getLong(0)
                if (!selectedIds.remove(rowId))
                { selectedIds.add(rowId) }

                if (selectedIds.isEmpty())
                { clearSelection() }
                else
                {
                    updateActionTitle()
                    notifyItemChanged(position)
                }
            }
        }

        /**
         * Only recorded here. onBindViewHolder consumes it the next time the row with this id is
         * bound.
         */
        fun setHighlight(animationType: Int, id: Long)
        {
            pendingAnimation = animationType
            pendingHighlightId = id
        }

        /**
         * The group rules follow the folder numbers used by applyBulkAction: folder 1 can be
         * archived, folder 2 unarchived, folder 3 only undeleted, and anything outside 3 deleted.
         * Reset shows only once some play time is stored.
         */
        fun updateMenuVisibility(menu: Menu, position: Int)
        {
            val cursor = cursor ?: return
            if (!cursor.moveToPosition(position))
            {
                return
            }

            val folder = cursor.getInt(COL_FOLDER)
            menu.setGroupVisible(R.id.group_resettable, cursor.getLong(COL_PLAY_TIME) > 0)
            menu.setGroupVisible(R.id.group_archivable, folder == 1)
            menu.setGroupVisible(R.id.group_unarchivable, folder == 2)
            menu.setGroupVisible(R.id.group_deletable, folder != 3)
            menu.setGroupVisible(R.id.group_undeletable, folder == 3)
        }

        override fun onBindViewHolder(holder: CrosswordViewHolder, position: Int)
        {
            // The reads below never move the cursor, so they use whichever row it is on after this
            // base call.
            super.onBindViewHolder(holder, position)

            val cursor = cursor ?: return

            val crosswordId = cursor.getLong(0)
            // INVISIBLE rather than GONE keeps the row layout unchanged while the button is hidden
            // during selection.
            holder.moreOptionsView.visibility = if (actionMode != null) View.INVISIBLE else View.VISIBLE

            // Ids left in selectedIds outside an action mode are not drawn as selected.
            val selected = selectedIds.contains(crosswordId) && actionMode != null
            holder.itemView.isSelected = selected

            val squaresSolved = cursor.getInt(COL_SQUARES_SOLVED)
            val squaresCheated = cursor.getInt(COL_SQUARES_CHEATED)
            val squaresWrong = cursor.getInt(COL_SQUARES_WRONG)
            val squaresUnknown = cursor.getInt(COL_SQUARES_UNKNOWN)
            val squaresTotal = cursor.getInt(COL_SQUARES_TOTAL)
            val playTimeMillis = cursor.getLong(COL_PLAY_TIME)
            val lastPlayedMillis = cursor.getLong(COL_LAST_PLAYED)
            val providerId = cursor.getInt(COL_PROVIDER)
            val attrs = cursor.getInt(COL_ATTRIBUTES)

            holder.lockIcon.expandIf(attrs and Crossword.FLAG_NO_SOLUTION != 0)
            holder.gaugeView.expandIf(squaresTotal > 0)
            holder.playTimeView.expandIf(playTimeMillis != 0L)
            holder.lastPlayedView.expandIf(playTimeMillis != 0L)

            if (playTimeMillis != 0L)
            {
                holder.lastPlayedView.text = getString(R.string.last_played_f,
                        DateUtils.getRelativeTimeSpanString(holder.itemView.context, lastPlayedMillis))
                holder.playTimeView.text =
                        DateUtils.formatElapsedTime(playTimeMillis / DateUtils.SECOND_IN_MILLIS)
            }

            // Under filter 3 every row shares one provider, so the label is hidden there. It is
            // also hidden when the lookup finds no title.
            val providerTitle = CrosswordLookup.getSourceTitle(providerId)
            if (filter != 3 && providerTitle != null)
            {
                holder.providerView.visibility = View.VISIBLE
                holder.providerView.text = providerTitle
            }
            else
            {
                holder.providerView.visibility = View.INVISIBLE
            }

            // For example, id 5 gives key 10, or 11 when selected.
            var titleKey = crosswordId shl 1
            if (selected)
            {
                titleKey = titleKey or 0x01L
            }

            val title: Spannable
            // The cache is read and filled under its own lock. A miss builds the title from the
            // current cursor row and stores it.
            synchronized(titleCache) {
                title = titleCache[titleKey] ?: run {
                    val crosswordTitle = cursor.getString(COL_TITLE)
                    val author = cursor.getString(COL_AUTHOR)
                    val t = buildTitle(crosswordTitle, author, selected)
                    titleCache.put(titleKey, t)

                    return@run t
                }
            }

            holder.titleView.text = title

            // The thumbnail is requested by the row id as a string through reqBuilder, with the
            // placeholder shown until the bitmap arrives.
            reqBuilder
                    .load(cursor.getLong(0).toString())
                    .placeholder(R.drawable.placeholder)
                    .animate(R.anim.crossfade_image)
                    .into(holder.thumbnailTarget)

            var correct = 0f
            var incorrect = 0f
            var unknown = 0f
            var remaining = 0f
            // Each count becomes a share of the total. With 100 squares and counts 40, 10, 5 and
            // 45, the gauge gets 0.4, 0.1, 0.05 and 0.45. A zero total leaves all four at 0, and
            // the gauge is hidden anyway.
            if (squaresTotal > 0)
            {
                val squaresTotalFloat = squaresTotal.toFloat()
                correct = squaresSolved / squaresTotalFloat
                incorrect = squaresCheated / squaresTotalFloat
                unknown = squaresWrong / squaresTotalFloat
                remaining = squaresUnknown / squaresTotalFloat
            }

            // Without full detail, all progress folds into the remaining share. In the example
            // above the gauge shows 1.0 remaining and nothing else.
            if (!fullDetail)
            {
                remaining += correct + unknown + incorrect
                correct = 0f
                unknown = 0f
                incorrect = 0f
            }

            // Clearing the pending id first makes the highlight run once. Later binds of the same
            // row just set the values.
            if (crosswordId == pendingHighlightId)
            {
                pendingHighlightId = 0
                holder.gaugeView.animateTo(gaugeAnimDuration.toLong(),
                        correct, incorrect, unknown, remaining)
                animateHighlight(holder, pendingAnimation)
            }
            else
            {
                holder.gaugeView.setValues(correct, incorrect, unknown, remaining)
            }

            // A null date hides the view entirely. A present date is formatted from its stored
            // millisecond value.
            if (cursor.isNull(COL_DATE))
            {
                holder.dateView.visibility = View.GONE
            }
            else
            {
                val date = dateFormat.format(cursor.getLong(COL_DATE))
                holder.dateView.text = date
                holder.dateView.visibility = View.VISIBLE
            }
        }

        /**
         * Uses whichever layout updateLayout last chose. The icons come from the fragment's
         * context.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CrosswordViewHolder
        {
            return CrosswordViewHolder(parent.inflate(itemLayoutRes)).apply {
                lastPlayedView.leftDrawable(context?.getVectorDrawable(R.drawable.ic_access_time_grey))
                playTimeView.leftDrawable(context?.getVectorDrawable(R.drawable.ic_timer_grey))
            }
        }
    }

    // Holds one item's views and handles its clicks. It reaches the fragment's adapter, actionMode
    // and selectedIds because it is an inner class.
    private inner class CrosswordViewHolder(
            v: View
    ) : RecyclerView.ViewHolder(v)
    {
        @InjectView(layoutId = R.id.thumbnail)
        lateinit var thumbnailView: ImageView
        @InjectView(layoutId = R.id.lock_icon)
        lateinit var lockIcon: ImageView
        @InjectView(layoutId = R.id.last_played)
        lateinit var lastPlayedView: TextView
        @InjectView(layoutId = R.id.play_time)
        lateinit var playTimeView: TextView
        @InjectView(layoutId = R.id.crossword_title)
        lateinit var titleView: TextView
        @InjectView(layoutId = R.id.more_options)
        lateinit var moreOptionsView: ImageView
        @InjectView(layoutId = R.id.gauge)
        lateinit var gaugeView: GaugeView
        @InjectView(layoutId = R.id.puzzle_date)
        lateinit var dateView: TextView
        @InjectView(layoutId = R.id.provider)
        lateinit var providerView: TextView

        /**
         * Moves the adapter cursor to this holder's row so the folder can be read. If that fails,
         * the click is consumed and nothing happens. Each action applies to this single row, with
         * its own folder as the undo target. Unknown items return false so other handlers may take
         * them.
         */
        private val moreMenuClickListener = PopupMenu.OnMenuItemClickListener { item ->
            val cursor = adapter.cursor
            if (cursor != null)
            {
                if (!cursor.moveToPosition(adapterPosition))
                {
                    return@OnMenuItemClickListener true
                }

                val rowId = itemId

                val folder = cursor.getInt(COL_FOLDER)

                when (item.itemId)
                {
                    R.id.menu_archive ->
                        applyBulkAction(folder, 2,
                                R.plurals.puzzles_archived, true, rowId)
                    R.id.menu_unarchive ->
                        applyBulkAction(folder, 1,
                                R.plurals.puzzles_unarchived, false, rowId)
                    R.id.menu_delete ->
                        applyBulkAction(folder, 3,
                                R.plurals.puzzles_deleted, true, rowId)
                    R.id.menu_undelete ->
                        applyBulkAction(folder, 1,
                                R.plurals.puzzles_undeleted, false, rowId)
                    R.id.menu_reset_puzzle -> resetPuzzle(rowId)
                    else -> return@OnMenuItemClickListener false
                }
            }
            true
        }

        /**
         * The popup menu is only offered outside selection mode. Its groups are filtered for this
         * row before it is shown.
         */
        private val moreClickListener = View.OnClickListener { v ->
            if (actionMode != null)
            {
                return@OnClickListener
            }

            val context = v.context
            val popup = PopupMenu(context, v).apply {
                setOnMenuItemClickListener(moreMenuClickListener)
                menuInflater.inflate(R.menu.fragment_crossword_manager_popup, menu)
            }

            adapter.updateMenuVisibility(popup.menu, adapterPosition)
            popup.show()
        }

        private val itemClickListener = View.OnClickListener {
            adapter.onItemClicked(adapterPosition)
        }

        /**
         * A long press starts selection with only this row chosen. During selection it is consumed
         * and changes nothing.
         */
        private val longClickListener = View.OnLongClickListener {
            if (actionMode != null)
            {
                return@OnLongClickListener true
            }

            selectedIds.clear()
            selectedIds.add(itemId)
            showActionMode()

            true
        }

        val thumbnailTarget: BitmapImageViewTarget

        init
        {
            // Must run before the lines below, which read the injected lateinit views.
            v.injectView(this)
            thumbnailTarget = BitmapImageViewTarget(thumbnailView)
            moreOptionsView.setOnClickListener(moreClickListener)
            v.setOnClickListener(itemClickListener)
            v.setOnLongClickListener(longClickListener)

            val attrs: IntArray
            // The borderless ripple attribute and transitionName need API 21, so older versions
            // fall back to the bounded item background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                thumbnailView.transitionName = "thumbnail"
                attrs = intArrayOf(android.R.attr.selectableItemBackgroundBorderless)
            }
            else
            {
                attrs = intArrayOf(android.R.attr.selectableItemBackground)
            }

            v.context.withStyledAttributes(attrs) {
                // Index 0 is the single attribute requested above.
                moreOptionsView.background = getDrawable(0)
            }
        }
    }

    @InjectView(layoutId = R.id.recycler_view)
    private lateinit var recyclerView: RecyclerView
    @InjectView(layoutId = R.id.empty_view_container)
    private lateinit var emptyViewContainer: View
    @InjectView(layoutId = R.id.empty_message)
    private lateinit var emptyMessage: TextView
    @InjectView(layoutId = R.id.empty_select_subs)
    private lateinit var emptySelectSubs: View

    // Set only from the arguments in onCreate. It also reaches the loader through
    // putAll(arguments).
    private var filter: Int = 0
    // Starts from the arguments and is replaced by onIndexSelected. The loader receives it on each
    // onCreateLoader.
    private var folderId: Int = 0
    // The only field here carrying this annotation. putFields and restoreFields are given this
    // fragment in onSaveInstanceState and onCreate.
    @BundleKey
    private var searchTerm: String? = null

    private var itemLayoutRes: Int = 0
    // Stays 0 until layoutListener measures the view. updateLayout treats 0 as one column.
    private var columnCount: Int = 0

    // Non-null exactly while the contextual action mode is shown. Every selection check in this
    // class tests it.
    private var actionMode: ActionMode? = null

    private var animDuration: Int = 0
    private var gaugeAnimDuration: Int = 0
    private lateinit var reqBuilder: GenericRequestBuilder<String, String, Bitmap, Bitmap>
    // Created with the fragment, so it outlives view recreation. Only its data observer is tied to
    // the view.
    private val adapter: CrosswordAdapter = CrosswordAdapter()

    private var textSecondaryColor: Int = 0
    private var textSecondaryAltColor: Int = 0

    private var fullDetail: Boolean = false

    private val refreshTimer: CountdownRetryTimer = CountdownRetryTimer(5, 1000)
    // Row ids chosen in selection mode.
    private val selectedIds: MutableSet<Long> = HashSet()

    // Each restart builds a fresh argument bundle. Changes to folderId or searchTerm therefore
    // take effect only through restartLoader.
    private val loaderCallbacks = object : LoaderManager.LoaderCallbacks<Cursor>
    {
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>
        {
            val newArgs = bundleOf {
                putAll(arguments)
                putInt("folderId", folderId)
                putString("searchTerm", searchTerm)
            }

            return CrosswordCursorLoader(activity!!, newArgs)
        }

        // Drops the adapter's reference before the loader's cursor is released.
        override fun onLoaderReset(loader: Loader<Cursor>)
        {
            adapter.swapCursor(null)
        }

        // Refreshes the options menu because the empty-trash group depends on the row count.
        override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor)
        {
            adapter.swapCursor(data)
            activity?.invalidateOptionsMenu()
        }
    }

    // Registered in onCreateView for the three crossword actions listed there. The activity check
    // keeps loaderManager from being used while detached.
    private val stateReceiver = object : BroadcastReceiver()
    {
        override fun onReceive(context: Context, intent: Intent)
        {
            // An added crossword only ticks refreshTimer; the reload waits for refreshListener on
            // expiry. The other two actions reload at once.
            when (intent.action)
            {
                "org.gallalia.crosswords.intent.action.CrosswordAdded" -> refreshTimer.tick()

                "org.gallalia.crosswords.intent.action.CrosswordStateChanged" ->
                {
                    if (activity != null)
                    {
                        loaderManager.restartLoader(0, null, loaderCallbacks)
                    }

                    // -1 is the default when the extra is missing, and then no highlight is set.
                    val id = intent.getLongExtra("puzzleId", -1)
                    if (id != -1L)
                    { adapter.setHighlight(ANIMATION_HIGHLIGHT, id) }
                }

                else ->
                {
                    if (activity != null)
                    {
                        loaderManager.restartLoader(0, null, loaderCallbacks)
                    }
                }
            }

        }
    }

    // Chooses the column count once the view has a real width, then removes itself. Suppose width
    // 1080 and item width 300: that gives 3 columns, but a minimum of 4 would raise it to 4.
    private val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener
    {
        override fun onGlobalLayout()
        {
            view?.let {
                val width = it.width
                // A zero width means no layout yet, so the listener stays registered for the next
                // pass.
                if (width == 0)
                {
                    return
                }

                it.removeGlobalLayoutListener(this)

                val layoutType = preferences.getInt("manager.layout", 0)
                val layoutWidth = resources.getDimensionPixelSize(
                        if (layoutType == 1) R.dimen.crossword_row_width
                        else R.dimen.crossword_card_width)
                val minColumnCount =
                        when(layoutType)
                        {
                            1 -> resources.getInteger(R.integer.min_crossword_row_columns)
                            else -> resources.getInteger(R.integer.min_crossword_card_columns)
                        }

                columnCount = Math.max(width / layoutWidth, minColumnCount)
                updateLayout()
            }
        }
    }

    // Toggles the empty view after whole-data changes such as a cursor swap. It refreshes the menu
    // for the same row-count reason as onLoadFinished.
    private val emptyObserver = object : RecyclerView.AdapterDataObserver()
    {
        override fun onChanged()
        {
            if (adapter.itemCount <= 0)
            {
                updateEmptyView()
                emptyViewContainer.visibility = View.VISIBLE
            }
            else
            {
                emptyViewContainer.visibility = View.GONE
            }

            activity?.invalidateOptionsMenu()
        }
    }

    // Only the full-detail setting is handled. Rebinding every row redraws the gauges with or
    // without the breakdown.
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
        Log.d(TAG, "Preference changed: '$key'")
        when (key)
        {
            "manager.fullDetail" ->
            {
                fullDetail = preferences.getBoolean("manager.fullDetail", true)
                adapter.notifyDataSetChanged()
            }
        }
    }

    // Assigned to refreshTimer in onCreate. Runs the reload that CrosswordAdded broadcasts defer.
    private val refreshListener: CountdownRetryTimer.Callback = object : CountdownRetryTimer.Callback
    {
        override fun onExpired()
        {
            if (activity != null)
            {
                loaderManager.restartLoader(0, null, loaderCallbacks)
            }
        }
    }

    // Drives selection mode. actionMode is set on creation and cleared on destruction, and every
    // row is rebound at each point so the selection marks and more-options buttons follow.
    private val actionModeCallback = object : ActionMode.Callback
    {
        // Unlike the row popup, these groups follow the fragment's current folder, not each row's
        // folder.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean
        {
            menu.setGroupVisible(R.id.group_archivable,
                    folderId == 1)
            menu.setGroupVisible(R.id.group_unarchivable,
                    folderId == 2)
            menu.setGroupVisible(R.id.group_deletable,
                    folderId != 3)
            menu.setGroupVisible(R.id.group_undeletable,
                    folderId == 3)

            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean
        {
            return when (item.itemId)
            {
                // The selected ids are spread into the vararg. applyBulkAction ends the selection
                // afterwards.
                R.id.menu_archive ->
                {
                    // Move to archive
                    applyBulkAction(folderId, 2,
                            R.plurals.puzzles_archived, true, *selectedIds.toLongArray())
                    true
                }
                R.id.menu_unarchive ->
                {
                    // Move to inbox
                    applyBulkAction(folderId, 1,
                            R.plurals.puzzles_unarchived, false, *selectedIds.toLongArray())
                    true
                }
                R.id.menu_delete ->
                {
                    // Move to trash
                    applyBulkAction(folderId, 3,
                            R.plurals.puzzles_deleted, true, *selectedIds.toLongArray())
                    true
                }
                R.id.menu_undelete ->
                {
                    // Move to inbox
                    applyBulkAction(folderId, 1,
                            R.plurals.puzzles_undeleted, false, *selectedIds.toLongArray())
                    true
                }
                R.id.menu_select_all ->
                {
                    selectAll()
                    true
                }

                else -> false
            }
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean
        {
            (activity as? ActionModeListener)?.onActionModeStarted()

            val inflater = mode.menuInflater
            inflater.inflate(R.menu.fragment_crossword_manager_action, menu)
            // Must be set before the rebind and title update below, because both read actionMode.
            actionMode = mode

            adapter.notifyDataSetChanged()
            updateActionTitle()

            return true
        }

        override fun onDestroyActionMode(mode: ActionMode)
        {
            (activity as? ActionModeListener)?.onActionModeFinished()

            // The ids are not cleared here. clearSelection and onStop remove them.
            actionMode = null
            adapter.notifyDataSetChanged()
        }
    }

    override fun setMenuVisibility(menuVisible: Boolean)
    {
        super.setMenuVisibility(menuVisible)

        // Hiding this fragment's menu ends any selection in progress.
        if (!menuVisible && actionMode != null)
        {
            clearSelection()
        }
    }

    override fun onPause()
    {
        super.onPause()
        // Paired with start in onResume, so deferred reloads only fire while the fragment is
        // resumed.
        refreshTimer.stop()
    }

    override fun onPrepareOptionsMenu(menu: Menu)
    {
        super.onPrepareOptionsMenu(menu)

        // Emptying the trash is offered only in folder 3, and only when it has rows.
        menu.setGroupVisible(R.id.group_emptyable,
                folderId == 3 && adapter.itemCount > 0)
    }

    override fun onResume()
    {
        super.onResume()
        refreshTimer.start()

        // Refreshes the empty message in case the subscriptions preference changed while paused.
        updateEmptyView()
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)

        if (actionMode != null)
        { outState.putLongArray("selection", selectedIds.toLongArray()) }

        outState.putFields(this)
    }

    override fun onStart()
    {
        super.onStart()

        // Restored or kept ids bring selection mode back.
        if (!selectedIds.isEmpty())
        {
            showActionMode()
        }
    }

    override fun onStop()
    {
        super.onStop()

        // A selection that never reached an action mode is dropped when the fragment stops.
        if (actionMode == null)
        { selectedIds.clear() }
    }

    override fun onStringSelected(value: String?)
    {
        // Ends selection first, since the selected rows may not appear in the new result.
        if (actionMode != null)
        { clearSelection() }

        searchTerm = value
        loaderManager.restartLoader(0, null, loaderCallbacks)
    }

    override fun onIndexSelected(index: Int)
    {
        if (actionMode != null)
        { clearSelection() }

        folderId = index
        loaderManager.restartLoader(0, null, loaderCallbacks)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        return when (item.itemId)
        {
            R.id.menu_empty_trash ->
            {
                confirmEmptyTrash()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // The chain loads a bitmap from a string key. It is decoded by CrosswordThumbnailDecoder
        // on a miss, and cached bitmaps are written with BitmapEncoder and read back through
        // FileToStreamDecoder with StreamBitmapDecoder.
        val context = activity!!
        reqBuilder = Glide
                .with(context)
                .using(ThumbnailKeyModelLoader(), String::class.java)
                .from(String::class.java)
                .`as`(Bitmap::class.java)
                .decoder(CrosswordThumbnailDecoder(context))
                .cacheDecoder(FileToStreamDecoder<Bitmap>(StreamBitmapDecoder(context)))
                .encoder(BitmapEncoder())

        textSecondaryColor = context.resolveIntAttribute(R.attr.textSecondary)
        textSecondaryAltColor = context.resolveIntAttribute(R.attr.textSecondaryAlt)

        filter = arguments?.getInt("filter", 0) ?: 0
        folderId = arguments?.getInt("folderId", 0) ?: 0
        // With no arguments this sets searchTerm to null.
        searchTerm = arguments?.getString("searchTerm", searchTerm)

        // Runs after the argument reads, so a value it restores is not overwritten by them.
        savedInstanceState?.let {
            it.restoreFields(this)
            val selection = it.getLongArray("selection")
            if (selection != null)
            { selectedIds.addAll(selection.toList()) }
        }

        // The adapter already exists, so a cursor delivered before the view is created is held
        // until the recycler attaches.
        loaderManager.initLoader(0, null, loaderCallbacks)

        refreshTimer.callback = refreshListener
        fullDetail = preferences.getBoolean("manager.fullDetail", true)

        animDuration = resources.getInteger(android.R.integer.config_mediumAnimTime)
        gaugeAnimDuration = resources.getInteger(R.integer.gauge_animation_duration_ms)

        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater)
    {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_crossword_manager, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        // Requires a non-null container.
        val view = container!!.inflate(R.layout.fragment_crossword_manager, false)

        view.injectView(this)

        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter

        // Until layoutListener runs, this uses the last measured column count, or one column on
        // the first view.
        updateLayout()

        emptySelectSubs.setOnClickListener {
            startActivity(Intent("org.gallalia.crosswords.intent.action.EDIT_SUBSCRIPTIONS"))
        }

        adapter.registerAdapterDataObserver(emptyObserver)
        view.addGlobalLayoutListener(layoutListener)

        val broadcastManager = activity!!.localBroadcastManager
        val intentFilter =
                IntentFilter().apply {
                    addAction("org.gallalia.crosswords.intent.action.CrosswordAdded")
                    addAction("org.gallalia.crosswords.intent.action.CrosswordChanged")
                    addAction("org.gallalia.crosswords.intent.action.CrosswordStateChanged")
                }
        // Registrations made here are undone in onDestroyView, so each view holds one receiver,
        // listener and observer.
        broadcastManager.registerReceiver(stateReceiver, intentFilter)

        preferences.registerOnSharedPreferenceChangeListener(prefsListener)

        return view
    }

    override fun onDestroyView()
    {
        adapter.unregisterAdapterDataObserver(emptyObserver)

        view?.removeGlobalLayoutListener(layoutListener)
        activity?.localBroadcastManager?.unregisterReceiver(stateReceiver)
        preferences.unregisterOnSharedPreferenceChangeListener(prefsListener)

        super.onDestroyView()
    }

    private fun confirmEmptyTrash()
    {
        // The count is the current list size. That matches the trash only because the menu item
        // shows only for folder 3.
        val numCrosswords = adapter.itemCount
        if (numCrosswords > 0)
        {
            showAlertDialog {
                setTitle(resources.getQuantityString(R.plurals.permanently_delete_puzzles_f,
                        numCrosswords, numCrosswords))
                getPositiveButton().configure(R.string.yes) { _, _ -> emptyTrash() }
                getNegativeButton().configure(R.string.no)
            }
        }
    }

    private fun emptyTrash()
    {
        // Runs the delete on a new thread, off the main thread.
        Thread { CrosswordStorage.deleteFromFolder(3) }.start()
    }

    private fun clearSelection()
    {
        // finish triggers onDestroyActionMode, which nulls actionMode and rebinds the rows before
        // the ids are cleared.
        actionMode?.finish()
        selectedIds.clear()
    }

    // The puzzle is loaded synchronously before opening. A load exception and a missing puzzle
    // each show their own snackbar on the list.
    private fun openPuzzle(crosswordId: Long, sourceId: Int)
    {
        val crossword: Crossword?

        try
        {
            crossword = CrosswordStorage.getCrossword(crosswordId)
        }
        catch (e: Exception)
        {
            Log.e(TAG, "Error loading crossword puzzle", e)
            showResource(recyclerView, R.string.error_loading_crossword)
            return
        }

        if (crossword == null)
        { showResource(recyclerView, R.string.error_crossword_not_found) }
        else
        {
            activity?.also {
                val intent = Intent(it, CrosswordActivity::class.java).apply {
                    putExtra("crosswordId", crosswordId)
                    putExtra("crossword", crossword)
                    putExtra("sourceId", sourceId)
                }

                it.startActivity(intent)
            }
        }
    }

    // Moves the given rows to newFolder and reports the count. For example, archiving one row from
    // folder 1 calls moveToFolder(2, id), shows the archived message for one puzzle, and an undo
    // calls undoMove with 2 and 1. Undo is offered only when allowUndo is set and oldFolder is not
    // 0. From the action mode, oldFolder is the fragment's folder, so viewing with folderId 0
    // gives no undo.
    private fun applyBulkAction(
            oldFolder: Int, newFolder: Int,
            pluralRes: Int, allowUndo: Boolean, vararg ids: Long
    )
    {
        val numCrosswords = ids.size
        if (numCrosswords > 0)
        {
            val undoId = CrosswordStorage.moveToFolder(newFolder.toLong(), *ids)

            // A zero undo id shows no snackbar at all.
            if (undoId != 0L)
            {
                showSnackbar(resources.getQuantityString(pluralRes, numCrosswords, numCrosswords)) {
                        if (allowUndo && oldFolder != 0)
                        {
                            setAction(R.string.undo) {
                                CrosswordStorage.undoMove(undoId, newFolder, oldFolder)
                            }
                        }
                }
            }
        }

        // Selection ends even when no ids were passed.
        if (actionMode != null)
        { clearSelection() }
    }

    // Layout 1 gives rows and anything else gives cards. A new grid manager is installed each
    // time, with at least one column.
    private fun updateLayout()
    {
        itemLayoutRes = when(preferences.getInt("manager.layout", 0)) {
            1 -> R.layout.template_crossword_row
            else -> R.layout.template_crossword_card
        }

        recyclerView.layoutManager = GridLayoutManager(recyclerView.context, Math.max(columnCount, 1))
    }

    private fun resetPuzzle(crosswordId: Long)
    {
        showAlertDialog {
            setTitleRes(R.string.reset_puzzle_progress)
            getPositiveButton().configure(R.string.yes) { _, _ ->
                CrosswordStorage.resetState(crosswordId)
            }
            getNegativeButton().configure(R.string.no)
        }
    }

    private fun selectAll()
    {
        val cursor = adapter.cursor
        // moveToFirst checks the cursor has rows, and moveToPrevious then steps before the first
        // row so the moveToNext loop visits every row, the first included. The ids are added to
        // any already chosen.
        if (cursor != null && cursor.moveToFirst())
        {
            cursor.moveToPrevious()
            while (cursor.moveToNext())
            {
                selectedIds.add(cursor.getLong(0))
            }

            updateActionTitle()
            adapter.notifyDataSetChanged()
        }
    }

    // Nothing happens unless the host is an AppCompatActivity.
    private fun showActionMode()
    {
        (activity as? AppCompatActivity)
                ?.startSupportActionMode(actionModeCallback)
    }

    private fun updateActionTitle()
    {
        actionMode?.title = selectedIds.size.toString()
    }

    private fun updateEmptyView()
    {
        // An empty subscriptions preference shows the not-subscribed message with the button that
        // opens the subscription editor. Otherwise one of the nothing_here strings is chosen at
        // random.
        emptySelectSubs.visibility = View.GONE
        if (TextUtils.isEmpty(preferences.getString("subscriptions", "")))
        {
            emptyMessage.setText(R.string.not_subscribed)
            emptySelectSubs.visibility = View.VISIBLE
        }
        else
        {
            val nothingHere = resources.getStringArray(R.array.nothing_here)
            emptyMessage.text = nothingHere[Random().nextInt(nothingHere.size)]
        }
    }

    companion object
    {
        private val TAG = CrosswordManagerFragment::class.java.simpleName
        // Order must match the COL_ indices below, and _id at index 0 is read as column 0.
        // COL_AUTHOR reads index 11, "author".
        private val COLUMNS: Array<String> = arrayOf(
                "_id",
                "title",
                "providerId",
                "squaresSolved",
                "squaresCheated",
                "squaresWrong",
                "squaresUnknown",
                "squaresTotal",
                "playTimeMillis",
                "lastPlayed",
                "date",
                "author",
                "folderId",
                "attrs"
        )
        private const val COL_TITLE = 1
        private const val COL_PROVIDER = 2
        private const val COL_SQUARES_SOLVED = 3
        private const val COL_SQUARES_CHEATED = 4
        private const val COL_SQUARES_WRONG = 5
        private const val COL_SQUARES_UNKNOWN = 6
        private const val COL_SQUARES_TOTAL = 7
        private const val COL_PLAY_TIME = 8
        private const val COL_LAST_PLAYED = 9
        private const val COL_DATE = 10
        private const val COL_AUTHOR = 11
        private const val COL_FOLDER = 12
        private const val COL_ATTRIBUTES = 13

        // The only animation type animateHighlight acts on.
        private const val ANIMATION_HIGHLIGHT = 0x01
    }
}
