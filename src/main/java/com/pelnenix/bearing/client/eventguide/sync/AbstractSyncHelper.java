package com.pelnenix.bearing.client.eventguide.sync;

import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;

/**
 * A helper class used to help sync operations.
 */
public abstract class AbstractSyncHelper {

    private final static String TAG = AbstractSyncHelper.class.getSimpleName();
    /**
     * Starts at the epoch so a helper that never synced reports the beginning of time rather than
     * null.
     */
    private Date _lastResponseDate = new Date(0);


    /*
     * Response date handling methods
     */

    public Date getLastResponseDate() {
        return _lastResponseDate;
    }

    public void setLastResponseDate(Date lastResponseDate) {
        _lastResponseDate = lastResponseDate;        
    }

    /**
     * Decodes a UTC date string
     * <b>NOTE</b> If the date string retrieved from the database does not decode into a date,
     * the function returns the beginning of time given by a date initialized to 0.
     * @param settingName name of the event setting holding the date
     * @return the stored date, or the epoch if none could be read
     */
    public Date fetchSyncEventSetting(String settingName) {

        Date lastSyncDate = null;
        String dateString = EventSetting.settingValueForName(settingName);

        if (dateString != null) {
            // parse the date string, clipped to at most its first 23 characters
            dateString = dateString.substring(0, Math.min(23, dateString.length()));
            lastSyncDate = DateUtility.stringToDate(dateString);
        }

        // if a date was not found - make one from scratch thus defaulting to the beginning of time
        if (lastSyncDate == null) {
            // Falls back to the epoch both when the setting is absent and when the string does not
            // parse.
            lastSyncDate = new Date(0);
        }
        
        return lastSyncDate;
    }

    /**
     * Stores the given date as a UTC string into the event setting with the given name.
     * @param settingName name of the event setting to write
     * @param syncDateUTC date to store; the epoch is stored when null
     */

    public static void persistSyncEventSetting(String settingName, Date syncDateUTC) {
        // fetch the sync dates setting
        EventSetting syncDateSetting = EventSetting.settingForName(settingName);

        // if the setting was not found, make a new one.  NOTE that the value will get overwritten
        // with the dateString built next
        if (syncDateSetting == null) {
            // A fresh setting is only keyed by name here; its value is filled below before saving.
            syncDateSetting = new EventSetting();
            syncDateSetting.setAttributeName(settingName);
        }

        // create a date string given the date of the sync
        final String dateString = DateUtility.localDateStringForDateAndFormat((syncDateUTC == null) ?
                                                                             new Date(0) : syncDateUTC,
                                                                             DateUtility.HUB_DATE_FORMATTER,
                                                                             DateFormatterConstants.UTC_TZ);

        // replace / overwrite the setting value
        syncDateSetting.setAttributeValue(dateString);

        // try to persist the setting
        try {
            syncDateSetting.save();
        } catch (Exception e) {
            // A failed save is only logged, so callers cannot tell the date was not stored and the
            // old value stays.
            CCLogger.warn(TAG, "persistSyncEventSetting", "failed to save " + settingName + ": " + e.getMessage());
        }
    }
}
