/*
 * Models one invitation row that ties an attendee ident to a schedule item through the
 * schedule_item_oid column, with an answer kept as a lowercase word and an organizer flag. The
 * host flow calls addAttendeesToScheduleItemInLocalDb, which uses findFirstByIdentAndScheduleItem
 * to skip rows that already exist and saveWithState to set the state before each save. The rows it
 * returns are turned into a request body by getSyncable, which trims local keys, and onSyncSuccess
 * copies the oid from the response back into the row. The column schema comes from
 * propertyNamesAndTypes, which propertyNames and propertyType call again each time.
 */
package com.pelnenix.bearing.client.model;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * A person (by attendee ident) invited to a {@link ScheduleItem}, with their answer. The organizer
 * of an appointment is an invitee too, with is_organizer set.
 */
@DatabaseTable(tableName = "schedule_item_invitees")
public class ScheduleItemInvitee extends SyncObject implements Parcelable, IUpSyncable, AggregateMappable {

    private static final String TAG = ScheduleItemInvitee.class.getSimpleName();

    /**
     * Column name shared by the finder's criteria, the getter and setter, the schema map and
     * toString, so changing it changes all of them at once.
     */
    public static final String SCHEDULE_ITEM_OID = "schedule_item_oid";

    /**
     * The invitee's answer; stored by {@link #value()}.
     */
    public enum State {
        PENDING("pending"),
        ACCEPTED("accepted"),
        DECLINED("declined");

        /**
         * Lowercase word written to the state column; from() also accepts the constant name, so
         * "ACCEPTED" and "accepted" both resolve to ACCEPTED.
         */
        private final String value;

        State(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }

