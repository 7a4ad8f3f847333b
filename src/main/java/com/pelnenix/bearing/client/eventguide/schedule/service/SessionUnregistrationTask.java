/*
 * Sends a session unregistration to the server by overriding three of the base reservation task's
 * hooks. No JSON body is built, the URL is the unregistration endpoint with the scheduled item's
 * OID appended, and the request goes out as an HTTP DELETE whose reply is handled by
 * SessionReservationCallback.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;

import org.json.JSONObject;

/**
 * SessionUnregistrationTask - A task that sends an unregistration request to
 *    the server
 *
 */
public class SessionUnregistrationTask extends SessionReservationTask {

    public SessionUnregistrationTask(final SessionSchedulingRequest request) {
        super(request);
    }

    @Override
    protected JSONObject buildSessionRequestJSONBody(Session session, ScheduleItem scheduleItem) {
        /*
            No JSON body is required for a DELETE request
         */
        return null;
    }

    @Override
    protected String getRequestUrl(Session session, ScheduleItem scheduleItem) {
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SESSION_UNREGISTRATION_URL);
        // The scheduled item is named only by this appended path segment, so scheduleItem must be
        // non-null when this is called.
        uriBuilder.appendPath(scheduleItem.getOid());

        return uriBuilder.toString();
    }

    @Override
    protected void dispatch(final String url, final JSONObject requestBody, final JSONObject metricsContext) {
        // The DELETE is built on the shared client instance and dispatched straight away, with the
        // reply routed to SessionReservationCallback.
        CompassHttpClient.getInstance()
                .delete(url, requestBody, metricsContext).dispatch(SessionReservationCallback.class);
    }

}
