/*
 * Runs the device side of a seat reservation change, before the server is asked. doInBackground
 * marks the schedule item as pending, broadcasts that the session is pending and logs the action.
 * It then calls dispatch with the url, body and context. Subclasses supply the url, the body and
 * the transport, and always receive a schedule item already saved as pending. onPostExecute fails
 * the request only when nothing was sent. The request object is the only state, and both steps
 * read it.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import android.os.AsyncTask;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.SessionReservationRequestContextWrapper;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;

import org.json.JSONObject;

/**
 * Base task of a seat reservation change on the server. Off the main thread it marks the session's
 * schedule item as pending (creating it when registering), tells listeners the change is pending,
 * and sends the request built by the subclass; {@link SessionReservationCallback} handles the
 * answer.
 */
public abstract class SessionReservationTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = SessionReservationTask.class.getSimpleName();

    /**
     * This may be null; doInBackground and onPostExecute both check it before use.
     */
    private final SessionSchedulingRequest request;

    public SessionReservationTask(SessionSchedulingRequest sessionSchedulingRequest) {
        request = sessionSchedulingRequest;
    }

    /**
     * @param session      the session to reserve or give up
     * @param scheduleItem the session's schedule item, already marked pending
     * @return the body of the request, or null for none
     */
    protected abstract JSONObject buildSessionRequestJSONBody(Session session, ScheduleItem scheduleItem);

    /**
     * @param session      the session to reserve or give up
     * @param scheduleItem the session's schedule item, already marked pending
     * @return the url the request goes to
     */
    protected abstract String getRequestUrl(Session session, ScheduleItem scheduleItem);

    /**
     * Sends the request; the answer must go to {@link SessionReservationCallback}.
     */
    protected abstract void dispatch(String url, JSONObject jsonBody, JSONObject jsonContext);

    /**
     * @return false when there was nothing to send (no session, or no schedule item to give up)
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        Session session = request == null ? null : request.getSession();
        if (session == null) {
            return false;
        }

        ScheduleItem scheduleItem;
        // Registering always yields a schedule item, built or reused, so only the unregister
        // branch can stop here.
        if (request.isIntendingToRegister()) {
            scheduleItem = buildPendingRegistration(session);
        } else {
            // Only an item on the schedule can be given up; its oid addresses the request.
            scheduleItem = ScheduleItem.scheduleItemForActivity(session);
            if (scheduleItem == null) {
                CCLogger.warn(TAG, "doInBackground", "no schedule item to unregister for session " + session.getOid());
                return false;
            }
            // Saved before the pending broadcast goes out, so anything reading the item in
            // response already finds it pending.
            scheduleItem.setRegistrationStatus(ScheduleItem.RegistrationStatus.pending_unregistration.name());
            scheduleItem.save();
        }

        SessionRegistrationState.sendBroadcast("sessionsPending", session.getOid());

        String operation = request.getReservationOperation();
        // Packs the metric context, both oids, the event, the operation and the capacity type into
        // the JSON handed to dispatch alongside the body.
        SessionReservationRequestContextWrapper contextWrapper = new SessionReservationRequestContextWrapper(
                request.getMetricContext(),
                session.getOid(),
                scheduleItem.getOid(),
                request.getEventOid(),
                operation,
                session.getCapacityType());

        // A metric context string that matches no TrackedParameterContext is logged with a null
        // context rather than failing.
        AnalyticsEngine.logSessionEnrollmentAction(findTrackedContext(request.getMetricContext()), operation,
                session.getCapacityType(), session.getOid());

        // The url and body are built only after the item was saved, so the subclass sees the item
        // as stored.
        dispatch(getRequestUrl(session, scheduleItem),
                buildSessionRequestJSONBody(session, scheduleItem),
                contextWrapper.getJsonObject());
        return true;
    }

    /**
     * When nothing was sent, the request fails, which puts the schedule button back as it was.
     */
    @Override
    protected void onPostExecute(Boolean sent) {
        // Only an unsent task that has a session takes the failure path; with no request or no
        // session there is nothing to restore.
        if (!Boolean.TRUE.equals(sent) && request != null && request.getSession() != null) {
            request.onRequestFailed();
        }
    }

    /**
     * Saves the session's schedule item (reusing the row of an earlier item of the session) as
     * added and pending registration, so it stays off My Schedule until the server confirms it.
     */
    private ScheduleItem buildPendingRegistration(Session session) {
        ScheduleItem scheduleItem = new ScheduleItem();
        scheduleItem.setEntityRecordOid(session.getOid());
        scheduleItem.setEntityTableName(Session.TABLE_NAME);
        scheduleItem.setName(session.getName());
        scheduleItem.setLocation(session.getLocationName());

        // Coordinates are copied only when the session's location row exists. A missing coordinate
        // is left unset, and a present one is stored as text, so 12.5 becomes "12.5".
        Location location = SyncObject.findFirstByOid(Location.class, session.getLocationOid());
        if (location != null) {
            if (location.getLongitude() != null) {
                scheduleItem.setLongitude(Double.toString(location.getLongitude()));
            }
            if (location.getLatitude() != null) {
                scheduleItem.setLatitude(Double.toString(location.getLatitude()));
            }
        }

        scheduleItem.copyDateValueFromSyncObject(session, "start_datetime", "start_datetime");
        scheduleItem.copyDateValueFromSyncObject(session, "end_datetime", "end_datetime");

        // Taking the id and oid of an item already recorded for this session points the save at
        // that row, so a second item for the same session is not added.
        ScheduleItem existingItem = ScheduleItem.findWithRecordOid(session.getOid());
        if (existingItem != null) {
            scheduleItem.setId(existingItem.getId());
            scheduleItem.setOid(existingItem.getOid());
        }

        scheduleItem.setRegistrationStatus(ScheduleItem.RegistrationStatus.pending_registration.name());
        scheduleItem.saveWithStatus(ScheduleItem.Status.added);
        return scheduleItem;
    }

    /**
     * @return the tracked context whose wire string is the given one, or null
     */
    private static TrackedParameterContext findTrackedContext(String metricContext) {
        // A linear scan comparing each constant's toString with the given string; no match,
        // including a null string, gives null.
        for (TrackedParameterContext context : TrackedParameterContext.values()) {
            if (context.toString().equals(metricContext)) {
                return context;
            }
        }
        return null;
    }
}
