package com.pelnenix.bearing.client.eventguide.schedule.service.model;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.model.ScheduleItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The status part of the response has the following structure:
 * {
 *      "status": string,
 *      "status_data": {
 *          "status_url": string,
 *          "status_poll_schedule": integer[],
 *          "expires_at": string
 *      }
 * }
 *
 * "status" describes the current state of the request
 *
 * "status_data" provides additional information for polling
 *
 * <p/>
 * The errors part of the response has the following structure:
 * [{
 *      "code": string
 * }]
 *
 * "code" identifies an enum String that describes the error
 *
 */
public class ReservationResponse {

    private String requestStatus;

    private JSONArray errors;

    private String sessionOid;

    private String scheduleItemOid;

    private ScheduleItem scheduleActivity;

    private ReservationStatusPollingInfo pollInfo;

    /** The reservation operation, or null if absent **/
    private String requestAction;

    /**
     * @param jsonToParse a JSON object containing information about a session reservation request
     */
    public ReservationResponse(JSONObject jsonToParse) {
        // isNull is checked first because optString would turn a JSON null into a non-null string;
        // absent or null keys become Java null instead.
        requestStatus = jsonToParse.isNull("status") ? null : jsonToParse.optString("status");
        errors = jsonToParse.optJSONArray("errors");
        sessionOid = jsonToParse.isNull("activity_oid") ? null : jsonToParse.optString("activity_oid");
        scheduleItemOid = jsonToParse.isNull("scheduled_activity_oid") ? null : jsonToParse.optString("scheduled_activity_oid");
        JSONObject scheduleItemJsonObject = jsonToParse.optJSONObject("scheduled_activity");
        if (scheduleItemJsonObject != null) {
            // The nested item is only deserialized when present, so getScheduleActivity stays null
            // for error responses built locally.
            scheduleActivity = (ScheduleItem) AggregateDeserializer.fromPropertyJSON(ScheduleItem.class, "schedule_item", scheduleItemJsonObject);
        }

        JSONObject requestStatusData = jsonToParse.optJSONObject("status_data");
        if (requestStatusData != null) {
            // Polling info exists only when the server sent status_data; callers must handle a
            // null getPollInfo.
            pollInfo = new ReservationStatusPollingInfo(jsonToParse.optJSONObject("status_data"));
        }
        requestAction = jsonToParse.isNull("operation") ? null : jsonToParse.optString("operation");
    }

    public String getRequestStatus() {
        return requestStatus;
    }

    public JSONArray getErrors() {
        return errors;
    }

    public String getSessionOid() {
        return sessionOid;
    }

    public String getScheduleItemOid() {
        return scheduleItemOid;
    }

    public ScheduleItem getScheduleActivity() {
        return scheduleActivity;
    }

    public ReservationStatusPollingInfo getPollInfo() {
        return pollInfo;
    }

    /**
     * @param requestAction the reservation operation to report
     *
     * @param requestStatus the request status to report
     *
     * @param errorCode some sort of error identification code
     */
    public static ReservationResponse buildErrorReservationResponse(
                                    String requestAction, String requestStatus, String sessionOid,
                                    String scheduleItemOid, String errorCode) {
        // Builds a response shaped like a server reply, with a single error entry, so local
        // failures go through the same parsing path.
        JSONObject jsonErrorObject = new JSONObject();
        try {
            jsonErrorObject.put("operation", requestAction);
            jsonErrorObject.put("status", requestStatus);
            final JSONObject errorObjectWrapper = new JSONObject();
            errorObjectWrapper.put("code", errorCode);
            final JSONArray jsonErrorJSONArray = new JSONArray();
            jsonErrorJSONArray.put(errorObjectWrapper);
            jsonErrorObject.put("errors", jsonErrorJSONArray);
            // putOpt leaves the key out when the OID is null, which the constructor then reads
            // back as null.
            jsonErrorObject.putOpt("activity_oid", sessionOid);
            jsonErrorObject.putOpt("scheduled_activity_oid", scheduleItemOid);
        } catch (JSONException je) {
            // If any put fails the whole response is dropped and the method returns null, never a
            // partially filled object.
            jsonErrorObject = null;
        }
        return jsonErrorObject != null ? new ReservationResponse(jsonErrorObject) : null;
    }
}
