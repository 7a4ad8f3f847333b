/*
 * Loads the rows for a schedule date spinner as a Cursor and publishes them through the
 * ObservedViewModel base. Callers set the event and URIs first, then call loadDateRangeData. It
 * queries the content provider on an AsyncTask with the event's start and end dates, and
 * setupCursorWithEventRange reshapes the result. deliverResult closes the held cursor whenever a
 * different one replaces it, and onCleared closes the last one. A scheduleItemsChanged broadcast
 * leads to onContentChanged, which forces a reload only when the logged-in user's ident differs
 * from the one recorded at the last load.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;

import com.pelnenix.arch.lifecycle.ObservedViewModel;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import java.util.Calendar;
import java.util.Locale;

import org.joda.time.Days;
import org.joda.time.LocalDate;

public class ScheduleDateSpinnerViewModel extends ObservedViewModel<Cursor>{
    Event event;
    Uri spinnerUri;
    /**
     * Ident of the user at the last load, compared in onContentChanged to detect a user switch.
     */
    private String userIdent = "";

    public void setEventAndContentAndObservedUri(Event event, Uri contentUri, Uri observedUri){
        this.event = event;
        spinnerUri = contentUri;
        setObservedUri(observedUri);
    }

    /**
     * Reloads when there is no data yet, the content changed, or the caller forces it, and only if
     * an event is set. Otherwise it re-delivers the current data, which may be null.
     * contentChanged is cleared before the query starts, so a change arriving during the load
     * triggers another reload later.
     */
    public void loadDateRangeData(boolean forceNewData){
        if (shouldReload(forceNewData) && event != null) {
            contentChanged = false;
            userIdent = User.getInstance().getIdent();
            new AsyncTask<Void, Void, Cursor>(){

                @Override
                protected Cursor doInBackground(Void... voids){
                    // The end bound gets " 23:59:59.999" appended, so rows anywhere on the event's
                    // last day fall inside the range.
                    Cursor cursor = ApplicationDelegate.getContext().getContentResolver()
                            .query(spinnerUri, null, null, new String[] {event.getDateFormatter().format(event.getStartDate()),
                                    event.getDateFormatter().format(event.getEndDate()) + " 23:59:59.999"}, null, null);
                    return setupCursorWithEventRange(cursor, event);
                }

                @Override
                protected void onPostExecute(Cursor cursor){
                    deliverResult(cursor);
                }
            }.execute();
        } else {
            deliverResult(data);
        }
    }

    /**
     * The old cursor is closed only when it is being replaced and is still open. Re-delivering the
     * same cursor from loadDateRangeData's else branch therefore leaves it usable.
     */
    protected void deliverResult(Cursor result){
        Cursor oldCursor = data;
        if (result != oldCursor && oldCursor != null && !oldCursor.isClosed()) {
            oldCursor.close();
        }
        super.deliverResult(result);
    }

    @Override
    public void onContentChanged(){
        super.onContentChanged();
        if (!User.getInstance().getIdent().equals(userIdent)) {
            loadDateRangeData(true);
        }
    }

    protected IntentFilter getBroadcastIntentFilter(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnenix.schedule.scheduleItemsChanged");
        return intentFilter;
    }

    @Override
    public void onCleared(){
        super.onCleared();
        Cursor cursor = data;
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onBroadcastReceived(Context context, Intent intent){
        super.onBroadcastReceived(context, intent);
        onContentChanged();
    }

    private boolean shouldReload(boolean forceNewData){
        Cursor oldCursor = data;
        return oldCursor == null || contentChanged || forceNewData;
    }

    /**
     * For an event of up to 7 days, the query result is replaced by one row per day, plus "before
     * event"/"after event" rows only if the query returned them first and last. For example, an
     * event from a Monday to a Wednesday gives daysBetween 2, so 3 day rows. Longer events keep
     * the query result, unless it is empty, in which case only the start day is listed.
     */
    public Cursor setupCursorWithEventRange(Cursor cursor, Event event){
        // Find how many days are in the range, using LocalDate so we don't need to worry about time
        Days eventRangeDays = Days.daysBetween(new LocalDate(event.getStartDate()), new LocalDate(event.getEndDate()));
        // Adds 1 so both end days count: a one-day event gives 0 days between and 1 row.
        int numberOfDays = eventRangeDays.getDays() + 1;
        MatrixCursor matrixCursor;
        if (numberOfDays <= 7) {
            String beforeEvent = ApplicationDelegate.getContext().getString(R.string.schedule_schedule_before_event);
            String afterEvent = ApplicationDelegate.getContext().getString(R.string.schedule_schedule_after_event);
            // The marker rows are recognised by comparing display_text with the localized strings,
            // at the first and last positions only.
            boolean beforeEventInCursor = cursor.getCount() > 0 &&
                    cursor.moveToFirst() && beforeEvent.equals(cursor.getString(cursor.getColumnIndex("display_text")));
            boolean afterEventInCursor = cursor.getCount() > 0 &&
                    cursor.moveToLast() && afterEvent.equals(cursor.getString(cursor.getColumnIndex("display_text")));
            matrixCursor = new MatrixCursor(new String[] {
                    BaseColumns._ID, "display_text"});

            int row = 0;
            if (beforeEventInCursor) matrixCursor.addRow(new Object[]{row++, beforeEvent});
            // Year, two-digit 1-based month, two-digit day, and weekday from 0 for Sunday to 6 for
            // Saturday (Calendar.DAY_OF_WEEK runs 1 to 7). For example, a Sunday on the 5th of
            // March gives year, "03 05 0".
            String format = "%d %02d %02d %d";
            Calendar start = event.getStartCalendar();
            for (int i=0; i<numberOfDays; i++) {
                matrixCursor.addRow(new Object[]{
                        row++,
                        String.format(Locale.getDefault(), format,
                                start.get(Calendar.YEAR),
                                start.get(Calendar.MONTH) + 1,
                                start.get(Calendar.DAY_OF_MONTH),
                                start.get(Calendar.DAY_OF_WEEK) - 1)
                });
                start.add(Calendar.DATE, 1);
            }
            if (afterEventInCursor) matrixCursor.addRow(new Object[]{row, afterEvent});
        } else if (cursor != null && cursor.getCount() <= 0) {
            matrixCursor = new MatrixCursor(new String[] {
                    BaseColumns._ID, "display_text"});
            Calendar start = event.getStartCalendar();
            matrixCursor.addRow(new Object[]{
                    1,
                    String.format(Locale.getDefault(), "%d %02d %02d %d",
                            start.get(Calendar.YEAR),
                            start.get(Calendar.MONTH) + 1,
                            start.get(Calendar.DAY_OF_MONTH),
                            start.get(Calendar.DAY_OF_WEEK) - 1)});
        } else {
            // A long event with data keeps its query cursor, which is returned open and unchanged.
            return cursor;
        }
        // The query cursor is closed because only the MatrixCursor reaches deliverResult and
        // onCleared.
        cursor.close();
        return matrixCursor;
    }
}
