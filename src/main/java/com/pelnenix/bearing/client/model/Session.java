/*
 * Models a session row of the event program: accessors for the columns of the activities table,
 * reads that fall back to other tables, capacity-status rules and reminder text. Dates go through
 * getAsEventDate and putEventTimeZone, and getReminderText formats the start in the selected event
 * time zone, or in UTC when none is selected. The static getCapacityStatus applies a fixed order
 * of checks. The instance overload fills in this row's capacity_type, session_state and
 * session_external_source, and isSchedulingEnabled turns the resulting status into whether the
 * user may add or remove the session. toggleScheduleSingleAsync does the adding and removing off
 * the main thread through MyScheduleHandler.
 */
package com.pelnenix.bearing.client.model;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TimeZone;

/**
 * A session of the event's program (table "activities", model name "Activity" on the server). A
 * session may belong to a parent session (subsession) and may have limited capacity, in which
 * case a seat is reserved through the hub.
 * <p/>
 * start_datetime and end_datetime are stored in the event's time zone.
 */
@DatabaseTable(tableName = "activities")
public class Session extends SyncObject implements Parcelable, IRemindable {

    /**
     * Used as the table name in the check-in criteria, in schedule removal and as the reminder's
     * table, so it has to match the table annotation.
     */
    public static final String TABLE_NAME = "activities";

    /** Nothing to show about capacity: the session is not limited. */
    public static final int CAPACITY_STATUS_NONE = 0;
    /** Limited and full, and the user holds no seat: it cannot be added. */
    public static final int CAPACITY_STATUS_FULL = 1;
    /** Limited, and the user holds a seat. */
    public static final int CAPACITY_STATUS_SPOT_RESERVED = 2;
    /** Limited with seats left; adding reserves one. */
    public static final int CAPACITY_STATUS_ADD_TO_RESERVE = 3;
    /** A reservation or cancellation is waiting for the server. */
    public static final int CAPACITY_STATUS_PENDING = 4;
    /** Seats are handed out by an outside system that is not connected: it cannot be added here. */
    public static final int CAPACITY_STATUS_NOT_RESERVABLE = 5;

    /**
     * Told on the main thread when a schedule toggle finished.
     */
    public interface ScheduleToggleCallback {
        /**
         * @param scheduled the schedule state that was asked for
         * @param result    0 on success, otherwise the reason code of MyScheduleHandler
         */
        void onScheduleToggled(boolean scheduled, int result);
    }

    public Session() {
        super();
    }

