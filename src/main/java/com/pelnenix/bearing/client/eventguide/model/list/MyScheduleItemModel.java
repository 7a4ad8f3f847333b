package com.pelnenix.bearing.client.eventguide.model.list;

import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.ScheduleItem;

import java.util.List;

/**
 * The items saved on the user's schedule.
 */
public class MyScheduleItemModel {

    /**
     * Reads the database, so it must not run on the main thread.
     *
     * @return the user's schedule items of every day, in start order, with a session's current
     *         name, location and times
     */
    public static List<ScheduleItem> loadSaved() {
        return new MyScheduleHandler().getMySchedule(null);
    }
}
