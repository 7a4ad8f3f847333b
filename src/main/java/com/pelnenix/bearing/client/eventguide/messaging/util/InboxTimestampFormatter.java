package com.pelnenix.bearing.client.eventguide.messaging.util;

import android.content.Context;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.date.DateUtility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Utility responsible for formatting message timestamps that are displayed
 * in the user's inbox.
 */
public class InboxTimestampFormatter {

    /**
     * SimpleDateFormat is not thread-safe, so each formatter instance should be used from one
     * thread at a time.
     */
    private final DateFormat timeOfDayFormatter = new SimpleDateFormat("h:mm a");
    private final DateFormat dayOfWeekFormatter = new SimpleDateFormat("EEEE");
    private final DateFormat dateFormatter;
    private Calendar lastWeek;

    public InboxTimestampFormatter(Context context) {
        // Uses the device's locale-aware short date format for anything older than the last week.
        dateFormatter = android.text.format.DateFormat.getDateFormat(context);
        // The one-week cutoff is fixed when the formatter is built, so a long-lived instance
        // drifts; callers here build a fresh one per bind.
        lastWeek = Calendar.getInstance();
        lastWeek.add(Calendar.DAY_OF_MONTH, -7);
    }

    /**
     * Returns a nicely formatted timestamp string based on the given epoch time.
     *
     * @param timeInMillis Timestamp in milliseconds
     * @return the time of day for today, "yesterday", the weekday within the last week, or the date otherwise
     */
    public String timestampForTime(long timeInMillis) {
        Calendar sentCal = Calendar.getInstance();
        sentCal.setTimeInMillis(timeInMillis);
        // Checks run newest-first so today and yesterday win over the weekday branch, which would
        // also match them.
        if (DateUtility.isToday(sentCal)) {
            return timeOfDayFormatter.format(sentCal.getTime());
        } else if (DateUtility.isYesterday(sentCal)) {
            return ApplicationDelegate.getContext().getString(R.string.messaging_timestamps_yesterday);
        } else if (lastWeek.before(sentCal)) {
            return dayOfWeekFormatter.format(sentCal.getTime());
        } else {
            return dateFormatter.format(sentCal.getTime());
        }
    }
}
