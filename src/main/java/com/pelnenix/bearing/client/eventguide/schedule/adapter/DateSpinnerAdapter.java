/*
 * Turns the rows of a date cursor into spinner items and back into query values. Each row's
 * display_text is either a day text or a label, and parseDay tells them apart by pattern. bindView
 * shows a day with its weekday and month names, while getFormattedItem turns it into yyyy-MM-dd
 * for the schedule query. getClosestPositionToDate walks the cursor through getFormattedItem to
 * choose the row to preselect. Day parsing and formatting both use UTC, so a parsed day formats
 * back to the same calendar day.
 */
package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.model.Event;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The days of the schedule date spinner, from a cursor with a "display_text" column: either a day
 * as "year month day weekday" (e.g. "2024 03 05 2") or the "before event" / "after event" label.
 * A day shows as "Tuesday, March 5"; the labels show as they are.
 */
public class DateSpinnerAdapter extends CursorAdapter {

    /**
     * Only the first ten characters of a day text are parsed with this, so a trailing weekday
     * digit is ignored.
     */
    private static final String DAY_PATTERN = "yyyy MM dd";

    public DateSpinnerAdapter(Context context, Cursor cursor) {
        // Flag 0 turns off both auto-requery and content observers, so the cursor must be swapped
        // in when the dates change.
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.spinner_item, parent, false);
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        return newView(context, cursor, parent);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String text = getDisplayText(cursor);
        Date day = parseDay(text);
        if (day != null) {
            // Formatted in UTC to match parseDay: "2024 03 05 2" parses to midnight UTC on March 5
            // and shows as "Tuesday, March 5" in an English locale. A label keeps its text as it
            // is.
            SimpleDateFormat display = new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault());
            display.setTimeZone(TimeZone.getTimeZone("UTC"));
            text = display.format(day);
        }
        ((TextView) view).setText(text);
    }

    /**
     * @return the date value of the row for the schedule query: "yyyy-MM-dd" for a day, the label
     *         otherwise, or "" for a position without a row
     */
    public String getFormattedItem(int position) {
        Cursor cursor = getCursor();
        // A successful moveToPosition also leaves the cursor on this row, which
        // getClosestPositionToDate relies on.
        if (cursor == null || !cursor.moveToPosition(position)) {
            return "";
        }
        String text = getDisplayText(cursor);
        Date day = parseDay(text);
        if (day == null) {
            // A label row returns its raw text, and a row without a display_text column gives ""
            // rather than null.
            return text == null ? "" : text;
        }
        SimpleDateFormat query = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        query.setTimeZone(TimeZone.getTimeZone("UTC"));
        return query.format(day);
    }

    /**
     * @return the row of the given date's day; for a date before the first day the first row, after
     *         the last day the last row; -1 without rows
     */
    public int getClosestPositionToDate(Event event, Calendar calendar) {
        Cursor cursor = getCursor();
        if (cursor == null || cursor.getCount() == 0) {
            return -1;
        }
        SimpleDateFormat query = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The wanted day is the calendar's date in its own time zone, while row days come from
        // their text, so dates are compared rather than instants.
        query.setTimeZone(calendar.getTimeZone());
        String wanted = query.format(calendar.getTime());

        int firstDay = -1;
        int lastDay = -1;
        for (int i = 0; i < cursor.getCount(); i++) {
            String value = getFormattedItem(i);
            // getFormattedItem has just moved the cursor to row i, so this reads the same row;
            // swapping the two calls would test the row read before.
            if (parseDay(getDisplayText(cursor)) == null) {
                continue;
            }
            if (value.equals(wanted)) {
                return i;
            }
            if (firstDay == -1) {
                firstDay = i;
            }
            lastDay = i;
        }
        if (firstDay == -1) {
            // When there are only label rows, the first row is chosen.
            return 0;
        }
        // yyyy-MM-dd strings sort the same way as the dates. With days from 2024-03-05 to
        // 2024-03-07, a wanted 2024-03-01 gives the first day row and 2024-03-09 gives the last. A
        // wanted day with no row of its own that falls between rows also gives the last.
        return wanted.compareTo(getFormattedItem(firstDay)) < 0 ? firstDay : lastDay;
    }

    private static String getDisplayText(Cursor cursor) {
        int index = cursor.getColumnIndex("display_text");
        return index >= 0 ? cursor.getString(index) : null;
    }

    /**
     * @return the day (midnight UTC) of a "year month day weekday" text, or null for a label
     */
    private static Date parseDay(String text) {
        // A day text is four, two and two digits with an optional single weekday digit, such as
        // "2024 03 05" or "2024 03 05 2"; anything else is a label.
        if (text == null || !text.matches("\\d{4} \\d{2} \\d{2}( \\d)?")) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(DAY_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text.substring(0, 10));
        } catch (ParseException e) {
            return null;
        }
    }
}
