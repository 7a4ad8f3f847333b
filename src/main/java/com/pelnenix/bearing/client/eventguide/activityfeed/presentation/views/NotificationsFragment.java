/*
 * Shows the selected event's notifications newest first, loading them through a CursorLoader and
 * handing each result to NotificationsAdapter. It remembers the published_at of the newest row.
 * When the user leaves the page, it marks notifications read in the background using that value.
 * Leaving is detected two ways: the user-visible hint turning from true to false, or a pause not
 * caused by a configuration change while the page is visible.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.util.db.DataUtility;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.view.EmptyListViewHolder;

public class NotificationsFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    NotificationsAdapter adapter;
    /**
     * Empty until a load returns rows, and while empty, markAsRead does nothing. A later load with
     * no rows keeps the previous value.
     */
    String lastPublishedAt = "";
    /**
     * Holds the last value passed to setUserVisibleHint. It starts false, so a pause before the
     * page is ever shown marks nothing.
     */
    boolean isVisible;

    @Override
    protected int getContentId()
    {
        return R.layout.notification_layout;
    }

    @Override
    protected Uri getListUri()
    {
        // Built on every call from the currently selected event, so the loader and markAsRead both
        // use that event's notifications.
        return EventContentProvider.buildEntityUri(Event.getSelectedEventOid(),
                "notifications").build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Starts without a cursor, so the list stays empty until onLoadFinished swaps one in.
        adapter = new NotificationsAdapter(null);
        getRecyclerView().setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        EmptyListViewHolder emptyListViewHolder = new EmptyListViewHolder(view);
        // set empty viewholder widget
        emptyListViewHolder.setIconDrawableRes(R.drawable.icon_notifications);
        emptyListViewHolder.setTitleText(getResources().getString(com.pelnenix.bearing.R.string.activity_feed_notifications_empty_set_title));
        emptyListViewHolder.setDescriptionText(getResources().getString(com.pelnenix.bearing.R.string.activity_feed_notifications_empty_set_body));
        emptyListViewHolder.actionButton.setVisibility(View.GONE);
        getLoaderManager().initLoader(R.id.cc_notifications_list_loader, null, this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Only a visible-to-hidden transition marks notifications read; repeated false hints do
        // nothing.
        if (!isVisibleToUser && this.isVisible)
        {
            markAsRead();
        }
        this.isVisible = isVisibleToUser;
    }

    public void markAsRead()
    {
        if(!TextUtils.isEmpty(lastPublishedAt))
        {
            // params: newest published_at, notifications list uri
            new AsyncTask<String, Void, Void>()
            {
                @Override
                protected Void doInBackground(String... params)
                {
                    ContentValues cvMark = new ContentValues();
                    cvMark.put("notification_state", Notification.NotificationState.READ.toString());

                    // params[0] is lastPublishedAt and params[1] is the list URI string, matching
                    // the executeOnExecutor arguments. The published_at column and value are
                    // handed to performBulkUpdate to pick the rows set to READ.
                    DataUtility.performBulkUpdate(DatabaseHelper.getDB(), Uri.parse(params[1]), cvMark, "published_at", "published_at", params[0]);

                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lastPublishedAt, getListUri().toString());
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Skipped on rotation and other configuration changes, so recreating the activity does not
        // mark items read.
        if (!getActivity().isChangingConfigurations() && isVisible)
        {
            markAsRead();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args)
    {
        String orderBy = String.format("%s DESC", "published_at");
        CursorLoader ret = new CursorLoader(getContext(), getListUri(), /* all columns */ null,/* no where clause */ null, null, orderBy);
        return ret;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data)
    {
        if (data != null && data.getCount() > 0)
        {
            // The loader sorts by published_at descending, so the first row holds the newest
            // timestamp that markAsRead uses.
            data.moveToFirst();
            lastPublishedAt = data.getString(data.getColumnIndex("published_at"));
        }
        if (adapter != null)
        {
            adapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader)
    {

    }
}
