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
     * Column order matters: getString(1) in getSourceTitle and bindCursor reads "title".
     */
    private static final String[] PROJECTION = new String[] { "_id", "title" };

    private SourcesAdapter adapter;
    /**
     * Latest task started through executeTask; guarded by taskLock and set back to null by the
     * task when it finishes.
     */
    private AsyncTask<Void, Void, Void> pendingTask;
    private View emptyView;

    private final Object taskLock = new Object();
    /**
     * Set when a delete or restore finishes; E0 sends the change broadcast once and clears it.
     */
    private boolean needsReload;

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    private long insertSource(String title)
    {
        ContentValues values = new ContentValues();
        values.put("title", title);

        SQLiteDatabase db = CrosswordStorage.getDatabase();

        return db.insert("Sources", null, values);
    }

    /**
     * Nothing is sent when q() is null.
     */
    private void notifySourcesChanged()
    {
        androidx.fragment.app.d_2 activity = q();
        if (activity == null)
            return;

        Intent intent = new Intent("org.gallalia.crosswords.intent.action.CrosswordChanged");
        intent.putExtra("changeType", 2);

        a.n.a.a_2.b(activity)
                .d(intent);
    }

    /**
     * Replaces pendingTask without cancelling the previous one, so v0 cancels only the latest
     * task. Passing null just clears it. An AsyncTask instance can execute only once, so each call
     * needs a new task.
     */
    private void executeTask(AsyncTask<Void, Void, Void> task)
    {
        synchronized (taskLock)
        {
            pendingTask = task;
            if (pendingTask != null)
                pendingTask.execute();
        }
    }

    /**
     * The keys must match those InputDialogFragment reads: "hint", "text" and "title".
     */
    private void showAddSourceDialog(String suggestTitle)
    {
        Bundle args = new Bundle();
        args.putString("hint", S(R.string.name));
        args.putString("text", suggestTitle);
        args.putString("title", S(R.string.add_source));

        InputDialogFragment dialog = new InputDialogFragment();
        dialog.t1(args);
        dialog.T1(C(), "input");
    }

    @Override
    public boolean C0(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_add_source:
                showAddSourceDialog(null);
                return true;

            default:
                return super.C0(item);
        }
    }

    @Override
    public void E0()
    {
        super.E0();

        if (needsReload)
        {
            notifySourcesChanged();

            needsReload = false;
        }
    }

    @Override
    public void onInputSubmitted(String input, Bundle extra)
    {
        int newId = (int) insertSource(input);
        if (newId != -1)
        {
            a.m.a.a_2 loaderManager = G();
            // Null args make the loader's deletedPos -1, so the whole cursor is replaced and the
            // adapter fully notified.
            if (loaderManager != null)
                loaderManager.e(0, null, loaderCallbacks);

            CrosswordLookup.getSourceTitle(newId);
        }
        else
        {
            // "Try again" reopens the dialog prefilled with the rejected title.
            Snackbar snackbar = Snackbar.Z(emptyView, T(R.string.could_not_add_source, input), 5000);
            snackbar.b0(R.string.try_again, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showAddSourceDialog(input);
                }
            });
            snackbar.O();
        }
    }

    @Override
    public void o0(Bundle savedInstanceState)
    {
        super.o0(savedInstanceState);

        needsReload = false;
        adapter = new SourcesAdapter();

        // Unregistered in t0; every loader call in this class uses id 0.
        adapter.A(dataObserver);
        G().c(0, null, loaderCallbacks);

        u1(true);
    }

    @Override
    public void r0(Menu menu, MenuInflater inflater)
    {
        super.r0(menu, inflater);

        inflater.inflate(R.menu.fragment_settings_manage_sources, menu);
    }

    @Override
    public View s0(LayoutInflater inflater, ViewGroup container,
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

        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(context);
        androidx.recyclerview.widget.i itemTouchHelper = new androidx.recyclerview.widget.i(swipeToDeleteCallback);
        itemTouchHelper.m(recyclerView);

        return view;
    }

    @Override
    public void t0()
    {
        adapter.C(dataObserver);

        super.t0();
    }

    @Override
    public void v0()
    {
        synchronized (taskLock)
        {
            // false lets a running doInBackground finish; the tasks check isCancelled before
            // touching the UI.
            if (pendingTask != null)
                pendingTask.cancel(false);
        }

        super.v0();
    }

    private RecyclerView.i dataObserver = new RecyclerView.i()
    {
        @Override
        public void a()
        {
            super.a();

            // emptyView is null until s0 has run.
            if (emptyView != null)
                emptyView.setVisibility(adapter.e() <= 0 ? View.VISIBLE : View.GONE);

            Activity activity = q();
            if (activity != null)
                activity.invalidateOptionsMenu();
        }
    };

    private a.m.a.a_2.a_3<Cursor> loaderCallbacks = new a.m.a.a_2.a_3<Cursor>()
    {
        // Captured when the loader is created; stays at that value for every later delivery until
        // b runs again.
        int deletedPos;

        @Override
        public a.m.b.b_2<Cursor> b(int id, Bundle args)
        {
            deletedPos = -1;
            if (args != null)
                deletedPos = args.getInt("deletedPos", -1);

            return new SourcesLoader(q());
        }

        @Override
        public void c(a.m.b.b_2<Cursor> loader)
        {
            adapter.changeCursor(null);
        }

        @Override
        public void a(a.m.b.b_2<Cursor> loader, Cursor data)
        {
            if (deletedPos == -1)
            {
                adapter.changeCursor(data);
            }
            else
            { // Swap the cursor without notifying, then update the deleted row only
                adapter.swapCursor(data, false);
                adapter.q(deletedPos);
            }

            // Called directly because swapCursor(data, false) does not notify the observer, yet
            // the empty view and menu must still update.
            dataObserver.a();
        }
    };

    private static class SourcesLoader extends CursorLoaderBase
    {
        private SourcesLoader(Context context)
        {
            super(context);
        }

        @Override
        public Cursor loadCursor()
        {
            SQLiteDatabase db = CrosswordStorage.getDatabase();

            // Only sources with an id of 100000 or more are listed
            Cursor cursor = db.query("Sources", PROJECTION,
                    "_id>=100000", null,
                    null, null, "title COLLATE NOCASE ASC");

            // getCount makes the query run here on the loader's thread instead of on the first
            // read.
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
            B(true);
        }

        /**
         * Moves the shared cursor to position; returns null when no cursor is loaded.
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
        public void s(SourceViewHolder holder, int position)
        {
            super.s(holder, position);

            // Reads whatever row the cursor currently points at.
            holder.bindCursor(getCursor());
        }

        @Override
        public SourceViewHolder u(ViewGroup parent,
                                  int viewType)
        {
            LayoutInflater inflater = LayoutInflater
                    .from(parent.getContext());

            return new SourceViewHolder(inflater.inflate(R.layout.template_preference_text,
                    parent, false));
        }
    }

    private static class SourceViewHolder extends RecyclerView.d0
    {
        TextView titleView;

        SourceViewHolder(View itemView)
        {
            super(itemView);

            titleView = itemView.findViewById(android.R.id.title);
            View summaryView = itemView.findViewById(android.R.id.summary);

            summaryView.setVisibility(View.GONE);
        }

        void bindCursor(Cursor cursor)
        {
            titleView.setText(cursor.getString(1));
        }
    }

    private class SwipeToDeleteCallback extends androidx.recyclerview.widget.i.f
    {
        final Paint textPaint;
        final Paint backgroundPaint;
        final String deleteLabel;
        final float labelWidth;
        final float labelHeight;
        final float horizontalPadding;

        SwipeToDeleteCallback(Context c)
        {
            Resources resources = M();

            int textColor = androidx.core.content.a_2.c(c, R.color.delete_item_text);
            int backColor = androidx.core.content.a_2.c(c, R.color.delete_item_background);

            backgroundPaint = new Paint();
            backgroundPaint.setColor(backColor);
            backgroundPaint.setStyle(Paint.Style.FILL);

            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(textColor);
            textPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.delete_item_text_size));

            // Label size is measured once here so drawing does not measure text on every frame.
            deleteLabel = resources.getString(R.string.delete).toUpperCase();
            labelWidth = textPaint.measureText(deleteLabel);

            horizontalPadding = resources.getDimensionPixelSize(R.dimen.delete_item_text_hpadding);

            Rect textBounds = new Rect();
            textPaint.getTextBounds(deleteLabel, 0, deleteLabel.length(), textBounds);
            labelHeight = textBounds.height();
        }

        @Override
        public void B(RecyclerView.d0 viewHolder, int direction)
        {
            // Only swipes in direction 4 delete, matching the movement flags returned by k.
            if (direction == 4)
            {
                int pos = viewHolder.j();

                // An out-of-range position, or an id below the 100000 that the loader filters on,
                // does nothing.
                if (pos >= 0 && pos < adapter.e() &&
                        adapter.f(pos) >= 100000L)
                    executeTask(new DeleteSourceTask(pos));
            }
        }

        @Override
        public boolean y(RecyclerView recyclerView,
                         RecyclerView.d0 viewHolder,
                         RecyclerView.d0 target)
        {
            return false;
        }

        @Override
        public int k(RecyclerView recyclerView,
                     RecyclerView.d0 viewHolder)
        {
            // No drag, swipe in direction 4 only
            return androidx.recyclerview.widget.i.f.t(0, 4);
        }

        @Override
        public void u(Canvas c, RecyclerView recyclerView,
                      RecyclerView.d0 viewHolder,
                      float dX, float dY,
                      int actionState, boolean isCurrentlyActive)
        {
            View itemView = viewHolder.a_5;

            float width = itemView.getRight() - itemView.getLeft();
            // Alpha peaks at half width. With width 1000: dX -250 gives 0.25, then 1 - 2*0.25 =
            // 0.5, alpha 127; dX -500 gives 255; dX 0 or -1000 gives 0.
            float offset = Math.abs(dX / width);

            offset = Math.abs(offset - 0.5f);
            offset = 1 - offset * 2;

            backgroundPaint.setAlpha((int) (255 * offset));

            // Label stays one padding inside the left edge of the revealed strip until the strip
            // is wide enough, then stays fixed. Right 1000, padding 16, label 80: fixed at 904; dX
            // -50 puts it at 966.
            float textPos = itemView.getRight() - horizontalPadding - labelWidth;
            float minPos = itemView.getRight() + horizontalPadding + dX;

            c.drawRect(itemView.getRight() + dX, itemView.getTop(),
                    itemView.getRight(), itemView.getBottom(),
                    backgroundPaint);

            c.drawText(deleteLabel, Math.max(textPos, minPos),
                    (itemView.getTop() + itemView.getBottom()) / 2 + labelHeight / 2,
                    textPaint);

            super.u(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public boolean q()
        {
            return true;
        }

        @Override
        public boolean r()
        {
            return false;
        }
    }

    private class DeleteSourceTask extends AsyncTask<Void, Void, Void>
    {
        final long sourceId;
        final String sourceTitle;
        final int position;
        /**
         * Written into lastUpdated of the moved crosswords so undo can find exactly those rows.
         */
        final long startedAt = System.currentTimeMillis();

        DeleteSourceTask(int position)
        {
            this.position = position;
            // Id and title are captured now, while position still matches the cursor.
            sourceId = adapter.f(position);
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
            values.put("providerId", 15);
            values.put("lastUpdated", startedAt);

            db.update("Crosswords", values,
                    "providerId=" + sourceId, null);

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Set even when cancelled, so E0 still broadcasts the change.
            needsReload = true;

            // Clears pendingTask so v0 does not cancel a finished task.
            executeTask(null);

            if (!isCancelled())
            {
                final String originalSource = CrosswordLookup.getSourceTitle(15);

                Snackbar snackbar = Snackbar.Z(emptyView,
                        T(R.string.source_deleted, sourceTitle, originalSource),
                        Snackbar.LENGTH_LONG);
                snackbar.b0(R.string.undo,
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // The restored source gets a new _id, not sourceId.
                                executeTask(new RestoreSourceTask(startedAt, sourceTitle));
                            }
                        });
                snackbar.O();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values)
        { // Refresh the screen
            if (!isCancelled())
            {
                a.m.a.a_2 loaderManager = G();
                if (loaderManager != null)
                {
                    Bundle args = new Bundle();
                    // Lets the loader callbacks update just this row instead of the whole list.
                    args.putInt("deletedPos", position);

                    loaderManager.e(0, args, loaderCallbacks);
                }
            }
        }
    }

    private class RestoreSourceTask extends AsyncTask<Void, Void, Void>
    {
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
            long sourceId = insertSource(sourceTitle);
            // On a failed insert no crosswords move and the list is not reloaded.
            if (sourceId == -1)
                return null;

            publishProgress();

            // Move back the crosswords that the deletion reassigned
            ContentValues values = new ContentValues();
            values.put("providerId", sourceId);
            // A fresh timestamp means a second undo with the same timestamp matches no rows.
            values.put("lastUpdated", System.currentTimeMillis());

            SQLiteDatabase db = CrosswordStorage.getDatabase();

            db.update("Crosswords", values,
                    "providerId=15 AND lastUpdated=" + timestamp,
                    null);

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            needsReload = true;
            executeTask(null);
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
            if (!isCancelled())
            {
                a.m.a.a_2 loaderManager = G();
                if (loaderManager != null)
                    loaderManager.e(0, null, loaderCallbacks);
            }
        }
    }
}