    public Session(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Starts from the superclass columns; only start_datetime and end_datetime are typed Date,
        // and every other added column is a string.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("session_description", String.class);
        toReturn.put("start_datetime", Date.class);
        toReturn.put("end_datetime", Date.class);
        toReturn.put("location_oid", String.class);
        toReturn.put("location_name", String.class);
        toReturn.put("track_oid", String.class);
        toReturn.put("parent_activity_oid", String.class);
        toReturn.put("icon_name", String.class);
        toReturn.put("session_code", String.class);
        toReturn.put("session_state", String.class);
        toReturn.put("capacity_type", String.class);
        toReturn.put("session_external_source", String.class);
        toReturn.put("external_ref", String.class);
        toReturn.put("asset_path", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    //***************************************************
    //* Columns
    //***************************************************

    public String getName() {
        return getAsString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getSessionDescription() {
        return getAsString("session_description");
    }

    public void setSessionDescription(String description) {
        put("session_description", description);
    }

    /**
     * @return the start, read in the event's time zone
     */
    @Override
    public Date getStartDatetime() {
        return getAsEventDate("start_datetime");
    }

    public void setStartDatetime(Date startDatetime) {
        // Writes through putEventTimeZone instead of plain put, so the value is stored in the
        // event's time zone as the class comment describes.
        putEventTimeZone("start_datetime", startDatetime);
    }

    public Date getEndDatetime() {
        // Read through the same event-time-zone path as the start.
        return getAsEventDate("end_datetime");
    }

    public void setEndDatetime(Date endDatetime) {
        putEventTimeZone("end_datetime", endDatetime);
    }

    public String getLocationOid() {
        return getAsString("location_oid");
    }

    public void setLocationOid(String locationOid) {
        put("location_oid", locationOid);
    }

    /**
     * @return the location_name column, or else the name of the session's location
     */
    public String getLocationName() {
        String locationName = getAsString("location_name");
        // The Location lookup runs only when the column is empty and a location oid is set, and it
        // queries the database on every such call, including calls from the main thread.
        if (TextUtils.isEmpty(locationName) && !TextUtils.isEmpty(getLocationOid())) {
            Location location = findFirstByOid(Location.class, getLocationOid());
            if (location != null) {
                // If no Location row is found, the empty or null column value is returned as it
                // is.
                locationName = location.getName();
            }
        }
        return locationName;
    }

    public void setLocationName(String locationName) {
        put("location_name", locationName);
    }

    public String getTrackOid() {
        return getAsString("track_oid");
    }

    public void setTrackOid(String trackOid) {
        put("track_oid", trackOid);
    }

    public String getParentSessionOid() {
        // The getter and setter names differ (parent session against parent activity), but both
        // use parent_activity_oid, the same column hasSubsessions counts on.
        return getAsString("parent_activity_oid");
    }

    public void setParentActivityOid(String parentActivityOid) {
        put("parent_activity_oid", parentActivityOid);
    }

    public String getIconName() {
        return getAsString("icon_name");
    }

    public void setIconName(String iconName) {
        put("icon_name", iconName);
    }

    public String getSessionCode() {
        return getAsString("session_code");
    }

    public void setSessionCode(String sessionCode) {
        put("session_code", sessionCode);
    }

    /**
     * @return the seat state of a limited session ("full" when no seat is left), or null
     */
    public String getSessionState() {
        return getAsString("session_state");
    }

    public void setSessionState(String sessionState) {
        put("session_state", sessionState);
    }

    /**
     * @return "limited" for a session with limited capacity, else null or another type
     */
    public String getCapacityType() {
        return getAsString("capacity_type");
    }

    public void setCapacityType(String capacityType) {
        put("capacity_type", capacityType);
    }

    /**
     * @return the outside system the session's seats come from, or null
     */
    public String getSessionExternalSource() {
        return getAsString("session_external_source");
    }

    public void setSessionExternalSource(String externalSource) {
        put("session_external_source", externalSource);
    }

    /**
     * @return the session's id in an outside system, or null
     */
    public String getExternalRef() {
        return getAsString("external_ref");
    }

    public void setExternalRef(String externalRef) {
        put("external_ref", externalRef);
    }

    public String getAssetPath() {
        return getAsString("asset_path");
    }

    public void setAssetPath(String assetPath) {
        put("asset_path", assetPath);
    }

    //***************************************************
    //* Schedule and capacity
    //***************************************************

    /**
     * @return true when the user has checked in to this session (a check-in that is not deleted)
     */
    public boolean userHasCheckedIn() {
        // Without an oid nothing can match, so false is returned before any query.
        if (TextUtils.isEmpty(getOid())) {
            return false;
        }
        // The oid is spliced into the criteria text, so its single quotes are doubled; the status
        // test keeps rows whose status is null and excludes only rows marked deleted.
        String criteria = "share_type = '" + CompassItem.ShareType.CHECKIN.name() + "'"
                + " AND entity_table_name = '" + TABLE_NAME + "'"
                + " AND entity_record_oid = '" + getOid().replace("'", "''") + "'"
                + " AND (status IS NULL OR status != '" + CompassItem.Status.deleted.name() + "')";
        // Any number of matching rows above zero gives true.
        return getCount(CompassItem.class, criteria) > 0;
    }

    /**
     * The capacity status of this session; see {@link #getCapacityStatus(boolean, String, String,
     * boolean, boolean, String, User)}.
     */
    public int getCapacityStatus(boolean isScheduled, boolean isReservationPending,
                                 boolean isSessionCapacityIntegrationEnabled, User user) {
        // Three of the inputs come from this row's columns; the caller supplies the schedule,
        // pending and integration flags.
        return getCapacityStatus(isScheduled, getCapacityType(), getSessionState(), isReservationPending,
                isSessionCapacityIntegrationEnabled, getSessionExternalSource(), user);
    }

    /**
     * @param isScheduled                         whether the session is on the user's schedule
     * @param capacityType                        "limited" for a session with limited seats
     * @param sessionState                        "full" when no seat is left
     * @param isReservationPending                whether a reservation change waits for the server
     * @param isSessionCapacityIntegrationEnabled whether the event is connected to the outside
     *                                            system that hands out seats
     * @param sessionExternalSource               the outside system of the session, or null
     * @param user                                the user the status is for
     * @return one of the CAPACITY_STATUS_ constants
     */
    public static int getCapacityStatus(boolean isScheduled, String capacityType, String sessionState,
                                        boolean isReservationPending, boolean isSessionCapacityIntegrationEnabled,
                                        String sessionExternalSource, User user) {
        // The checks run in a fixed order and the first match wins; a pending change hides every
        // other state.
        if (isReservationPending) {
            return CAPACITY_STATUS_PENDING;
        }
        // An outside source with no connected integration makes an unscheduled session not
        // reservable here; this check comes before the capacity type, so it also applies to
        // sessions that are not limited.
        if (!TextUtils.isEmpty(sessionExternalSource) && !isSessionCapacityIntegrationEnabled) {
            return isScheduled ? CAPACITY_STATUS_NONE : CAPACITY_STATUS_NOT_RESERVABLE;
        }
        // The match is exact and case-sensitive, so a null type or "Limited" counts as not
        // limited.
        if (!"limited".equals(capacityType)) {
            return CAPACITY_STATUS_NONE;
        }
        // A scheduled limited session reports a reserved seat even when sessionState is "full".
        if (isScheduled) {
            return CAPACITY_STATUS_SPOT_RESERVED;
        }
        if ("full".equals(sessionState)) {
            return CAPACITY_STATUS_FULL;
        }
        // Example: not pending, no outside source, "limited", not scheduled and a null state give
        // ADD_TO_RESERVE (3); the same inputs with "full" give FULL (1).
        return CAPACITY_STATUS_ADD_TO_RESERVE;
    }

    /**
     * @return true when the event allows scheduling and the capacity status lets the user add or
     *         remove the session
     */
    public static boolean isSchedulingEnabled(Boolean eventSchedulingEnabled, int capacityStatus) {
        // A null flag counts as disabled; PENDING, NONE, SPOT_RESERVED and ADD_TO_RESERVE all
        // allow a toggle, so (true, 4) gives true and (true, 1) gives false.
        return eventSchedulingEnabled != null && eventSchedulingEnabled
                && capacityStatus != CAPACITY_STATUS_FULL
                && capacityStatus != CAPACITY_STATUS_NOT_RESERVABLE;
    }

    /**
     * @return true when the session has a parent session
     */
    public static boolean isSubsession(Session session) {
        // Checks only that a parent oid is set, not that the parent row exists.
        return session != null && !TextUtils.isEmpty(session.getParentSessionOid());
    }

    /**
     * @return true when other sessions name this one as their parent
     */
    public static boolean hasSubsessions(Session session) {
        if (session == null || TextUtils.isEmpty(session.getOid())) {
            return false;
        }
        // Counts rows that point at this oid, with single quotes doubled as in userHasCheckedIn.
        return getCount(Session.class, "parent_activity_oid = '" + session.getOid().replace("'", "''") + "'") > 0;
    }

    /**
     * Adds the session to, or removes it from, the user's schedule off the main thread (without a
     * seat reservation). The callback, if any, is told on the main thread.
     */
    public static void toggleScheduleSingleAsync(final Session session, final boolean addToSchedule,
                                                 final ScheduleToggleCallback callback) {
        // A null session returns at once, and the callback is never called.
        if (session == null) {
            return;
        }
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                if (addToSchedule) {
                    // Adding passes the whole session, while removing identifies it only by the
                    // table name and its oid.
                    return MyScheduleHandler.addToSchedule(session);
                }
                return MyScheduleHandler.removeFromSchedule(TABLE_NAME, session.getOid());
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (callback != null) {
                    // Reports the direction that was asked for together with the handler's code;
                    // the schedule is not read again.
                    callback.onScheduleToggled(addToSchedule, result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //***************************************************
    //* IRemindable
    //***************************************************

    @Override
    public String getTableName() {
        // The same constant that schedule removal and the check-in query use.
        return TABLE_NAME;
    }

    @Override
    public String getReminderTitle() {
        // The title is the raw name column and can be null.
        return getName();
    }

    /**
     * @return the start time and the location, e.g. "9:30 AM, Hall B"
     */
    @Override
    public String getReminderText() {
        StringBuilder text = new StringBuilder();
        Date start = getStartDatetime();
        if (start != null) {
            // Falls back to UTC when no event time zone is selected, so the time is still printed.
            TimeZone timeZone = Event.getSelectedEventTimeZone();
            text.append(DateUtility.formatTimeOnly(start, timeZone == null ? TimeZone.getTimeZone("UTC") : timeZone));
        }
        // This can trigger the Location query in getLocationName.
        String location = getLocationName();
        if (!TextUtils.isEmpty(location)) {
            // The separator goes only between two parts, so a missing start gives just the
            // location, and when both are missing the result is an empty string.
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(location);
        }
        return text.toString();
    }

    @Override
    public String toString() {
        // Shows only the identity and the times, leaving out description and location.
        return getFormattedValues("oid", "name", "start_datetime", "end_datetime");
    }

    //***************************************************
    //* Parcelable
    //***************************************************

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Session> CREATOR = new Parcelable.Creator<Session>() {
        public Session createFromParcel(Parcel in) {
            // Rebuilds the session through the Parcel constructor, which passes the parcel to the
            // superclass.
            return new Session(in);
        }

        public Session[] newArray(int size) {
            return new Session[size];
        }
    };
}