        /**
         * @return the state with this value (any case, or the constant name), or null for null or
         *         an unknown value
         */
        public static State from(String value) {
            if (value != null) {
                for (State state : values()) {
                    // The input is trimmed before both case-insensitive comparisons, so " Declined
                    // " matches DECLINED through its value, while blank or unknown words fall
                    // through to null.
                    if (state.value.equalsIgnoreCase(value.trim()) || state.name().equalsIgnoreCase(value.trim())) {
                        return state;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Receives the schedule item an invitee belongs to, or null.
     */
    public interface AssociatedScheduleItemCallback {
        void onCallback(ScheduleItem scheduleItem);
    }

    /**
     * An empty table shared by every instance; getMappingFrom returns it for every object name.
     */
    private static final String[][] jsonToColumnMap = new String[0][];

    public ScheduleItemInvitee() {
        super();
    }

    public ScheduleItemInvitee(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Starts from the superclass columns and appends this table's four, so inherited columns
        // come first in insertion order.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put(SCHEDULE_ITEM_OID, String.class);
        toReturn.put("ident", String.class);
        toReturn.put("state", String.class);
        toReturn.put("is_organizer", Boolean.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        // Builds the map again through propertyNamesAndTypes on every call.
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
     * @return the invitee row of this ident on this schedule item, or null
     */
    public static ScheduleItemInvitee findFirstByIdentAndScheduleItem(String ident, String scheduleItemOid) {
        // Returns null before any query when either key is null or empty, so a caller cannot tell
        // a missing ident from a missing row.
        if (TextUtils.isEmpty(ident) || TextUtils.isEmpty(scheduleItemOid)) {
            return null;
        }
        // Bound values follow the placeholder order: the oid for schedule_item_oid first, then the
        // ident.
        return findFirstByCriteria(ScheduleItemInvitee.class, SCHEDULE_ITEM_OID + " = ? AND ident = ?",
                scheduleItemOid, ident);
    }

    /**
     * Stores the invitees of a schedule item made or edited by the host: the host's own organizer
     * row (accepted) when missing, and a pending row for each attendee not invited yet.
     *
     * @return the new attendee invitees (not the host's row), to be sent to the hub
     */
    public static List<ScheduleItemInvitee> addAttendeesToScheduleItemInLocalDb(String hostIdent, String scheduleItemOid,
                                                                                List<Attendee> attendees) {
        List<ScheduleItemInvitee> added = new ArrayList<ScheduleItemInvitee>();
        // Without an oid no row could be tied to the item, so nothing is stored, not even the
        // host's row, and the empty list is returned.
        if (TextUtils.isEmpty(scheduleItemOid)) {
            CCLogger.warn(TAG, "addAttendeesToScheduleItemInLocalDb", "schedule item has no oid; no invitees stored");
            return added;
        }

        // The host row is created only once per item; a later edit finds it and leaves its state
        // and flag unchanged.
        if (!TextUtils.isEmpty(hostIdent) && findFirstByIdentAndScheduleItem(hostIdent, scheduleItemOid) == null) {
            ScheduleItemInvitee host = new ScheduleItemInvitee();
            host.setScheduleItemOID(scheduleItemOid);
            host.setIdent(hostIdent);
            host.setIsOrganizer(true);
            host.setUpdatedBy("C");
            // The host's row is saved but never added to the returned list, whatever the save
            // returns.
            host.saveWithState(State.ACCEPTED);
        }

        if (attendees != null) {
            for (Attendee attendee : attendees) {
                // Null list entries and attendees without an ident are skipped instead of stopping
                // the loop.
                String ident = attendee == null ? null : attendee.getIdent();
                // Skips the host, who already has an organizer row, and anyone who already has a
                // row, so a repeated call with the same list adds nothing; e.g. host h with
                // attendees [h, a, a] stores one pending row for a when the first save of a
                // succeeds.
                if (TextUtils.isEmpty(ident) || ident.equals(hostIdent)
                        || findFirstByIdentAndScheduleItem(ident, scheduleItemOid) != null) {
                    continue;
                }
                ScheduleItemInvitee invitee = new ScheduleItemInvitee();
                invitee.setScheduleItemOID(scheduleItemOid);
                invitee.setIdent(ident);
                invitee.setIsOrganizer(false);
                invitee.setUpdatedBy("C");
                // Only rows whose save did not return -1 are returned; a failed save is neither
                // reported nor retried here.
                if (invitee.saveWithState(State.PENDING) != -1) {
                    added.add(invitee);
                }
            }
        }
        return added;
    }

    /**
     * Looks up (off the main thread) the schedule item of this invitee; it is delivered on the main
     * thread.
     */
    public void getAssociatedScheduleItem(final AssociatedScheduleItemCallback callback) {
        // The oid is read on the calling thread before the task starts and is captured for the
        // background lookup.
        final String scheduleItemOid = getScheduleItemOID();
        new AsyncTask<Void, Void, ScheduleItem>() {
            @Override
            protected ScheduleItem doInBackground(Void... params) {
                // Runs on the thread pool executor, so several lookups can run in parallel instead
                // of waiting in the serial queue.
                return findFirstByOid(ScheduleItem.class, scheduleItemOid);
            }

            @Override
            protected void onPostExecute(ScheduleItem scheduleItem) {
                // With a null callback the lookup still runs and its result is dropped.
                if (callback != null) {
                    callback.onCallback(scheduleItem);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sets the state and saves.
     *
     * @return the row id, or -1 when the invitee could not be saved
     */
    public long saveWithState(State state) {
        // The state is put before the save so the save writes it; a null state clears the column.
        setState(state);
        return save();
    }

    //***************************************************
    //* Columns
    //***************************************************

    public String getScheduleItemOID() {
        return getAsString(SCHEDULE_ITEM_OID);
    }

    public void setScheduleItemOID(String scheduleItemOid) {
        put(SCHEDULE_ITEM_OID, scheduleItemOid);
    }

    /**
     * Column setter, used when the invitee is read from JSON.
     */
    public void setScheduleItemOid(String scheduleItemOid) {
        // Does the same as setScheduleItemOID; the two names differ only in the case of "Oid".
        setScheduleItemOID(scheduleItemOid);
    }

    public String getIdent() {
        return getAsString("ident");
    }

    public void setIdent(String ident) {
        put("ident", ident);
    }

    /**
     * @return the answer, or null when none is stored
     */
    public State getState() {
        // A stored word that State does not know also reads as null, though setState(String) can
        // keep such a word in the column.
        return State.from(getAsString("state"));
    }

    public void setState(State state) {
        put("state", state == null ? null : state.value());
    }

    /**
     * Column setter, used when the invitee is read from JSON.
     */
    public void setState(String state) {
        State known = State.from(state);
        // Known words are normalized to the lowercase value, e.g. "ACCEPTED" becomes "accepted";
        // an unknown word is stored exactly as given, without trimming.
        put("state", known == null ? state : known.value());
    }

    public boolean isOrganizer() {
        Boolean organizer = getAsBoolean("is_organizer");
        // A missing column and a false value both read as false.
        return organizer != null && organizer;
    }

    public void setIsOrganizer(Boolean isOrganizer) {
        put("is_organizer", isOrganizer);
    }

    //***************************************************
    //* Sync
    //***************************************************

    @Override
    public String[][] getMappingFrom(String objectName) {
        // The same empty table is returned whatever objectName is.
        return jsonToColumnMap;
    }

    @Override
    public void appendExtraDeserializedValues(JSONObject jsonObject, String objectName) {
        // the invitee's keys are its column names
    }

    /**
     * @return {"schedule_item_invitee": {oid, schedule_item_oid, ident, state, is_organizer, ...}}
     */
    @Override
    public JSONObject getSyncable() {
        // The row is wrapped under the key schedule_item_invitee; the inner object is then edited
        // in place, so the returned json carries the edits.
        JSONObject json = AggregateDeserializer.toJSON(this, "schedule_item_invitee");
        JSONObject inner = json == null ? null : json.optJSONObject("schedule_item_invitee");
        if (inner != null) {
            // pk, last_sync and updated_by are left out of the body; all other columns stay.
            inner.remove("pk");
            inner.remove("last_sync");
            inner.remove("updated_by");
            try {
                // Writes the flag as a plain boolean, so a missing column is sent as false instead
                // of null or absent; if the put fails, the error is logged and the json is still
                // returned.
                inner.put("is_organizer", isOrganizer());
            } catch (org.json.JSONException e) {
                CCLogger.error(TAG, "getSyncable", "failed to build the body for " + this, e);
            }
        }
        return json;
    }

    /**
     * Takes over the oid the hub gave the invitee and saves.
     */
    @Override
    public void onSyncSuccess(Object response) {
        JSONObject json = ScheduleItem.responseJSON(response);
        JSONObject inner = json == null ? null : json.optJSONObject("schedule_item_invitee");
        // Both a missing oid and a JSON null oid leave the row untouched, because isNull is true
        // in both cases.
        if (inner != null && !inner.isNull("oid")) {
            String newOid = inner.optString("oid");
            // Saves only when the oid actually changed, so a repeated success with the same oid
            // causes no write.
            if (!TextUtils.isEmpty(newOid) && !newOid.equals(getOid())) {
                try {
                    setOid(newOid);
                    save();
                } catch (Exception e) {
                    CCLogger.error(TAG, "onSyncSuccess", String.format("Error [response=%s]. Error message = %s",
                            response, e.getLocalizedMessage()), e);
                }
            }
        }
    }

    @Override
    public String toString() {
        // Lists the key columns plus state and the organizer flag; the error log in getSyncable
        // prints this text.
        return getFormattedValues("oid", SCHEDULE_ITEM_OID, "ident", "state", "is_organizer");
    }

    //***************************************************
    //* Parcelable
    //***************************************************

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ScheduleItemInvitee> CREATOR = new Parcelable.Creator<ScheduleItemInvitee>() {
        public ScheduleItemInvitee createFromParcel(Parcel in) {
            // Rebuilds the invitee through the Parcel constructor, which passes the parcel to the
            // superclass.
            return new ScheduleItemInvitee(in);
        }

        public ScheduleItemInvitee[] newArray(int size) {
            return new ScheduleItemInvitee[size];
        }
    };
}
