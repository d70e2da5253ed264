/*
 * Lists user-added crossword sources from the Sources table, lets the user add one through an
 * input dialog and delete one by swiping left, with an undo that recreates it. A loader with id 0
 * queries the table in the background and feeds SourcesAdapter, and dataObserver toggles the empty
 * view and refreshes the menu after each change. Deletes and restores run as AsyncTasks kept in
 * pendingTask under taskLock, so onDestroyView can cancel the latest one. Finished tasks set
 * needsReload, and onPause then sends one change broadcast.
 */
package org.gallalia.crosswords.settings;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import org.gallalia.crosswords.R;
import org.gallalia.crosswords.analytics.CursorLoaderBase;
import org.gallalia.crosswords.analytics.CursorRecyclerAdapter;
import org.gallalia.crosswords.CrosswordLookup;
import org.gallalia.crosswords.CrosswordStorage;

public class SourcesFragment extends SharedPrefsFragment
        implements InputDialogFragment.InputListener
{
    /**
     * Column order matters: index 0 is _id and index 1 is title, which getSourceTitle and
     * bindCursor read by number.
     */
    private static final String[] PROJECTION = new String[] { "_id", "title" };

    private SourcesAdapter adapter;
    private AsyncTask<Void, Void, Void> pendingTask;
    private View emptyView;

    /**
     * Guards pendingTask, which executeTask, clearPendingTask and onDestroyView all touch.
     */
    private final Object taskLock = new Object();
    /**
     * Set when a delete or restore finishes; onPause sends the change broadcast once and clears it.
     */
    private boolean needsReload;

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails. It serves both adding a
     * source and undoing a delete, so a restored source gets a fresh id.
     */
    private long insertSource(String title)
    {
        ContentValues values = new ContentValues();
        values.put("title", title);

        SQLiteDatabase db = CrosswordStorage.getDatabase();

        return db.insert("Sources", null, values);
    }

    /**
     * Nothing is sent when getActivity() is null.
     */
    private void notifySourcesChanged()
    {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        Intent intent = new Intent("org.gallalia.crosswords.intent.action.CrosswordChanged");
        intent.putExtra("changeType", 2);

        LocalBroadcastManager.getInstance(activity)
                .sendBroadcast(intent);
    }

    /**
     * Replaces pendingTask without cancelling the previous one, so onDestroyView cancels only the latest
     * task. An AsyncTask instance can execute only once, so each call needs a new task.
     */
    private void executeTask(AsyncTask<Void, Void, Void> task)
    {
        synchronized (taskLock)
        {
            pendingTask = task;
            pendingTask.execute();
        }
    }

    /**
     * Clears pendingTask only while it still holds the given task, so a finished task does not
     * drop a newer one that onDestroyView must cancel.
     */
    private void clearPendingTask(AsyncTask<Void, Void, Void> task)
    {
        synchronized (taskLock)
        {
            if (pendingTask == task)
                pendingTask = null;
        }
    }

    /**
     * suggestTitle prefills the field: null opens it empty, while the retry path passes the title
     * that failed to insert.
     */
    private void showAddSourceDialog(String suggestTitle)
    {
        Bundle args = new Bundle();
        args.putString("hint", getString(R.string.name));
        args.putString("text", suggestTitle);
        args.putString("title", getString(R.string.add_source));

        InputDialogFragment dialog = new InputDialogFragment();
        dialog.setArguments(args);
        // Neither "layout" nor "extra" is set, so the dialog shows only the text field and reports
        // a null extra.
        dialog.show(getParentFragmentManager(), "input");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_add_source:
                showAddSourceDialog(null);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Batches the broadcast: several deletes and restores while the screen is shown produce
        // one intent when it is left.
        if (needsReload)
        {
            notifySourcesChanged();

            needsReload = false;
        }
    }

    @Override
    public void onInputSubmitted(String input, Bundle extra)
    {
        // The row id is narrowed to int, and a failed insert's -1 survives the cast.
        int newId = (int) insertSource(input);
        if (newId != -1)
        {
            // Null args make onCreateLoader reset deletedPos to -1, so the new row arrives through
            // a full cursor refresh.
            LoaderManager loaderManager = LoaderManager.getInstance(this);
            if (loaderManager != null)
                loaderManager.restartLoader(0, null, loaderCallbacks);

            CrosswordLookup.INSTANCE.getSourceTitle(newId);
        }
        else
        {
            // emptyView anchors the snackbar, which stays 5000 ms; its Try again action reopens
            // the dialog prefilled with the rejected title.
            Snackbar snackbar = Snackbar.make(emptyView, getString(R.string.could_not_add_source, input), 5000);
            snackbar.setAction(R.string.try_again, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showAddSourceDialog(input);
                }
            });
            snackbar.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        needsReload = false;
        // Created in onCreate rather than onCreateView, so the adapter and loader outlive view
        // recreation and the same adapter is set on each new RecyclerView.
        adapter = new SourcesAdapter();

        // Unregistered in onDestroy; every loader call in this class uses id 0.
        adapter.registerAdapterDataObserver(dataObserver);
        LoaderManager.getInstance(this).initLoader(0, null, loaderCallbacks);

        // Needed for onCreateOptionsMenu to run and the add-source item to appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_settings_manage_sources, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        Context context = inflater.getContext();
        View view = inflater.inflate(R.layout.fragment_settings_manage_sources,
                container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        emptyView = view.findViewById(R.id.empty_view_container);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        // Attaching the helper to this RecyclerView routes left swipes on a row to
        // SwipeToDeleteCallback.onSwiped.
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(context);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        return view;
    }

    @Override
    public void onDestroy()
    {
        adapter.unregisterAdapterDataObserver(dataObserver);

        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        // cancel(false) does not interrupt a running doInBackground, so started database work
        // still completes; the tasks' progress handlers check isCancelled() before restarting the
        // loader.
        synchronized (taskLock)
        {
            if (pendingTask != null)
                pendingTask.cancel(false);
        }

        super.onDestroyView();
    }

    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver()
    {
        @Override
        public void onChanged()
        {
            super.onChanged();

            // emptyView is null until onCreateView has run.
            if (emptyView != null)
                emptyView.setVisibility(adapter.getItemCount() <= 0 ? View.VISIBLE : View.GONE);

            Activity activity = getActivity();
            // Rebuilds the options menu after each data change.
            if (activity != null)
                activity.invalidateOptionsMenu();
        }
    };

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>()
    {
        // Captured when the loader is created; stays at that value for every later delivery until
        // onCreateLoader runs again.
        int deletedPos;

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
            // Reset on every creation so a restart with null args does not reuse an earlier
            // deleted position.
            deletedPos = -1;
            if (args != null)
                deletedPos = args.getInt("deletedPos", -1);

            return new SourcesLoader(getActivity());
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader)
        {
            // The old cursor is about to become unusable, so the adapter drops it.
            adapter.replaceCursor(null, true);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data)
        {
            // Example: a delete restart with deletedPos 2 swaps the cursor silently and animates
            // only row 2 out; a null-args restart redraws the whole list.
            if (deletedPos == -1)
            {
                adapter.replaceCursor(data, true);
            }
            else
            { // Swap the cursor without notifying, then update the deleted row only
                adapter.replaceCursor(data, false);
                adapter.notifyItemRemoved(deletedPos);
            }

            // Called directly because replaceCursor(data, false) does not notify the observer, yet
            // the empty view and menu must still update.
            dataObserver.onChanged();
        }
    };

    private static class SourcesLoader extends CursorLoaderBase
    {
        private SourcesLoader(Context context)
        {
            super(context);
        }

        @Override
        public Cursor loadInBackground()
        {
            SQLiteDatabase db = CrosswordStorage.getDatabase();

            // Only sources with an id of 100000 or more are listed
            Cursor cursor = db.query("Sources", PROJECTION,
                    "_id>=100000", null,
                    null, null, "title COLLATE NOCASE ASC");

            if (cursor != null)
                cursor.getCount();

            return cursor;
        }
    }

    private class SourcesAdapter extends CursorRecyclerAdapter<SourceViewHolder>
    {
        SourcesAdapter()
        {
            super(0);
            // Stable ids let RecyclerView match rows across cursor swaps; getItemId is also the
            // source id that onSwiped checks and DeleteSourceTask deletes.
            setHasStableIds(true);
        }

        /**
         * Moves the adapter's cursor to position and reads the title column, leaving the cursor
         * there; returns null before any cursor is loaded.
         */
        String getSourceTitle(int position)
        {
            Cursor cursor = getCursor();
            if (cursor != null)
            {
                cursor.moveToPosition(position);

                return cursor.getString(1);
            }

            return null;
        }

        @Override
        public void onBindViewHolder(SourceViewHolder holder, int position)
        {
            super.onBindViewHolder(holder, position);

            holder.bindCursor(getCursor());
        }

        @Override
        public SourceViewHolder onCreateViewHolder(ViewGroup parent,
                                  int viewType)
        {
            LayoutInflater inflater = LayoutInflater
                    .from(parent.getContext());

            return new SourceViewHolder(inflater.inflate(R.layout.template_preference_text,
                    parent, false));
        }
    }

    private static class SourceViewHolder extends RecyclerView.ViewHolder
    {
        TextView titleView;

        SourceViewHolder(View itemView)
        {
            super(itemView);

            titleView = itemView.findViewById(android.R.id.title);
            View summaryView = itemView.findViewById(android.R.id.summary);

            // The shared preference row template has a summary line, hidden because a source shows
            // only its title.
            summaryView.setVisibility(View.GONE);
        }

        void bindCursor(Cursor cursor)
        {
            // Reads column 1 from the cursor's current row; this method does not move the cursor
            // itself.
            titleView.setText(cursor.getString(1));
        }
    }

    /**
     * Turns a left swipe on a row into a DeleteSourceTask and paints a background and label in the
     * space the row uncovers. Paints, label and label size are computed once here because
     * onChildDraw runs on every frame of the swipe.
     */
    private class SwipeToDeleteCallback extends ItemTouchHelper.Callback
    {
        final Paint textPaint;
        final Paint backgroundPaint;
        final String deleteLabel;
        final float labelWidth;
        final float labelHeight;
        final float horizontalPadding;

        SwipeToDeleteCallback(Context context)
        {
            Resources resources = getResources();

            int textColor = ContextCompat.getColor(context, R.color.delete_item_text);
            int backColor = ContextCompat.getColor(context, R.color.delete_item_background);

            backgroundPaint = new Paint();
            backgroundPaint.setColor(backColor);
            backgroundPaint.setStyle(Paint.Style.FILL);

            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(textColor);
            textPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.delete_item_text_size));

            // Width and height below are measured from this exact upper-cased string, so they must
            // follow any change to it.
            deleteLabel = resources.getString(R.string.delete).toUpperCase();
            labelWidth = textPaint.measureText(deleteLabel);

            horizontalPadding = resources.getDimensionPixelSize(R.dimen.delete_item_text_hpadding);

            Rect textBounds = new Rect();
            textPaint.getTextBounds(deleteLabel, 0, deleteLabel.length(), textBounds);
            labelHeight = textBounds.height();
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
        {
            // Only left swipes delete, matching the movement flags returned by getMovementFlags.
            if (direction == ItemTouchHelper.LEFT)
            {
                int pos = viewHolder.getAdapterPosition();

                // getAdapterPosition gives -1 while adapter changes are pending; that, an index
                // past the end, or an id below the loader's 100000 bound starts no task.
                if (pos >= 0 && pos < adapter.getItemCount() &&
                        adapter.getItemId(pos) >= 100000L)
                    executeTask(new DeleteSourceTask(pos));
            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView,
                         RecyclerView.ViewHolder viewHolder,
                         RecyclerView.ViewHolder target)
        {
            // Drags are never granted by getMovementFlags, and false refuses a move in any case.
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView,
                     RecyclerView.ViewHolder viewHolder)
        {
            // No drag, swipe left only
            return makeMovementFlags(0, ItemTouchHelper.LEFT);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView,
                      RecyclerView.ViewHolder viewHolder,
                      float dX, float dY,
                      int actionState, boolean isCurrentlyActive)
        {
            View itemView = viewHolder.itemView;

            float width = itemView.getRight() - itemView.getLeft();
            // Alpha follows swipe progress as 1 - 2*|offset - 0.5| with offset = |dX|/width.
            // Example: dX = -width/2 gives 0.5, then 0, then 1, so alpha 255; dX = 0 or -width
            // gives alpha 0.
            float offset = Math.abs(dX / width);

            offset = Math.abs(offset - 0.5f);
            offset = 1 - offset * 2;

            backgroundPaint.setAlpha((int) (255 * offset));

            // textPos pins the label near the right edge, and minPos follows the uncovered edge.
            // Example: right 1000, padding 16, label 100 and dX -50 give 884 and 966, so the label
            // sits at 966 and slides in; at dX -300 minPos is 716 and the label rests at 884.
            float textPos = itemView.getRight() - horizontalPadding - labelWidth;
            float minPos = itemView.getRight() + horizontalPadding + dX;

            // Fills only the strip between the swiped row's edge and its original right edge.
            c.drawRect(itemView.getRight() + dX, itemView.getTop(),
                    itemView.getRight(), itemView.getBottom(),
                    backgroundPaint);

            // A baseline at the row's vertical middle plus half the text height centres the label
            // vertically.
            c.drawText(deleteLabel, Math.max(textPos, minPos),
                    (itemView.getTop() + itemView.getBottom()) / 2 + labelHeight / 2,
                    textPaint);

            // super draws the row itself at its translated position.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public boolean isItemViewSwipeEnabled()
        {
            return true;
        }

        @Override
        public boolean isLongPressDragEnabled()
        {
            return false;
        }
    }

    /**
     * Reads id, title and position from the adapter in the constructor, on the thread that creates
     * it, before the cursor can change under a later reload.
     */
    private class DeleteSourceTask extends AsyncTask<Void, Void, Void>
    {
        final long sourceId;
        final String sourceTitle;
        final int position;
        /**
         * One timestamp marks every crossword this delete reassigns; RestoreSourceTask matches on
         * it to move those rows back.
         */
        final long startedAt = System.currentTimeMillis();

        DeleteSourceTask(int position)
        {
            this.position = position;
            sourceId = adapter.getItemId(position);
            sourceTitle = adapter.getSourceTitle(position);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            SQLiteDatabase db = CrosswordStorage.getDatabase();

            // Delete the source
            db.delete("Sources", "_id=" + sourceId, null);

            // Reload the list
            publishProgress();

            // Move the source's crosswords to provider 15
            ContentValues values = new ContentValues();
            // This runs after the list refresh has been requested, so the row leaves the list
            // without waiting for this update.
            values.put("providerId", 15);
            // Stamped with startedAt, not the current time, so the undo query can find these rows.
            values.put("lastUpdated", startedAt);

            db.update("Crosswords", values,
                    "providerId=" + sourceId, null);

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Set even when cancelled, so onPause still broadcasts the change.
            needsReload = true;

            // Clears pendingTask so onDestroyView does not cancel a finished task.
            clearPendingTask(this);

            if (!isCancelled())
            {
                // Title of source 15 tells the user where the crosswords went.
                final String originalSource = CrosswordLookup.INSTANCE.getSourceTitle(15);

                Snackbar snackbar = Snackbar.make(emptyView,
                        getString(R.string.source_deleted, sourceTitle, originalSource),
                        Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.undo,
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // Undo goes through executeTask, so the restore becomes the task
                                // onDestroyView would cancel.
                                executeTask(new RestoreSourceTask(startedAt, sourceTitle));
                            }
                        });
                snackbar.show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values)
        { // Refresh the screen
            if (!isCancelled())
            {
                LoaderManager loaderManager = LoaderManager.getInstance(SourcesFragment.this);
                if (loaderManager != null)
                {
                    Bundle args = new Bundle();
                    // The position makes onLoadFinished animate this one removal instead of
                    // redrawing the list.
                    args.putInt("deletedPos", position);

                    loaderManager.restartLoader(0, args, loaderCallbacks);
                }
            }
        }
    }

    private class RestoreSourceTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * The startedAt of the delete being undone.
         */
        final long timestamp;
        final String sourceTitle;

        RestoreSourceTask(long timestamp, String sourceTitle)
        {
            this.timestamp = timestamp;
            this.sourceTitle = sourceTitle;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // A new row with a new id is inserted; if that fails, no crosswords are moved.
            long sourceId = insertSource(sourceTitle);
            if (sourceId == -1)
                return null;

            publishProgress();

            // Move back the crosswords that the deletion reassigned
            ContentValues values = new ContentValues();
            // Crosswords follow the new id, since the deleted id is not reused.
            values.put("providerId", sourceId);
            values.put("lastUpdated", System.currentTimeMillis());

            SQLiteDatabase db = CrosswordStorage.getDatabase();

            // Only rows still on provider 15 with the exact delete timestamp match; a row whose
            // lastUpdated changed since the delete stays where it is.
            db.update("Crosswords", values,
                    "providerId=15 AND lastUpdated=" + timestamp,
                    null);

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Same batching as DeleteSourceTask: onPause sends one broadcast.
            needsReload = true;
            clearPendingTask(this);
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
            if (!isCancelled())
            {
                LoaderManager loaderManager = LoaderManager.getInstance(SourcesFragment.this);
                // Null args give a full refresh, since the restored row's position is unknown
                // here.
                if (loaderManager != null)
                    loaderManager.restartLoader(0, null, loaderCallbacks);
            }
        }
    }
}
