/*
 * Binds rows of a notifications Cursor to RecyclerView view holders. Unread rows get a white
 * background, bold text and a visible dot, and a row is clickable only when it carries a non-empty
 * nx_url. onBindViewHolder reads the current row first and then calls adjustRowPadding, which
 * moves the shared cursor to neighbouring rows to choose padding that separates runs of unread and
 * read notifications. The cursor comes from the constructor, is replaced through swapCursor, and a
 * null cursor gives an empty list. One lazily created click listener serves all rows and reads the
 * target URL from the clicked view's tag.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * RecyclerView.Adapter implementation for bridging {@link android.database.Cursor} into RecyclerView.ViewHolder.ViewHolder.
 */
public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder>
{
    private View.OnClickListener onClickListener;
    private Cursor cursor;
    /**
     * Full and half row padding are read once per adapter instance from the application context;
     * adjustRowPadding chooses between them for each row.
     */
    private int padding = ApplicationDelegate.getContext().getResources().getDimensionPixelSize(R.dimen.notifications_list_item_padding);
    private int paddingHalf = ApplicationDelegate.getContext().getResources().getDimensionPixelSize(R.dimen.notifications_list_item_padding_half);

    public NotificationsAdapter(Cursor cursor)
    {
        this.cursor = cursor;
    }

    @Override
    public NotificationsAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent,
            final int viewType)
    {
        //Inflate view
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notifications_list_item, parent, false);
        return new NotificationsAdapter.ViewHolder(v);
    }

    /**
     * Caches the row's child views once at creation, so binding does not repeat findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        View      unreadIcon;
        TextView  notificationContent;
        View      actionIcon;
        TextView  timestamps;
        View      contentContainer;

        public ViewHolder(final View v)
        {
            super(v);
            //gets references to views for later use
            unreadIcon = v.findViewById(R.id.notification_unread_icon);
            notificationContent = (TextView) v.findViewById(R.id.notification_content);
            actionIcon = v.findViewById(R.id.notification_action_icon);
            timestamps = (TextView) v.findViewById(R.id.notification_timestamps);
            contentContainer = v.findViewById(R.id.content);
        }
    }

    @Override
    public synchronized void onBindViewHolder(final ViewHolder holder, final int position)
    {
        // Every column read below depends on this move, because adjustRowPadding shares the cursor
        // and leaves it on a neighbouring row.
        cursor.moveToPosition(position);

        // Any state other than UNREAD is drawn as read.
        boolean isUnread = Notification.NotificationState.fromString(cursor.getString(cursor.getColumnIndex("notification_state"))) == Notification.NotificationState.UNREAD ? true : false;
        String navUrl = cursor.getString(cursor.getColumnIndex("nx_url"));
        boolean hasNavUrl = !TextUtils.isEmpty(navUrl) ? true : false;

        if (isUnread)
        {
            holder.itemView.setBackgroundResource(android.R.color.white);
            holder.unreadIcon.setVisibility(View.VISIBLE);
            holder.notificationContent.setTypeface(Typeface.DEFAULT_BOLD);
        }
        else
        {
            // Clearing the background undoes the white set for unread rows when this holder is
            // recycled; the typeface and icon resets follow the same reasoning.
            holder.itemView.setBackground(null);
            holder.unreadIcon.setVisibility(View.INVISIBLE);
            holder.notificationContent.setTypeface(Typeface.DEFAULT);
        }
        holder.actionIcon.setVisibility(hasNavUrl ? View.VISIBLE : View.INVISIBLE);

        // The URL travels in the tag to the shared listener. Rows without a URL get no listener
        // and are not clickable, so a recycled holder never keeps a previous row's target.
        holder.contentContainer.setEnabled(hasNavUrl);
        holder.contentContainer.setClickable(hasNavUrl);
        holder.contentContainer.setOnClickListener(hasNavUrl ? getOnClickListener() : null);
        holder.contentContainer.setTag(navUrl);
        holder.notificationContent.setText(cursor.getString(cursor.getColumnIndex("message")));
        holder.timestamps.setText(getTimestampText(cursor.getString(cursor.getColumnIndex("published_at"))));
        // Must run last: it repositions the cursor onto neighbouring rows, so reading columns
        // after this call would read the wrong row.
        adjustRowPadding(holder.contentContainer, position, isUnread);
    }

    public View.OnClickListener getOnClickListener()
    {
        // Created once and reused for every row; it holds no row state because the URL comes from
        // the clicked view's tag.
        if (onClickListener == null)
        {
            onClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // view must have a navigation URL tag for the following logic to execute
                    if (view.getTag() instanceof String)
                    {
                        String navUrl = (String)view.getTag();
                        Context context = view.getContext();
                        IntentBuilder builder = new IntentBuilder();
                        
                        // http and https URLs go through buildIntentFromUrl, and any other string
                        // goes to buildBaseActivityIntentFromNxUrl. A NullIntentException in the
                        // first branch or an ActivityNotFoundException in the second leaves the
                        // click with no effect.
                        if (URLUtil.isHttpUrl(navUrl) || URLUtil.isHttpsUrl(navUrl))
                        {
                            try
                            {
                                Intent anIntent = builder.buildIntentFromUrl(context, navUrl);
                                context.startActivity(anIntent);
                            }
                            catch (NullIntentException ex)
                            {
                            }
                        }
                        else
                        {
                            try
                            {
                                Intent baseActivityIntent = builder.buildBaseActivityIntentFromNxUrl(view.getContext(), navUrl);
                                context.startActivity(baseActivityIntent);
                            }
                            catch (ActivityNotFoundException ex)
                            {
                            }
                        }
                    }
                }
            };
        }
        return onClickListener;
    }

    /**
     * Rows get half padding by default. The top becomes full at the first row or where a read row
     * follows an unread one, and the bottom becomes full at the last row or where an unread row is
     * followed by a READ one. For states [UNREAD, UNREAD, READ]: row 0 gets full top and half
     * bottom, row 1 half top and full bottom, row 2 full top and full bottom.
     */
    private void adjustRowPadding(View view, int position, boolean isCurrentPositionUnread)
    {
        int start = 0;
        int top = paddingHalf;
        int end = 0;
        int bottom = paddingHalf;

        // A neighbour that does not exist keeps UNKNOWN, which matches neither comparison below;
        // the list ends are handled by the position checks instead.
        Notification.NotificationState previousState = Notification.NotificationState.UNKNOWN;
        Notification.NotificationState nextState = Notification.NotificationState.UNKNOWN;

        if (position - 1 >= 0)
        {
            cursor.moveToPosition(position - 1);
            previousState = Notification.NotificationState.fromString(cursor.getString(cursor.getColumnIndex("notification_state")));
        }
        if (position + 1 < cursor.getCount())
        {
            cursor.moveToPosition(position + 1);
            nextState = Notification.NotificationState.fromString(cursor.getString(cursor.getColumnIndex("notification_state")));
        }
        if (position == 0 || (!isCurrentPositionUnread && previousState == Notification.NotificationState.UNREAD))
        {
            top = padding;
        }
        if (position == cursor.getCount() - 1 || (isCurrentPositionUnread && nextState == Notification.NotificationState.READ))
        {
            bottom = padding;
        }
        view.setPadding(start, top, end, bottom);
    }

    @Override
    public int getItemCount()
    {
        // Zero rows while no cursor is set, so nothing is shown until swapCursor supplies one.
        return cursor != null ? cursor.getCount() : 0;
    }

    public void swapCursor(final Cursor cursor)
    {
        // notifyDataSetChanged rebinds all visible rows against the new cursor; passing null
        // empties the list.
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    /**
     * Returns a relative time (seconds, minutes or hours ago) for recent notifications,
     * otherwise the publish date.
     * @param publishedAt
     * @return String represent published timestamps, or null if resources are unavailable
     */
    protected String getTimestampText(String publishedAt)
    {
        String timestamps = null;
        Resources resources = ApplicationDelegate.getContext().getResources();
        // Without resources the method returns null, and the row's timestamp text is set to null.
        if (resources == null)
        {
            return timestamps;
        }
        Date createdAt = SyncDateHelper.getDate(publishedAt, DateFormatterConstants.UTC_TZ);
        long elapsedTime = DateUtility.getElapsedTimeInSecondsSinceCreation(createdAt);

        // Under 60 s shows the few-seconds text, under 3600 s whole minutes, and under 86400 s
        // whole hours; anything older shows the date. For 150 s, minutes = 2; for 7500 s, hours =
        // 2, because integer division drops the remainder. A negative elapsed time also lands in
        // this first branch.
        if (elapsedTime < 60)
        {
            timestamps = resources.getString(com.pelnenix.bearing.R.string.notification_timestamps_few_seconds);
        }
        else if (elapsedTime < 60 * 60)
        {
            int minutes = (int)(elapsedTime / 60);
            timestamps = resources.getQuantityString(R.plurals.notification_timestamps_minute, minutes, minutes);
        }
        else if (elapsedTime < 60 * 60 * 24)
        {
            int hours = (int)(elapsedTime / 60 / 60);
            timestamps = resources.getQuantityString(R.plurals.notification_timestamps_hour, hours, hours);
        }
        else
        {
            // Older notifications show weekday, day and short month in the device locale, with no
            // year or time.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM", Locale.getDefault());
            timestamps = dateFormat.format(createdAt);
        }
        return timestamps;
    }

}
