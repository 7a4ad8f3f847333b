/*
 * Wraps a single JSONObject that holds a push message's fields and serves as both its in-memory
 * and its stored form. Two constructors build it from fields and stamp the arrival time, either
 * now or as given; one parses a stored string. The getters read back from the same object, so
 * toString and the String constructor round-trip it. toBundle turns it into intent extras and
 * leaves out the arrival time.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.os.Bundle;

import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One push message for an event, as received: the notification's "oid", its "event_oid", the
 * "message" and the "nx" URL it opens, plus "received_at", the device time (ms) it arrived. It is
 * kept per event as the last push received (PreferencesHelper.setLastPushNotification), in the
 * JSON form that toString gives and the String constructor reads back.
 */
public class PushNotification {

    private static final String TAG = PushNotification.class.getSimpleName();

    /**
     * These keys name both the JSON fields and the bundle extras, and PushNotificationService
     * reads OID and EVENT_OID to recognise a push intent.
     */
    static final String OID = "oid";
    static final String EVENT_OID = "event_oid";
    static final String MESSAGE = "message";
    static final String NX_URL = "nx";
    static final String RECEIVED_AT = "received_at";

    private final JSONObject json;

    /**
     * Reads a push saved by toString. Malformed data gives an empty push.
     */
    public PushNotification(String jsonData) {
        JSONObject parsed;
        try {
            parsed = new JSONObject(jsonData);
        } catch (JSONException e) {
            CCLogger.error(TAG, "PushNotification", "Unreadable push data: " + jsonData, e);
            // Falling back to an empty object keeps every getter working: the strings read as null
            // and getReceivedAt reads as 0.
            parsed = new JSONObject();
        }
        json = parsed;
    }

    /**
     * A push that arrives now with the given fields.
     */
    PushNotification(String oid, String eventOid, String message, String nxUrl) {
        this(oid, eventOid, message, nxUrl, System.currentTimeMillis());
    }

    PushNotification(String oid, String eventOid, String message, String nxUrl, long receivedAt) {
        json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null field is simply absent
            // and reads back as null.
            json.put(OID, oid);
            json.put(EVENT_OID, eventOid);
            json.put(MESSAGE, message);
            json.put(NX_URL, nxUrl);
            json.put(RECEIVED_AT, receivedAt);
        } catch (JSONException e) {
            CCLogger.error(TAG, "PushNotification", "Unable to store push fields", e);
        }
    }

    public String getOid() {
        return optString(OID);
    }

    public String getEventOid() {
        return optString(EVENT_OID);
    }

    public String getMessage() {
        return optString(MESSAGE);
    }

    public String getNxUrl() {
        return optString(NX_URL);
    }

    /**
     * @return the device time the push arrived, in ms, or 0 when unknown
     */
    public long getReceivedAt() {
        return json.optLong(RECEIVED_AT, 0L);
    }

    /**
     * The push as the extras of a push intent (see Notification.fromBundle).
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // received_at is not among the extras; PushNotificationService builds the pushes it
        // receives with the current time instead.
        bundle.putString(OID, getOid());
        bundle.putString(EVENT_OID, getEventOid());
        bundle.putString(MESSAGE, getMessage());
        bundle.putString(NX_URL, getNxUrl());
        return bundle;
    }

    private String optString(String key) {
        // optString would turn a JSON null into "null".
        return json.isNull(key) ? null : json.optString(key, null);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
