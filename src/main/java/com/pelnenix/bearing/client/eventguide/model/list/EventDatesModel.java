/*
 * Produces one Date for each calendar day of the selected event, from its start through its end,
 * stepped in the event's time zone, and serves those dates as list items.
 */
package com.pelnenix.bearing.client.eventguide.model.list;

import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class EventDatesModel extends Model<List<Date>> {
    private static final String TAG = EventDatesModel.class.toString();
    private Event _selectedEvent;
    /**
     * Null until the first load; after that it is always a list, which is empty when the event or
     * the time zone is missing.
     */
    private List<Date> _dates = null;

    public EventDatesModel(Event event) {
        _selectedEvent = event;
    }

    public List<Date> getData() {
        return _dates;
    }

    @Override
    public int getCount() {
        return getData() != null ? getData().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getCount() > position ? getData().get(position) : null;
    }

    @Override
    public void loadWithMore(boolean more) {
        // Only a fresh load rebuilds the list; a request for more does nothing, since all the days
        // are produced at once.
        if (!more) {
            didStartLoad();
            _dates = new ArrayList<Date>();

            final TimeZone eventTZ = Event.getSelectedEventTimeZone();

            if (eventTZ != null && _selectedEvent != null) {

                Calendar startDate = Calendar.getInstance(eventTZ);
                startDate.setTime(_selectedEvent.getStartDate());

                final Calendar endDate = Calendar.getInstance(eventTZ);
                endDate.setTime(_selectedEvent.getEndDate());

                // compareTo < 1 keeps looping while the cursor is at or before the end, and each
                // entry keeps the start time of day. A start of Monday 09:00 and an end of
                // Wednesday 17:00 give Monday, Tuesday and Wednesday at 09:00; an end of Wednesday
                // 08:00 gives only Monday and Tuesday.
                while (startDate.compareTo(endDate) < 1) {
                    _dates.add(startDate.getTime());
                    startDate.add(Calendar.DAY_OF_MONTH, 1);
                }
            } else {
                CCLogger.warn(TAG, "loadWithMore", "Unable to load event dates model - selected event or time zone is undefined. " +
                        "selectedEvent = " + _selectedEvent + ", eventTZ = " + eventTZ);
            }

            // Called on both branches, so listeners learn that the load ended even when the list
            // stayed empty.
            didFinishLoad();
        }
    }

    @Override
    public boolean isEmpty() {
        return getCount() > 0;
    }
}
