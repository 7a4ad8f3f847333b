/*
 * Builds and sends the POST that asks the server to register the user for a session, as the
 * registration case of the reservation task it extends; the server's reply is handled by
 * SessionReservationCallback.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionRegistrationTask extends SessionReservationTask {
    private static final String TAG = SessionRegistrationTask.class.getSimpleName();

    public SessionRegistrationTask(SessionSchedulingRequest sessionSchedulingRequest) {
        super(sessionSchedulingRequest);
    }

    @Override
    protected JSONObject buildSessionRequestJSONBody(Session session, ScheduleItem pendingScheduleItem) {
        // The body holds only the session oid under activity_oid; the pending schedule item is not
        // used. If put throws, the error is logged and the empty body is still returned.
        JSONObject jsonBody = new JSONObject();

        // add the activity oid
        try {
            jsonBody.put("activity_oid", session.getOid());
        } catch (JSONException e) {
            CCLogger.error(TAG, "buildSessionRequestJSONBody", "Error adding activity oid to request body", e);
        }

        return jsonBody;
    }

    @Override
    protected String getRequestUrl(Session session, ScheduleItem scheduleItem) {
        // The URL is the same for every session; which session is meant travels only in the body.
        return new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SESSION_REGISTRATION_URL).toString();
    }

    @Override
    protected void dispatch(String url, JSONObject jsonBody, JSONObject jsonContext) {
        CompassHttpClient.getInstance().post(url, jsonBody, jsonContext)
                .dispatch(SessionReservationCallback.class);
    }
}
