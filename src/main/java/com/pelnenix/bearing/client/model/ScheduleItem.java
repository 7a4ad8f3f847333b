/*
 * Stores one My Schedule entry as a SyncObject row of schedule_items, keyed by oid. Its columns go
 * through put and getAs*, and the two datetimes are converted through the event's time zone. The
 * finders are SQL criteria over that table. The invitee queries run on the AsyncTask thread pool
 * and answer on the main thread, and two transient fields remember the last answers. For upload,
 * getSyncable shapes the hub body. onSyncSuccess then takes over the oid the hub assigned and
 * moves the item's invitees and reminder to it. sameAs compares column by column, so an unchanged
 * copy from the server counts as already stored.
 */
package com.pelnenix.bearing.client.model;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of the user's own schedule: either a session the user added (entity_table_name
 * "activities", entity_record_oid = the session oid) or an appointment / personal item made in the
 * app or on the server (no entity). Its invitees are {@link ScheduleItemInvitee} rows.
 * <p/>
 * start_datetime and end_datetime are stored in the event's time zone.
 */
@DatabaseTable(tableName = "schedule_items")
public class ScheduleItem extends SyncObject implements Parcelable, IRemindable, IUpSyncable, AggregateMappable {

    private static final String TAG = ScheduleItem.class.getSimpleName();

    /**
     * This name is also what reminders record as the table of a schedule item, and onSyncSuccess
     * and getTableName both use it.
     */
    public static final String TABLE_NAME = "schedule_items";

    /**
     * The local change state of the item; written to the status column by name.
     */
    public enum Status {
        added, updated, deleted
    }

    /**
     * The reservation state of a session with limited capacity; written to registration_status by
     * name.
     */
    public enum RegistrationStatus {
        registered, pending_registration, pending_unregistration, unregistered
    }

    /**
     * The quarter of the hour an item starts in.
     */
    public enum TimeInterval {
        INTERVAL_00, INTERVAL_15, INTERVAL_30, INTERVAL_45
    }

    /**
     * Answers whether the item has invitees (or an organizer).
     */
    public interface HasInviteesCallback {
        /**
         * @param validated the answer
         * @param persisted true when the answer was read from the database now, false when it was
         *                  remembered from an earlier read
         */
        void onCallback(boolean validated, boolean persisted);
    }

    /**
     * Receives the invitee row of the signed-in user, or null.
     */
    public interface GetSelfScheduleItemInviteeCallback {
        void onCallback(ScheduleItemInvitee selfInvitee);
    }

    /**
     * Receives the number of invitees (organizers not counted).
     */
    public interface InviteeCountCallback {
        void onCallback(int count);
    }

    /** JSON key to column for the user aggregate and the hub. */
    private static final String[][] jsonToColumnMap = new String[][] {
            { "activity_oid", "entity_record_oid" }
    };

    /**
     * Null until the first invitee count is read. After that, hasInvitees and hasOrganizer return
     * these values unless called with refresh. Being transient, they stay out of Java
     * serialization.
     */
    private transient Boolean cachedHasInvitees;
    private transient Boolean cachedHasOrganizer;

    public ScheduleItem() {
        super();
    }

