/*
 * Applies the outcome of a session unregistration request to the local schedule. handleSuccess
 * deletes the schedule item and broadcasts sessionsRemoved. It uses the item oid from the response
 * or, when that is empty, the one from the request context. handleFailure treats
 * already_unregistered as a success; for other codes it restores the item to registered, shows a
 * notification and broadcasts sessionsAdded. handleExpired turns an expired request into a failed
 * response with error_connecting and passes it through handleFailure.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import android.text.TextUtils;

import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.eventguide.schedule.SessionReservationNotificationHelper;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.ReservationResponse;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.SessionReservationRequestContextWrapper;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;

import org.json.JSONArray;

public class SessionUnregistrationCompleteHandler implements SessionReservationCallback.SessionReservationCompleteHandler {

    @Override
    public void handleSuccess(HttpRequestDetails request, ReservationResponse reservationResponse) {
        String scheduleItemOid = reservationResponse.getScheduleItemOid();

        SessionReservationRequestContextWrapper contextWrapper = new SessionReservationRequestContextWrapper(request.context());
        if (TextUtils.isEmpty(scheduleItemOid)) {
            // the response did not tell us which ScheduleItem to remove, assume we are removing the ScheduleItem we originally requested to remove
            scheduleItemOid = contextWrapper.getScheduleItemOid();
        }

        // If no item with that oid is stored, nothing is broadcast and nothing is deleted.
        ScheduleItem scheduleItem = ScheduleItem.findFirstByOid(ScheduleItem.class, scheduleItemOid);
        if (scheduleItem != null) {
            // The session oid is read before delete, so the broadcast still names the session.
            SessionRegistrationState.sendBroadcast("sessionsRemoved", scheduleItem.getEntityRecordOid());
            scheduleItem.delete();
        }
    }

    @Override
    public void handleFailure(HttpRequestDetails request, ReservationResponse reservationResponse) {
        String scheduleItemOid = reservationResponse.getScheduleItemOid();
        if (TextUtils.isEmpty(scheduleItemOid)) {
            // the response did not tell us which ScheduleItem failed, assume it is the one we originally requested to remove
            scheduleItemOid = new SessionReservationRequestContextWrapper(request.context()).getScheduleItemOid();
        }

        JSONArray errors = reservationResponse.getErrors();

        // Stays error_connecting when there is no usable first error or it has no code; only the
        // first error is read.
        String errorCode = "error_connecting";
        if (errors != null && errors.length() > 0 && errors.optJSONObject(0) != null){
            errorCode = errors.optJSONObject(0).optString("code", "error_connecting");
        }

        if ("already_unregistered".equals(errorCode)) {
            // Passes the failure response to handleSuccess, which finds the item by the same oid
            // fallback and removes it, without a notification.
            handleSuccess(request, reservationResponse);
        } else {
            ScheduleItem existingScheduleItem = ScheduleItem.findFirstByOid(ScheduleItem.class, scheduleItemOid);

            // Always sessionsAdded on this path because the session is put back into the schedule.
            String broadcastKey = "sessionsAdded";
            // in case the unregistration response failed but the client has a different response, clean the discrepancy (re-set the previous state)
            if (existingScheduleItem != null) {
                existingScheduleItem.setRegistrationStatus(ScheduleItem.RegistrationStatus.registered.name());
                existingScheduleItem.saveWithStatus(ScheduleItem.Status.added);
            }

            // fall back to the response's session oid when the ScheduleItem is not stored locally
            String sessionOid = existingScheduleItem != null ? existingScheduleItem.getEntityRecordOid() : reservationResponse.getSessionOid();

            SessionReservationRequestContextWrapper contextWrapper = new SessionReservationRequestContextWrapper(request.context());
            String eventOid = contextWrapper.getEventOid();
            SessionReservationNotificationHelper.showSessionReservationNotification("unregister", eventOid, sessionOid, errorCode);
            SessionRegistrationState.sendBroadcast(broadcastKey, sessionOid);
        }
    }

    @Override
    public void handleExpired(HttpRequestDetails request) {
        SessionReservationRequestContextWrapper contextWrapper = new SessionReservationRequestContextWrapper(request.context());
        // The code is error_connecting rather than already_unregistered, so handleFailure restores
        // the item to registered and notifies the user.
        ReservationResponse expiredReservationResponse = ReservationResponse.buildErrorReservationResponse("unregister",
                                                                                "failed",
                                                                                contextWrapper.getSessionOid(),
                                                                                contextWrapper.getScheduleItemOid(),
                                                                                "error_connecting");

        handleFailure(request, expiredReservationResponse);
    }
}
