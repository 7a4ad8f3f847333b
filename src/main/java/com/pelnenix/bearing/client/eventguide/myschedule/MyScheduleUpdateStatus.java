package com.pelnenix.bearing.client.eventguide.myschedule;

/**
 * Remembers, for the whole app, that a schedule item was just changed on the edit screen, until
 * the schedule that opened it has taken note.
 */
public class MyScheduleUpdateStatus {

    private static final MyScheduleUpdateStatus INSTANCE = new MyScheduleUpdateStatus();

    private boolean updated;

    private MyScheduleUpdateStatus() {
    }

    public static MyScheduleUpdateStatus getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isUpdated() {
        return updated;
    }

    public synchronized void setUpdated(boolean updated) {
        this.updated = updated;
    }
}
