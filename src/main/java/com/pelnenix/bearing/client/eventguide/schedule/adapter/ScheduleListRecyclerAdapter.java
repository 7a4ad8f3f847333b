/*
 * Binds schedule list rows to view holders and decides where the day headers go. Stored start and
 * end times are strings parsed with databaseFormat in the event's time zone. That one zone drives
 * the day boundaries for headers, the header text and the time lookups. setItems replaces the rows
 * and redraws everything. onBindViewHolder compares each row's start with the row above it, so a
 * header shows only on a day's first row. The two lookup methods map a time, or an oid and start
 * time, back to a row.
 */
package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.schedule.view.ScheduleListItemViewHolder;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleListItemViewModel;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.date.DateUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The rows of a schedule list. Rows are in start order; the first row of each day carries a day
 * header. Times show in the event's time zone.
 */
public class ScheduleListRecyclerAdapter extends RecyclerView.Adapter<ScheduleListItemViewHolder> {

    /**
     * Told when the user taps the add/remove toggle of a row.
     */
    public interface OnToggleListener {
        /**
         * @param position           the adapter position of the row
         * @param sessionOid         the session of the row
         * @param intendToAdd        true to add the session, false to remove it
         * @param hasLimitedCapacity true when the session has limited seats
         */
        void onChange(int position, String sessionOid, boolean intendToAdd, boolean hasLimitedCapacity);
    }

    /**
     * Set to the event's zone in the constructor, so a stored time string is read as local time at
     * the event.
     */
    private final SimpleDateFormat databaseFormat;
    private final SimpleDateFormat timeFormat;
    private final SimpleDateFormat headerFormat;
    private final TimeZone timeZone;
    private List<ScheduleListItemViewModel> items = new ArrayList<ScheduleListItemViewModel>();
    private OnToggleListener onToggleListener;
    private int headerDisplayMode;
    private boolean scheduleAddEnabled;
    private boolean sessionCapacityIntegrationEnabled;

    /**
     * @param timeZone   the event's time zone, which the stored times are in
     * @param timeFormat the format of the start and end times
     */
    public ScheduleListRecyclerAdapter(TimeZone timeZone, SimpleDateFormat timeFormat) {
        this.timeZone = timeZone;
        this.timeFormat = timeFormat;
        databaseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        databaseFormat.setTimeZone(timeZone);
        // The weekday and month are named in the device language, while the day boundaries stay in
        // the event's zone.
        headerFormat = new SimpleDateFormat("EEEE MMMM d", Locale.getDefault());
        headerFormat.setTimeZone(timeZone);
    }

    public void setOnToggleListener(OnToggleListener onToggleListener) {
        this.onToggleListener = onToggleListener;
    }

    /**
     * @param headerDisplayMode the header mode handed to each row that starts a day
     */
    public void setHeaderDisplayMode(int headerDisplayMode) {
        this.headerDisplayMode = headerDisplayMode;
    }

    public void setScheduleAddEnabled(Boolean scheduleAddEnabled) {
        // A null flag counts as off.
        this.scheduleAddEnabled = scheduleAddEnabled != null && scheduleAddEnabled;
    }

    public void setSessionCapacityIntegrationEnabled(boolean enabled) {
        this.sessionCapacityIntegrationEnabled = enabled;
    }

    public void setItems(List<ScheduleListItemViewModel> items) {
        // A null list is replaced by an empty one, so getItemCount and the lookups never meet
        // null.
        this.items = items != null ? items : new ArrayList<ScheduleListItemViewModel>();
        notifyDataSetChanged();
    }

    @Override
    public ScheduleListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_schedule, parent, false);
        // The toggle listener is handed over only when a holder is created. setOnToggleListener
        // must therefore come before the list is first laid out; holders made earlier keep the
        // listener they were given.
        return new ScheduleListItemViewHolder(view, "MMM d", onToggleListener);
    }

    @Override
    public void onBindViewHolder(ScheduleListItemViewHolder holder, int position) {
        ScheduleListItemViewModel item = items.get(position);
        holder.bindItem(scheduleAddEnabled, item, position, databaseFormat, timeFormat,
                sessionCapacityIntegrationEnabled, User.getInstance());

        Calendar start = DateUtility.parseDate(item.startDateTime, databaseFormat);
        Calendar previousStart = position > 0
                ? DateUtility.parseDate(items.get(position - 1).startDateTime, databaseFormat) : null;
        // A header shows when this row starts on a different day from the previous row, which
        // groups days correctly only when rows are in start order. Row 0 gets a header whenever
        // its start parses, and a row whose start does not parse never gets one.
        if (start != null && (previousStart == null || !DateUtility.isSameDay(start, previousStart))) {
            holder.setupHeader(headerDisplayMode, headerFormat.format(start.getTime()));
        } else {
            holder.setupHeader(2, null);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * @return the first row that has not ended by the given time, the last row when all have
     *         ended, or -1 without rows
     */
    public int getClosestPositionToDate(Calendar calendar) {
        for (int i = 0; i < items.size(); i++) {
            Calendar end = DateUtility.parseDate(items.get(i).endDateTime, databaseFormat);
            // A row counts when it ends at or after the given time, so a session ending at 10:00
            // still counts at exactly 10:00. Rows whose end does not parse are skipped.
            if (end != null && !end.before(calendar)) {
                return i;
            }
        }
        // This also covers the empty list, where size 0 gives -1.
        return items.size() - 1;
    }

    /**
     * @return the row of the schedule item (or session) with the given oid starting at the given
     *         time, or -1
     */
    public int getPositionByOidAndStartDate(String oid, Calendar calendar) {
        for (int i = 0; i < items.size(); i++) {
            ScheduleListItemViewModel item = items.get(i);
            // The oid may match either the row's schedule item oid or its own oid, and a null oid
            // matches nothing.
            if (oid != null && (oid.equals(item.scheduleItemOid) || oid.equals(item.oid))) {
                Calendar start = DateUtility.parseDate(item.startDateTime, databaseFormat);
                // Integer division by 60000 compares whole minutes, so starts of 10:00:05 and
                // 10:00:40 match, while starts in different minutes do not.
                if (start != null && start.getTimeInMillis() / 60000 == calendar.getTimeInMillis() / 60000) {
                    return i;
                }
            }
        }
        return -1;
    }
}
