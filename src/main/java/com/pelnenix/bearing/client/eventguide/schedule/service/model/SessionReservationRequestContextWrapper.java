/*
 * Holds everything about one session reservation request in a single JSONObject: the metrics
 * context, the event, session and scheduled item OIDs, the operation and the capacity type, plus
 * counters for status polls and two kinds of error retries. Because all state lives in that
 * object, the wrapper can be turned into JSON with getJsonObject and rebuilt later from it with
 * the JSONObject constructor. The string getters use optString, so a missing key yields an empty
 * string rather than null.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service.model;

import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wrapper for metrics request context so we know what the Session OID was and determine if a user was trying to add
 * or remove. Since these are built when in the Activity and given to the service to process after the Activity is
 * destroyed, this class also provides the benefit of centralizing how much context we need.
 *
 */
public class SessionReservationRequestContextWrapper {

    private static final String TAG = SessionReservationRequestContextWrapper.class.getSimpleName();

    private final JSONObject jsonObject;

    public SessionReservationRequestContextWrapper(String metricsContext,
                                                   String sessionOid,
                                                   String scheduledItemOid,
                                                   String eventOid,
                                                   String reservationOperation,
                                                   String sessionCapacityType) {
        // With org.json, putting a null value removes the key, so a null argument leaves that key
        // absent and its getter returns an empty string.
        jsonObject = new JSONObject();
        try {
            jsonObject.put("metrics", metricsContext);
            jsonObject.put("eventOid", eventOid);
            jsonObject.put("sessionOid", sessionOid);
            jsonObject.put("scheduleItemOid", scheduledItemOid);
            jsonObject.put("operation", reservationOperation);
            jsonObject.put("sessionCapacityType", sessionCapacityType);
        } catch (JSONException jse) {
            // A failure is only logged, so the object keeps whatever keys were put before the
            // failing call.
            CCLogger.error(TAG, "constructor", "Error initializing session reservation request context", jse);
        }
    }

    public SessionReservationRequestContextWrapper(JSONObject jsonObject) {
        // The given object is kept by reference, not copied, so later setter calls also change the
        // caller's object; a null argument gives an empty object where every getter returns its
        // default.
        this.jsonObject = (jsonObject == null) ? new JSONObject() : jsonObject;
    }

    public String getScheduleItemOid() { return jsonObject.optString("scheduleItemOid"); }

    public String getSessionOid() { return jsonObject.optString("sessionOid"); }

    public String getEventOid() { return jsonObject.optString("eventOid"); }

    public String getReservationOperation() { return jsonObject.optString("operation"); }

    public String getSessionCapacityType() { return jsonObject.optString("sessionCapacityType"); }

    public int getNthPolling() {
        // Missing counters read as 0, so a freshly built wrapper starts at the first poll with no
        // retries.
        return jsonObject.optInt("nthPolling", 0);
    }

    public void setNthPolling(int nthPolling) {
        try {
            // Any JSONException from these counter setters is swallowed, leaving the old value in
            // place.
            jsonObject.putOpt("nthPolling", nthPolling);
        } catch (JSONException jse) {}
    }

    public int getNthExternalDependencyRetry() {
        return jsonObject.optInt("nthExDependencyErrorRetrying", 0);
    }

    public void setNthExternalDependencyRetry(int nthRetry) {
        try {
            jsonObject.putOpt("nthExDependencyErrorRetrying", nthRetry);
        } catch (JSONException jse) {}
    }

    public int getNthErrorRetry() {
        return jsonObject.optInt("nthErrorRetrying", 0);
    }

    public void setNthErrorRetry(int nthRetry) {
        try {
            jsonObject.putOpt("nthErrorRetrying", nthRetry);
        } catch (JSONException jse) {}
    }

    /**
     * Only the two error-retry counters are zeroed; the polling count is left as it is.
     */
    public void resetDependencyErrorRetries() {
        try {
            jsonObject.putOpt("nthErrorRetrying", 0);
            jsonObject.putOpt("nthExDependencyErrorRetrying", 0);
        } catch (JSONException jse) {}
    }

    /**
     * This is the live backing object, so changes made through it show up in this wrapper's
     * getters.
     */
    public JSONObject getJsonObject() { return jsonObject; }
}