    public ScheduleItem(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The base class's columns come first, then these in this order. The LinkedHashMap keeps
        // insertion order, which is the column order generic code sees.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("name", String.class);
        toReturn.put("location", String.class);
        toReturn.put("note", String.class);
        toReturn.put("start_datetime", Date.class);
        toReturn.put("end_datetime", Date.class);
        toReturn.put("latitude", String.class);
        toReturn.put("longitude", String.class);
        toReturn.put("appointment_type", String.class);
        // available_actions is declared as a List, so it is read back as a list of action names
        // (see getAvailableActions).
        toReturn.put("available_actions", List.class);
        toReturn.put("status", String.class);
        toReturn.put("registration_status", String.class);
        toReturn.put("registration_status_url", String.class);
        toReturn.put("is_user_updated", Boolean.class);
        toReturn.put("mandatory", Boolean.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        // propertyNamesAndTypes builds a new map on every call, so this and propertyType pay for a
        // full rebuild each time.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    //***************************************************
    //* Finders
    //***************************************************

    /**
     * @return the schedule item (not deleted) that puts the session on the schedule, or null
     */
    public static ScheduleItem scheduleItemForActivity(Session session) {
        // Without a session oid there is nothing to match, so the query is skipped.
        if (session == null || TextUtils.isEmpty(session.getOid())) {
            return null;
        }
        // The ifnull is needed because in SQL NULL != 'deleted' is NULL, not true. Without it,
        // items whose status was never set would be missed.
        return findFirstByCriteria(ScheduleItem.class,
                "entity_table_name = ? AND entity_record_oid = ? AND ifnull(status, '') != ?",
                "activities", session.getOid(), Status.deleted.name());
    }

    /**
     * @return the schedule item of the session with this oid (whatever its status), or null
     */
    public static ScheduleItem findWithRecordOid(String sessionOid) {
        if (TextUtils.isEmpty(sessionOid)) {
            return null;
        }
        // This has no status filter, so an item marked deleted is still returned.
        return findFirstByCriteria(ScheduleItem.class,
                "entity_table_name = ? AND entity_record_oid = ?", "activities", sessionOid);
    }

    /**
     * @return the items on the user's schedule, ordered by start: not deleted, not waiting for a
     *         registration, and not declined by the signed-in user
     */
    public static List<ScheduleItem> findAllNonDeclinedScheduleItems() {
        // A null ident (no signed-in user) is passed as an empty string, because selection
        // arguments are strings.
        String ident = User.getInstance().getIdent();
        // The schedule_item_oid IS NOT NULL guard matters because NOT IN against a list holding a
        // NULL is never true. A single invitee row without an item oid would otherwise hide every
        // item. The ifnull terms let items with NULL status or registration status pass.
        String criteria = "ifnull(status, '') != ? AND ifnull(registration_status, '') != ?"
                + " AND oid NOT IN (SELECT schedule_item_oid FROM schedule_item_invitees"
                + " WHERE ident = ? AND state = ? AND schedule_item_oid IS NOT NULL)";
        // datetime() makes the stored text dates sort by time. Items that start together are
        // ordered by their end.
        return findByCriteria(ScheduleItem.class, criteria,
                new String[] { Status.deleted.name(), RegistrationStatus.pending_registration.name(),
                        ident == null ? "" : ident, ScheduleItemInvitee.State.DECLINED.value() },
                "datetime(start_datetime) ASC, datetime(end_datetime) ASC");
    }

    //***************************************************
    //* Saving
    //***************************************************

    /**
     * Sets the status and saves.
     *
     * @return the row id, or -1 when the item could not be saved
     */
    public long saveWithStatus(Status status) {
        // The status is set before save so the saved row carries it.
        setStatus(status);
        long rowId = save();
        // The lists built on schedule_items (My Schedule) are told of the user's change.
        EventContentProvider.notifyForTableDeletion(TABLE_NAME, Event.getSelectedEventOid(), ApplicationDelegate.getContext().getContentResolver());
        return rowId;
    }

    //***************************************************
    //* Columns
    //***************************************************

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public void setEntityTableName(String entityTableName) {
        put("entity_table_name", entityTableName);
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public void setEntityRecordOid(String entityRecordOid) {
        put("entity_record_oid", entityRecordOid);
    }

    public String getName() {
        return getAsString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getLocation() {
        return getAsString("location");
    }

    public void setLocation(String location) {
        put("location", location);
    }

    public String getNote() {
        return getAsString("note");
    }

    public void setNote(String note) {
        put("note", note);
    }

    /**
     * @return the start, read in the event's time zone
     */
    @Override
    public Date getStartDatetime() {
        // The stored text is read back in the event's time zone, the same zone setStartDatetime
        // wrote it in.
        return getAsEventDate("start_datetime");
    }

    /**
     * Stores the start in the event's time zone.
     */
    public void setStartDatetime(Date startDatetime) {
        putEventTimeZone("start_datetime", startDatetime);
    }

    public Date getEndDatetime() {
        return getAsEventDate("end_datetime");
    }

    /**
     * Stored in the event's time zone, like the start.
     */
    public void setEndDatetime(Date endDatetime) {
        putEventTimeZone("end_datetime", endDatetime);
    }

    public String getLatitude() {
        return getAsString("latitude");
    }

    public void setLatitude(String latitude) {
        put("latitude", latitude);
    }

    public String getLongitude() {
        return getAsString("longitude");
    }

    public void setLongitude(String longitude) {
        put("longitude", longitude);
    }

    /**
     * @return "native" for appointments made in the app, "external" for appointments of an
     *         outside system, or null for sessions and personal items
     */
    public String getAppointmentType() {
        return getAsString("appointment_type");
    }

    public void setAppointmentType(String appointmentType) {
        put("appointment_type", appointmentType);
    }

    /**
     * @return what the user may do with the item ("edit", "delete", "accept", "decline"...)
     */
    public List<String> getAvailableActions() {
        return getAsList("available_actions");
    }

    public void setAvailableActions(List<String> availableActions) {
        put("available_actions", availableActions);
    }

    /**
     * @return the {@link Status} name, or null
     */
    public String getStatus() {
        return getAsString("status");
    }

    public void setStatus(Status status) {
        put("status", status == null ? null : status.name());
    }

    /**
     * Column setter, used when the item is read from JSON.
     */
    public void setStatus(String status) {
        put("status", status);
    }

    /**
     * @return the {@link RegistrationStatus} name, or null
     */
    public String getRegistrationStatus() {
        return getAsString("registration_status");
    }

    public void setRegistrationStatus(String registrationStatus) {
        put("registration_status", registrationStatus);
    }

    /**
     * @return the url polled for the outcome of a pending registration
     */
    public String getRegistrationStatusUrl() {
        return getAsString("registration_status_url");
    }

    public void setRegistrationStatusUrl(String registrationStatusUrl) {
        put("registration_status_url", registrationStatusUrl);
    }

    public boolean isUserUpdated() {
        Boolean value = getAsBoolean("is_user_updated");
        // A missing value reads as false.
        return value != null && value;
    }

    public void setIsUserUpdated(Boolean isUserUpdated) {
        put("is_user_updated", isUserUpdated);
    }

    /**
     * @return whether "edit" is an available action
     */
    public boolean isEditable() {
        // Only the exact action name "edit" counts.
        return getAvailableActions().contains("edit");
    }

    /**
     * @return true when the organizer made attendance mandatory
     */
    public boolean isMandatory() {
        Boolean mandatory = getAsBoolean("mandatory");
        // A missing value reads as not mandatory.
        return mandatory != null && mandatory;
    }

    public void setMandatory(Boolean mandatory) {
        put("mandatory", mandatory);
    }

    //***************************************************
    //* Derived values
    //***************************************************

    /**
     * @return the quarter of the hour the item starts in (in the event's time zone), or null
     *         without a start
     */
    public TimeInterval getStartTimeInterval() {
        Date start = getStartDatetime();
        if (start == null) {
            return null;
        }
        // The calendar uses the event's zone, so the minute that picks the quarter is the event's
        // wall-clock time, not the device's.
        Calendar calendar = Calendar.getInstance(eventTimeZone());
        calendar.setTime(start);
        return DateUtility.getTimeInterval(calendar);
    }

    /**
     * @return the hour the item starts in, as the schedule's hour label (for example "9 AM"), or
     *         null without a start
     */
    public String getMeridiemDate() {
        Date start = getStartDatetime();
        if (start == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance(eventTimeZone());
        calendar.setTime(start);
        // Hour of day in the event's zone, 0 to 23.
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        Resources res = ApplicationDelegate.getContext().getResources();
        // Hours 12 to 23 are PM and 0 to 11 are AM.
        String meridian = hourOfDay > 11 ? res.getString(R.string.my_schedule_meridian_pm)
                : res.getString(R.string.my_schedule_meridian_am);
        // Maps to a 12-hour clock: 0 gives 12 (AM), 12 gives 12 (PM), 13 gives 1 (PM) and 11 gives
        // 11 (AM).
        int hour = hourOfDay % 12 == 0 ? 12 : hourOfDay % 12;
        // The hour number and the AM/PM text fill the schedule's hour format string.
        return res.getString(R.string.my_schedule_hour_format, hour, meridian);
    }

    /**
     * For a session's item, copies the session's current name, location and times onto the item
     * (not saved), so a session changed by a sync shows its new values.
     */
    public void updateWithBackingActivity() {
        // Only items that stand for a session with a known oid are refreshed. Appointments and
        // personal items keep their own values.
        if ("activities".equals(getEntityTableName()) && !TextUtils.isEmpty(getEntityRecordOid())) {
            Session session = findFirstByOid(Session.class, getEntityRecordOid());
            if (session != null) {
                setName(session.getName());
                setLocation(session.getLocationName());
                // The session's start_datetime and end_datetime columns are copied into the same
                // columns here, replacing the item's own times.
                copyDateValueFromSyncObject(session, "start_datetime", "start_datetime");
                copyDateValueFromSyncObject(session, "end_datetime", "end_datetime");
            }
        }
    }

    private static TimeZone eventTimeZone() {
        TimeZone timeZone = Event.getSelectedEventTimeZone();
        // Without a selected event zone, UTC is used. Every reading and writing of the times here
        // depends on this choice.
        return timeZone == null ? TimeZone.getTimeZone("UTC") : timeZone;
    }

    //***************************************************
    //* Invitees
    //***************************************************

    /**
     * Tells (on the main thread) whether the item has invitees other than its organizer.
     *
     * @param refresh true to read the database again instead of using the last answer
     */
    public void hasInvitees(final HasInviteesCallback callback, boolean refresh) {
        // A remembered answer is given at once on the calling thread with persisted false.
        // Otherwise the count runs in the background and answers on the main thread. A null
        // callback is allowed and still updates the cache.
        if (!refresh && cachedHasInvitees != null) {
            if (callback != null) {
                callback.onCallback(cachedHasInvitees, false);
            }
            return;
        }
        // Organizer rows are left out, so an item whose only invitee is its organizer reports no
        // invitees.
        countInviteesAsync("is_organizer = 0", new InviteeCountCallback() {
            @Override
            public void onCallback(int count) {
                // onPostExecute runs on the main thread, so the cache is only written there.
                cachedHasInvitees = count > 0;
                if (callback != null) {
                    callback.onCallback(cachedHasInvitees, true);
                }
            }
        });
    }

    /**
     * Tells (on the main thread) whether the item has an organizer invitee.
     *
     * @param refresh true to read the database again instead of using the last answer
     */
    public void hasOrganizer(final HasInviteesCallback callback, boolean refresh) {
        if (!refresh && cachedHasOrganizer != null) {
            if (callback != null) {
                callback.onCallback(cachedHasOrganizer, false);
            }
            return;
        }
        // Counts only organizer rows. Any count above zero means the item has an organizer.
        countInviteesAsync("is_organizer = 1", new InviteeCountCallback() {
            @Override
            public void onCallback(int count) {
                cachedHasOrganizer = count > 0;
                if (callback != null) {
                    callback.onCallback(cachedHasOrganizer, true);
                }
            }
        });
    }

    /**
     * Counts (off the main thread) the invitees that are not organizers; the count is delivered on
     * the main thread.
     */
    public void getInviteeCount(InviteeCountCallback callback) {
        // This count is not cached and always goes to the database.
        countInviteesAsync("is_organizer = 0", callback);
    }

    /**
     * Looks up (off the main thread) the invitee row of the signed-in user; the row, or null, is
     * delivered on the main thread.
     */
    public void getSelfScheduleItemInvitee(final GetSelfScheduleItemInviteeCallback callback) {
        // The oid is read before the task starts, so the lookup uses the oid as it was at call
        // time.
        final String scheduleItemOid = getOid();
        // Runs on THREAD_POOL_EXECUTOR, so these lookups run in parallel instead of waiting on
        // AsyncTask's default serial executor.
        new AsyncTask<Void, Void, ScheduleItemInvitee>() {
            @Override
            protected ScheduleItemInvitee doInBackground(Void... params) {
                // An unsaved item has no invitees, so the result is null without a query.
                if (TextUtils.isEmpty(scheduleItemOid)) {
                    return null;
                }
                return ScheduleItemInvitee.findFirstByIdentAndScheduleItem(User.getInstance().getIdent(), scheduleItemOid);
            }

            @Override
            protected void onPostExecute(ScheduleItemInvitee invitee) {
                if (callback != null) {
                    callback.onCallback(invitee);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * @return the number of this item's invitees matching the filter (0 for an unsaved item)
     */
    int countInvitees(String filter) {
        // Runs a blocking query on the calling thread, so the public methods reach it through
        // countInviteesAsync. An item without an oid counts 0.
        if (TextUtils.isEmpty(getOid())) {
            return 0;
        }
        // The oid is put into the SQL as a literal with single quotes doubled, so an oid ab'c
        // becomes 'ab''c'. The filter is appended as raw SQL, so callers pass fixed text such as
        // "is_organizer = 0".
        String criteria = ScheduleItemInvitee.SCHEDULE_ITEM_OID + " = '" + getOid().replace("'", "''") + "'";
        if (!TextUtils.isEmpty(filter)) {
            criteria += " AND " + filter;
        }
        return getCount(ScheduleItemInvitee.class, criteria);
    }

    private void countInviteesAsync(final String filter, final InviteeCountCallback callback) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // The count runs off the main thread. The boxed result is unboxed when it is
                // passed to the int callback.
                return countInvitees(filter);
            }

            @Override
            protected void onPostExecute(Integer count) {
                if (callback != null) {
                    callback.onCallback(count);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //***************************************************
    //* IRemindable
    //***************************************************

    @Override
    public String getTableName() {
        // A reminder for this item records this table name with the item's oid, which is how
        // onSyncSuccess finds it.
        return TABLE_NAME;
    }

    @Override
    public String getReminderTitle() {
        // The reminder title is the item name and may be null.
        return getName();
    }

    /**
     * @return the start time and the location, e.g. "9:30 AM, Room 4"
     */
    @Override
    public String getReminderText() {
        StringBuilder text = new StringBuilder();
        Date start = getStartDatetime();
        if (start != null) {
            // The time is formatted in the event's zone, so it matches the schedule rather than
            // the device clock.
            text.append(DateUtility.formatTimeOnly(start, eventTimeZone()));
        }
        if (!TextUtils.isEmpty(getLocation())) {
            // The comma goes in only when a time came first. No start and location "Room 4" gives
            // "Room 4", and neither value gives an empty string.
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(getLocation());
        }
        return text.toString();
    }

    //***************************************************
    //* Sync
    //***************************************************

    @Override
    public String[][] getMappingFrom(String objectName) {
        // The same mapping is used for every object name: the JSON key activity_oid fills
        // entity_record_oid.
        return jsonToColumnMap;
    }

    /**
     * An item that names a session (activity_oid) belongs to the activities table.
     */
    @Override
    public void appendExtraDeserializedValues(JSONObject jsonObject, String objectName) {
        // The isNull check is needed because optString returns the text "null" for a JSON null. A
        // null or empty activity_oid leaves the table name as it was.
        if (jsonObject != null && !jsonObject.isNull("activity_oid")
                && !TextUtils.isEmpty(jsonObject.optString("activity_oid"))) {
            setEntityTableName("activities");
        }
    }

    /**
     * @return {"schedule_item": {...}} with the session as activity_oid, the times as
     *         "yyyy-MM-dd'T'HH:mm:ss'Z'" in the event's wall time (as the hub sends them) and the
     *         available actions as an array; local bookkeeping columns are left out
     */
    @Override
    public JSONObject getSyncable() {
        // If the deserializer gives no object, null is returned unchanged.
        JSONObject json = AggregateDeserializer.toJSON(this, "schedule_item");
        if (json != null) {
            JSONObject inner = json.optJSONObject("schedule_item");
            if (inner != null) {
                try {
                    // pk, last_sync, updated_by, registration_status_url and is_user_updated are
                    // local bookkeeping. entity_table_name is dropped because
                    // appendExtraDeserializedValues sets it again from activity_oid when the item
                    // comes back.
                    inner.remove("pk");
                    inner.remove("last_sync");
                    inner.remove("updated_by");
                    inner.remove("registration_status_url");
                    inner.remove("is_user_updated");
                    inner.remove("entity_table_name");
                    // The serialized times are replaced by hubDate strings, so both times always
                    // go out in one format.
                    inner.put("start_datetime", hubDate(getStartDatetime()));
                    inner.put("end_datetime", hubDate(getEndDatetime()));
                    // The action list is sent as a JSON array of names.
                    inner.put("available_actions", new JSONArray(getAvailableActions()));
                } catch (JSONException e) {
                    // A failure is logged, and the body is still returned with whatever edits were
                    // made before it.
                    CCLogger.error(TAG, "getSyncable", "failed to build the body for " + this, e);
                }
            }
        }
        return json;
    }

    private static Object hubDate(Date date) {
        if (date == null) {
            // JSONObject.NULL is returned because putting a plain null would remove the key. This
            // way a missing time is sent as an explicit JSON null.
            return JSONObject.NULL;
        }
        // The formatter uses the event's zone with a literal 'Z', so a 09:30 start in the event's
        // zone is written as 09:30:00Z without conversion to UTC. A new formatter per call avoids
        // sharing a SimpleDateFormat across threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(eventTimeZone());
        return format.format(date);
    }

    /**
     * Takes over the oid the hub gave the item (moving the invitees and the reminder to it) and
     * saves.
     */
    @Override
    public void onSyncSuccess(Object response) {
        // A response that is not a JSON object, or has no "schedule_item", changes nothing.
        JSONObject json = responseJSON(response);
        JSONObject inner = json == null ? null : json.optJSONObject("schedule_item");
        if (inner == null) {
            return;
        }
        // As in appendExtraDeserializedValues, a JSON null is checked first so the text "null" is
        // never taken as an oid.
        String newOid = inner.isNull("oid") ? null : inner.optString("oid", null);
        String oldOid = getOid();
        // Work happens only when the hub sent a non-empty oid that differs from the current one.
        // An echoed oid saves nothing.
        if (!TextUtils.isEmpty(newOid) && !newOid.equals(oldOid)) {
            try {
                setOid(newOid);
                // The item is saved under the new oid before its dependents are moved. Until they
                // are, the invitees and the reminder still point at the old oid.
                save();
                // An item with no earlier oid can have no rows pointing at it, so nothing needs
                // moving.
                if (!TextUtils.isEmpty(oldOid)) {
                    for (ScheduleItemInvitee invitee : findByCriteria(ScheduleItemInvitee.class,
                            ScheduleItemInvitee.SCHEDULE_ITEM_OID + " = ?", new String[] { oldOid })) {
                        invitee.setScheduleItemOID(newOid);
                        invitee.save();
                    }
                    // Only the first reminder for the old oid is moved.
                    Reminder reminder = findFirstByCriteria(Reminder.class,
                            "entity_table_name = ? AND entity_record_oid = ?", TABLE_NAME, oldOid);
                    if (reminder != null) {
                        reminder.setEntityRecordOid(newOid);
                        reminder.save();
                    }
                }
            } catch (Exception e) {
                // Errors are logged and not thrown back to the sync caller. Changes saved before
                // the error stay saved.
                CCLogger.error(TAG, "onSyncSuccess", String.format("Error [response=%s]. Error message = %s",
                        response, e.getLocalizedMessage()), e);
            }
        }
    }

    /**
     * @return the JSON object of a hub response (given as a JSONObject or a CompassHttpResult)
     */
    static JSONObject responseJSON(Object response) {
        // Any other type, including null, gives null.
        if (response instanceof JSONObject) {
            return (JSONObject) response;
        }
        if (response instanceof CompassHttpResult) {
            CompassHttpResult result = (CompassHttpResult) response;
            // A CompassHttpResult counts only when its parsed object is a JSON object.
            if (result.getResult() != null && result.getResult().getObject() instanceof JSONObject) {
                return (JSONObject) result.getResult().getObject();
            }
        }
        return null;
    }

    //***************************************************
    //* Identity
    //***************************************************

    /**
     * True for the same item (class and oid) with the same stored values, so an item the server
     * sends again unchanged counts as already stored.
     */
    @Override
    public boolean sameAs(SyncObject other) {
        // The base check covers class and oid. The columns are compared only when it passes.
        if (!super.sameAs(other)) {
            return false;
        }
        // The names are copied into a new set so the bookkeeping columns can be removed from it.
        // Timestamps and sync markers would otherwise make an unchanged server copy look changed.
        Set<String> compared = new HashSet<String>(propertyNames());
        compared.remove("pk");
        compared.remove("last_sync");
        compared.remove("updated_by");
        compared.remove("created_at");
        compared.remove("updated_at");
        for (String column : compared) {
            Object mine = get(column);
            Object theirs = other.get(column);
            // Two nulls match, while a null against a value is a difference.
            if (mine == null || theirs == null) {
                if (mine != theirs) {
                    return false;
                }
            } else if (propertyType(column) == Date.class) {
                // Dates are compared by instant after reading both in the event's zone. Two stored
                // texts naming the same moment therefore count as equal.
                Date myDate = getAsEventDate(column);
                Date theirDate = other.getAsEventDate(column);
                if (myDate == null ? theirDate != null : theirDate == null || myDate.getTime() != theirDate.getTime()) {
                    return false;
                }
            } else if (propertyType(column) == Boolean.class) {
                // Boolean columns are compared by their Boolean values. The raw values are already
                // known to be non-null here.
                if (!getAsBoolean(column).equals(other.getAsBoolean(column))) {
                    return false;
                }
            } else if (!TextUtils.equals(getAsString(column), other.getAsString(column))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        // Only the columns that identify the item and its place on the schedule are shown.
        return getFormattedValues("oid", "name", "entity_table_name", "entity_record_oid", "start_datetime", "status");
    }

    //***************************************************
    //* Parcelable
    //***************************************************

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android uses this to rebuild items from a parcel through the Parcel constructor, which hands
     * reading to SyncObject.
     */
    public static final Parcelable.Creator<ScheduleItem> CREATOR = new Parcelable.Creator<ScheduleItem>() {
        public ScheduleItem createFromParcel(Parcel in) {
            return new ScheduleItem(in);
        }

        public ScheduleItem[] newArray(int size) {
            return new ScheduleItem[size];
        }
    };
}
