package com.pelnenix.bearing.client.eventguide.myschedule.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.StyledLinearLayout;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Special Header layout for hourly blocks of the schedule item cards.
 *
 */
public class ScheduleItemHeaderLayout extends StyledLinearLayout {
    private final boolean DEBUG = false;

    private Calendar markerTime;
    String date;
    String hour;
    TimeZone tz;
    View indicator;

    public ScheduleItemHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public void setTz(TimeZone tz) {
        this.tz = tz;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void initWithTime(String hour, String date, TimeZone tz) {
        setTz(tz);
        setDate(date);
        setHour(hour);
        this.markerTime = Calendar.getInstance();
        // The marker is parsed from the date and hour strings in the given zone, e.g. "2016-05-03"
        // and "9 AM" give 09:00 that day; both strings must match the "yyyy-MM-dd h a" pattern.
        this.markerTime.setTime(DateUtility.stringToDate("yyyy-MM-dd h a", String.format("%s %s", date, hour), tz));
        // The indicator is refreshed right away with the current time, so indicator must already
        // be bound by onFinishInflate before this is called.
        update(Calendar.getInstance());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        indicator = findViewById(R.id.cc_my_schedule_card_current_time_indicator);
    }

    /**
     * update the visuals based on the time.
     *
     * @param now current time
     */
    public void update(Calendar now) {
        setupCurrentTimeIndicator(now);
    }


    /**
     * Sets up the red current time indicator line on the my schedule event card.
     */
    void setupCurrentTimeIndicator(Calendar now) {
        // When the header's date is not today the indicator is hidden.
        if (DateUtility.isToday(date, tz)) {
            boolean isCurrentHour = DateUtility.isCurrentHour(markerTime);
            if (isCurrentHour) {
                // The line shows only while now falls in the INTERVAL_00 block of the current
                // hour; in any other interval of that hour it is hidden.
                boolean shouldShowLine = DateUtility.getTimeInterval(now) == ScheduleItem.TimeInterval.INTERVAL_00;
                indicator.setVisibility(shouldShowLine ? View.VISIBLE : View.GONE);
            } else {
                indicator.setVisibility(View.GONE);
            }
        } else {
            indicator.setVisibility(View.INVISIBLE);
        }
    }
}
