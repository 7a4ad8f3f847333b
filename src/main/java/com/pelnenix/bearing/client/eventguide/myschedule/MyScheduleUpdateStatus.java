package com.pelnenix.bearing.client.eventguide.myschedule;

/**
 * Remembers that the user's schedule changed (an item added or edited) until the My Schedule list
 * has reloaded and clears it.
 */
public class MyScheduleUpdateStatus {
    private static MyScheduleUpdateStatus instance;

    private volatile boolean updated;

    public static synchronized MyScheduleUpdateStatus getInstance() {
        if (instance == null) {
            instance = new MyScheduleUpdateStatus();
        }
        return instance;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }
}
