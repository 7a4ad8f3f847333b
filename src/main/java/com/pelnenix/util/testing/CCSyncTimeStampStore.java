/*
 * Writes the current UTC time under a per-sync preference key when a sync finishes, and reads the
 * stored string back unchanged. getInstance creates one instance lazily and all callers share it.
 * The instance holds no state of its own, so every call goes straight through to the preferences
 * file.
 */
package com.pelnenix.util.testing;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;

/**
 * Remembers when each kind of sync last finished, so that CalabashHelper can report it to the
 * test harness. Times are kept in the private preferences file "pelnenix_sync_timestamps" as UTC
 * strings in the hub format ("yyyy-MM-dd HH:mm:ss.SSS"), the same form as CalabashHelper's
 * current time. A getter gives null while that sync has not finished yet.
 */
public class CCSyncTimeStampStore {

    private static final String PREFERENCES_NAME = "pelnenix_sync_timestamps";

    private static final String KEY_BIG_SYNC = "sync_aggregate_big_sync";
    private static final String KEY_AGGREGATE_INCREMENTAL_SYNC = "sync_aggregate_incremental";
    private static final String KEY_USER_AGGREGATE_SYNC = "user_aggregate";
    private static final String KEY_ATTENDEE_SYNC = "attendee_sync";

    /**
     * Created on the first getInstance call; the synchronized method keeps two threads from each
     * creating one.
     */
    private static CCSyncTimeStampStore instance;

    public static synchronized CCSyncTimeStampStore getInstance() {
        if (instance == null) {
            instance = new CCSyncTimeStampStore();
        }
        return instance;
    }

    public String getBigSyncTimeStamp() {
        return getTimeStamp(KEY_BIG_SYNC);
    }

    public String getAggregateIncrementalSyncTimeStamp() {
        return getTimeStamp(KEY_AGGREGATE_INCREMENTAL_SYNC);
    }

    public String getUserAggregateSyncTimeStamp() {
        return getTimeStamp(KEY_USER_AGGREGATE_SYNC);
    }

    public String getAttendeeSyncTimeStamp() {
        return getTimeStamp(KEY_ATTENDEE_SYNC);
    }

    /**
     * Records now as the end of the last successful big sync.
     */
    public void saveBigSyncTimeStamp() {
        saveTimeStamp(KEY_BIG_SYNC);
    }

    /**
     * Records now as the end of the last successful user aggregate sync.
     */
    public void saveUserAggregateSyncTimeStamp() {
        saveTimeStamp(KEY_USER_AGGREGATE_SYNC);
    }

    // ====================================
    // Private methods
    // ====================================

    private String getTimeStamp(String key) {
        return getPreferences().getString(key, null);
    }

    private void saveTimeStamp(String key) {
        String now;
        // The hub formatter is shared; its zone and format are set together under its lock.
        synchronized (DateUtility.HUB_DATE_FORMATTER) {
            // The device's own zone is ignored because the time is formatted in UTC; e.g. 13:00 on
            // a device two hours ahead of UTC is stored as 11:00.
            now = DateUtility.localDateStringForDateAndFormat(new Date(), DateUtility.HUB_DATE_FORMATTER, DateFormatterConstants.UTC_TZ);
        }
        // apply writes to disk in the background. A getter called right after still sees the new
        // value from memory, even though the file may not be written yet.
        getPreferences().edit().putString(key, now).apply();
    }

    private SharedPreferences getPreferences() {
        return ApplicationDelegate.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
