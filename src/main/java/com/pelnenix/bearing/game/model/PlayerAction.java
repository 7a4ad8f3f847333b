/*
 * Records one user action for the game as a JSON object holding an action uuid, trigger name and
 * timestamp, built from a Trigger, a stored row or a JSON string. save inserts it into the
 * player_actions table together with the owning event and player uuid. Only the JSON-string
 * constructor sets those two; the other constructors leave them null. Trigger stamps the current
 * time in GMT when created, and TriggerName is passed through parcels by its ordinal.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.game.content.GameContentProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerAction extends JSONObject {
    private String eventOid;
    private String playerUUID;

    public PlayerAction(String jsonString, String eventOid, String playerUUID) throws JSONException {
        super(jsonString);
        this.eventOid = eventOid;
        this.playerUUID = playerUUID;
    }

    public PlayerAction(Trigger trigger) throws JSONException {
        this(null, trigger);
    }

    /**
     * A null or empty actionUUID gets a random UUID, while passing an existing one keeps the
     * action's identity.
     */
    public PlayerAction(String actionUUID, Trigger trigger) throws JSONException {
        put("uuid", TextUtils.isEmpty(actionUUID) ? UUID.randomUUID().toString() : actionUUID);
        put("trigger_name", trigger.getName());
        put("triggered_at", trigger.getDate());
    }

    public PlayerAction(ContentValues contentValues) throws JSONException {
        // Uses the stored row's uuid, trigger name and time; the event and player uuid stay null.
        put("uuid", contentValues.get("uuid"));
        put("trigger_name", contentValues.get("trigger_name"));
        put("triggered_at", contentValues.get("triggered_at"));
    }

    public String getPlayerUUID() {
        return playerUUID;
    }

    public String getEventOid() {
        return eventOid;
    }

    /**
     * Throws IllegalArgumentException for a null resolver. A missing uuid, trigger_name or
     * triggered_at raises JSONException, which is caught and returns false; otherwise it returns
     * true once insert returns.
     */
    public boolean save(ContentResolver contentResolver) {

        if (contentResolver == null) {
            throw new IllegalArgumentException();
        }

        boolean ok = false;
        try {
            ContentValues contentValues = new ContentValues(5);
            contentValues.put("event_oid", getEventOid());
            contentValues.put("player_uuid", getPlayerUUID());
            contentValues.put("uuid", getString("uuid"));
            contentValues.put("trigger_name", getString("trigger_name"));
            contentValues.put("triggered_at", getString("triggered_at"));
            contentResolver.insert(GameContentProvider.getUri("player_actions"), contentValues);
            ok = true;
        } catch (JSONException e) {
        }
        return ok;
    }

    public static class Trigger {

        private String date;
        private TriggerName name;

        public Trigger(TriggerName triggerName) {
            initDate();
            this.name = triggerName;
        }

        /**
         * Formats the time as year-month-day, a literal T, hour:minute:second and a literal Z, in
         * GMT; Locale.US keeps the digits ASCII. It is public, so a trigger can be restamped.
         */
        public void initDate() {
            Calendar cal = getCalendar();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            this.date = simpleDateFormat.format(cal.getTime());
        }

        public String getDate() {
            return date;
        }

        public String getName() {
            // Returns the constant's declared name, e.g. TAKE_NOTE gives "TAKE_NOTE".
            return name.name();
        }

        /**
         * The only source of the time for initDate, so a subclass can override it to control the
         * stamp.
         */
        protected Calendar getCalendar() {
            return Calendar.getInstance();
        }

    }

    /**
     * Parcelled as its ordinal, so writer and reader must share the same constant order.
     */
    public static enum TriggerName implements Parcelable {
        ACCEPT_APPOINTMENT,
        ACTIVITY_FEED_POST_PHOTO,
        ADD_PERSONAL_APPT,
        ADD_SESSION,
        BOOKMARK_PAGE,
        MAKE_CONNECTION,
        RATE_SESSION,
        RECEIVE_MESSAGE,
        SEND_CONTACT_REQUEST,
        SEND_MESSAGE,
        SIGNUP_LOGIN,
        SOCIAL_SHARE,
        TAKE_NOTE,
        TAKE_POLL,
        TAKE_SURVEY,
        TAP_BANNER,
        VIEW_ACTIVITY_FEED,
        VIEW_ATTENDEE_LIST,
        VIEW_ATTENDEE_PROFILE,
        VIEW_EVENT_GUIDE,
        VIEW_ORG_DETAIL,
        VIEW_SCHEDULE,
        VIEW_SESSION_DETAIL,
        VIEW_SPEAKER_DETAIL,
        VIEW_SPONSOR_DETAIL,
        VIEW_YOUR_PROFILE;

        public static final Parcelable.Creator<TriggerName> CREATOR
                = new Parcelable.Creator<TriggerName>() {
            public TriggerName createFromParcel(Parcel in) {
                // Indexes values() with the read int; an out-of-range value throws
                // ArrayIndexOutOfBoundsException.
                return TriggerName.values()[in.readInt()];
            }

            public TriggerName[] newArray(int size) {
                return new TriggerName[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
