/*
 * Applies the final outcome of a session registration request to the local schedule and tells the
 * rest of the app about it. handleSuccess stores the schedule activity the server returned, or
 * otherwise marks the existing local item registered, and then broadcasts sessionsAdded.
 * handleFailure reads the first error code. It treats already_registered like a success; for any
 * other code it deletes the local item and, on session_full, marks a limited session full. It then
 * shows a notification and broadcasts the outcome. handleExpired turns an expired request into a
 * failed response with error_connecting and passes it to handleFailure.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.eventguide.schedule.SessionReservationNotificationHelper;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.ReservationResponse;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.SessionReservationRequestContextWrapper;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;

import org.json.JSONArray;

public class SessionRegistrationCompleteHandler implements SessionReservationCallback.SessionReservationCompleteHandler {
    @Override
    public void handleSuccess(HttpRequestDetails request, ReservationResponse reservationResponse) {
        ScheduleItem scheduledActivity = reservationResponse.getScheduleActivity();
        // Looked up by the session oid from the response, so a null result means no local item
        // exists for this session yet.
        ScheduleItem existingScheduleItem = ScheduleItem.findWithRecordOid(reservationResponse.getSessionOid());

        // When the server returns its own schedule activity it replaces the local copy; otherwise
        // the local item is only promoted to registered, and with neither nothing is stored but
        // the broadcast still goes out.
        if (scheduledActivity != null) {
            if (existingScheduleItem != null) {
                // in case the ScheduleItem differs from the ScheduleActivity
                existingScheduleItem.delete();
            }
            scheduledActivity.saveWithStatus(ScheduleItem.Status.added);
        } else if (existingScheduleItem != null) {
            existingScheduleItem.setRegistrationStatus(ScheduleItem.RegistrationStatus.registered.name());
            existingScheduleItem.saveWithStatus(ScheduleItem.Status.added);
        }
        SessionRegistrationState.sendBroadcast("sessionsAdded", reservationResponse.getSessionOid());
    }

    @Override
    public void handleFailure(HttpRequestDetails request, ReservationResponse reservationResponse) {
        JSONArray errors = reservationResponse.getErrors();

        // Stays error_connecting when the response has no errors, the first error is not an
        // object, or it has no code; only the first error is read.
        String errorCode = "error_connecting";
        if (errors != null && errors.length() > 0 && errors.optJSONObject(0) != null){
            errorCode = errors.optJSONObject(0).optString("code", "error_connecting");
        }

        final ScheduleItem existingScheduleItem = ScheduleItem.findWithRecordOid(reservationResponse.getSessionOid());

        String broadcastKey = "sessionsRemoved";
        if ("already_registered".equals(errorCode)) { // in case the registration response failed but the client has a different response, clean the discrepancy
            broadcastKey = "sessionsAdded";

            // Same storing rules as handleSuccess, but unlike that path the user still gets the
            // notification below with the already_registered code.
            ScheduleItem scheduledActivity = reservationResponse.getScheduleActivity();
            if (scheduledActivity != null) {
                // in case the ScheduleItem differs from the ScheduleActivity
                if (existingScheduleItem != null) {
                    existingScheduleItem.delete();
                }
                scheduledActivity.saveWithStatus(ScheduleItem.Status.added);
            } else if (existingScheduleItem != null) {
                existingScheduleItem.setRegistrationStatus(ScheduleItem.RegistrationStatus.registered.name());
                existingScheduleItem.saveWithStatus(ScheduleItem.Status.added);
            }
        } else {
            // For any other code the local item is removed, so the schedule no longer shows the
            // session and sessionsRemoved is broadcast.
            if (existingScheduleItem != null) {
                existingScheduleItem.delete();
            }

            if ("session_full".equals(errorCode)) { // mark a limited-capacity session as full locally
                Session session = Session.findFirstByOid(Session.class, reservationResponse.getSessionOid());
                // Only a stored session whose capacity type is limited is marked full; an unknown
                // or unlimited session gets no sessionsFull broadcast.
                if (session != null && "limited".equals(session.getCapacityType())) {
                    session.setUpdatedBy("C");
                    session.setSessionState("full");
                    session.save();
                    SessionRegistrationState.sendBroadcast("sessionsFull", reservationResponse.getSessionOid());
                }
            }
        }

        // The notification runs on every failure path, already_registered included, using the
        // event oid carried in the request context.
        SessionReservationRequestContextWrapper contextWrapper = new SessionReservationRequestContextWrapper(request.context());
        String eventOid = contextWrapper.getEventOid();
        SessionReservationNotificationHelper.showSessionReservationNotification("register", eventOid, reservationResponse.getSessionOid(), errorCode);
        SessionRegistrationState.sendBroadcast(broadcastKey, reservationResponse.getSessionOid());
    }

    @Override
    public void handleExpired(HttpRequestDetails request) {
        SessionReservationRequestContextWrapper contextWrapper = new SessionReservationRequestContextWrapper(request.context());
        // With status failed and code error_connecting, handleFailure takes its delete path, so
        // the local item is removed and sessionsRemoved is broadcast.
        ReservationResponse expiredReservationResponse = ReservationResponse.buildErrorReservationResponse("register",
                "failed",
                contextWrapper.getSessionOid(),
                contextWrapper.getScheduleItemOid(),
                "error_connecting");

        handleFailure(request, expiredReservationResponse);
    }
}
