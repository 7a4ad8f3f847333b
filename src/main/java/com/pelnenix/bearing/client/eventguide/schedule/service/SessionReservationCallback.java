/*
 * Handles the server's replies to session registration and unregistration requests and to their
 * status polls. Each reply is first checked against the currently selected event, then its request
 * status picks the path: pending schedules another poll through SessionSchedulingPollingManager,
 * success and failure go to the operation's complete handler, and expired goes to that handler's
 * handleExpired. Transport errors are turned into a failed response so the same handleFailure
 * runs. Per-request state such as the operation, the oids and the poll counters lives in the
 * request's JSON context and is read and updated through SessionReservationRequestContextWrapper.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import android.text.TextUtils;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.ReservationResponse;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.ReservationStatusPollingInfo;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.SessionReservationRequestContextWrapper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.net.httpclient.AsyncDispatchCallback;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterValue;

import org.json.JSONArray;

public class SessionReservationCallback extends AsyncDispatchCallback {

    private static final String TAG = SessionReservationCallback.class.getSimpleName();

    /**
     * Implemented once per operation; getReservationCompleteHandler picks the implementation from
     * the operation string in the request context.
     */
    public interface SessionReservationCompleteHandler {
        void handleSuccess(HttpRequestDetails request, ReservationResponse reservationResponse);
        void handleFailure(HttpRequestDetails request, ReservationResponse reservationResponse);
        void handleExpired(HttpRequestDetails request);
    }

    @Override
    public void onBackgroundComplete(HttpRequestDetails request, JsonHttpResult result) {
        // Replies for an event other than the selected one are ignored entirely, so after
        // switching events their results no longer touch the local schedule.
        if (shouldProceed(request)) {
            ReservationResponse reservationResponse = new ReservationResponse(result.json);
            SessionReservationRequestContextWrapper contextWrapper = new SessionReservationRequestContextWrapper(request.context());

            // get the appropriate action handler (either SessionRegistrationCompleteHandler or SessionUnregistrationCompleteHandler)
            SessionReservationCompleteHandler reservationCompleteHandler = getReservationCompleteHandler(contextWrapper.getReservationOperation());

            // Any status other than pending, success or expired, including an unknown one, falls
            // into the failed branch.
            switch (reservationResponse.getRequestStatus()) {
                case "pending":
                    handlePendingRequest(request, reservationResponse);
                    break;
                case "success":
                    reservationCompleteHandler.handleSuccess(request, reservationResponse);
                    break;
                case "expired":
                    handleExpiredRequest(request);
                    break;
                case "failed":
                // The failed branch first lets the handler apply the failure and then logs the
                // first error code as a metric.
                default:
                    reservationCompleteHandler.handleFailure(request, reservationResponse);

                    // we also want to record the reason why the request failed
                    logRequestFailedWithSpecificReasonMetric(contextWrapper, reservationResponse);
            }
        }
    }

    /**
     * Keeps a pending request alive by scheduling the next poll of its status URL, taking the
     * delay from the server's poll schedule and storing the position in that schedule in the
     * context.
     */
    private void handlePendingRequest(HttpRequestDetails request, ReservationResponse reservationResponse) {
        // poll the status url to get the outcome of the reservation
        ReservationStatusPollingInfo pollInfo = reservationResponse.getPollInfo();
        // Without poll info only an error is logged and no further poll is scheduled for this
        // request.
        if (pollInfo == null) {
            CCLogger.error(TAG, "handlePendingRequest", "Error grabbing the polling info. Please check with the server team");
        } else {
            SessionReservationRequestContextWrapper contextWrapper = new SessionReservationRequestContextWrapper(request.context());

            // We need to reset this so that we keep retrying our short-poll after there was an error with one of our dependencies.
            contextWrapper.resetDependencyErrorRetries();

            // The status URL is saved on the local item so the polling manager can poll it again
            // from the stored items when it is reinitialized.
            ScheduleItem pendingScheduleItem = ScheduleItem.findWithRecordOid(contextWrapper.getSessionOid());
            if (pendingScheduleItem != null){
                pendingScheduleItem.setRegistrationStatusUrl(pollInfo.getStatusUrl());
                pendingScheduleItem.save();
            }

            // check if we already exceeded the poll schedule or the poll schedule is past the expiration.
            int nthPolling = contextWrapper.getNthPolling();
            long[] pollSchedule = pollInfo.getStatusPollSchedule();
            // Example: with schedule [1000, 3000] and nthPolling 0, this poll waits 1000 ms and
            // stores 1; the next pending reply waits 3000 ms and stores 2; a third pending reply
            // finds 2 not below the length and schedules nothing.
            if (nthPolling < pollSchedule.length){
                long delaysMillis = pollSchedule[nthPolling];

                // if the poll reaches the expiration, we have to stop polling
                if (System.currentTimeMillis() > pollInfo.getExpiresAt()) {
                    // we set this so the loop won't retry
                    contextWrapper.setNthPolling(pollSchedule.length);
                } else {
                    contextWrapper.setNthPolling(++nthPolling);
                }
                // The delay chosen above is used even once expired; because the counter was then
                // set to the schedule length, the reply to this poll lands in the expiry branch
                // below.
                SessionSchedulingPollingManager.getInstance().schedulePoll(pollInfo.getStatusUrl(), null, contextWrapper.getJsonObject(), delaysMillis);
            } else if (System.currentTimeMillis() > pollInfo.getExpiresAt()) { // the reservation expired
                handleExpiredRequest(request);
            }

        }
    }

    /**
     * Hands the expiry to the operation's handler, which reports it as a failure, and then logs
     * the expired reason metric.
     */
    private void handleExpiredRequest(HttpRequestDetails request) {
        SessionReservationRequestContextWrapper contextWrapper = new SessionReservationRequestContextWrapper(request.context());

        SessionReservationCompleteHandler reservationCompleteHandler = getReservationCompleteHandler(contextWrapper.getReservationOperation());
        // Show an alert to the user indicating that their request is expired.
        reservationCompleteHandler.handleExpired(request);

        AnalyticsEngine.logSessionEnrollmentRequestError(TrackedParameterValue.EVENT_SCHEDULE_ITEM_REASON_EXPIRED.toString(), contextWrapper.getReservationOperation(), contextWrapper.getSessionCapacityType(), contextWrapper.getSessionOid());
    }

    /**
     * Logs the first error's code as the failure reason; the code is null when the response has no
     * usable first error.
     */
    private void logRequestFailedWithSpecificReasonMetric(SessionReservationRequestContextWrapper contextWrapper, ReservationResponse reservationResponse) {
        JSONArray errors = reservationResponse.getErrors();

        String errorCode = null;
        if (errors != null && errors.length() > 0 && errors.optJSONObject(0) != null){
            errorCode = errors.optJSONObject(0).optString("code", null);
        }
        AnalyticsEngine.logSessionEnrollmentRequestError(errorCode, contextWrapper.getReservationOperation(), contextWrapper.getSessionCapacityType(), contextWrapper.getSessionOid());
    }

    @Override
    public void onBackgroundError(HttpRequestDetails request, ErrorHttpResult result) {
        if (shouldProceed(request)) {
            // Without a context there is no operation or oid to report, so the error is dropped.
            if (request.context() == null) return;

            String errorMessage = null;

            boolean isNetworkConnectivityError = false;
            if (result.error != null) {
                // The four connectivity cases fall through to the default break and only set the
                // flag; every other status code leaves it false.
                switch (result.error.getStatusCode()){
                    case DEVICE_OFFLINE:
                    case GATEWAY_TIMEOUT:
                    case NETWORK_REQUEST_TIMEOUT:
                    case CONNECT_EXCEPTION:
                        isNetworkConnectivityError = true;
                    default:
                        break;
                }
            }

            SessionReservationRequestContextWrapper contextWrapper = new SessionReservationRequestContextWrapper(request.context());

            // we record the metric alerting us on why the request failed.
            AnalyticsEngine.logSessionEnrollmentRequestError(TrackedParameterValue.EVENT_SCHEDULE_ITEM_REASON_GENERIC.toString(), contextWrapper.getReservationOperation(), contextWrapper.getSessionCapacityType(), contextWrapper.getSessionOid());

            String responseRequestStatus;

            String responseSessionOid = null;
            String responseScheduleItemOid = null;

            // Register responses name the session oid and every other operation the schedule item
            // oid, matching what each handler reads; the message is error_connecting for
            // connectivity errors and unknown_failure otherwise.
            switch (contextWrapper.getReservationOperation()) {
                case "register":
                    responseSessionOid = contextWrapper.getSessionOid();
                    errorMessage = isNetworkConnectivityError ? "error_connecting" : "unknown_failure";
                    break;
                case "unregister":
                default:
                    responseScheduleItemOid = contextWrapper.getScheduleItemOid();
                    errorMessage = isNetworkConnectivityError ? "error_connecting" : "unknown_failure";
            }

            responseRequestStatus = "failed";

            // get the appropriate action handler (either SessionRegistrationCompleteHandler or SessionUnregistrationCompleteHandler)
            SessionReservationCompleteHandler reservationCompleteHandler = getReservationCompleteHandler(contextWrapper.getReservationOperation());

            // Building a failed response makes a transport error look like a server-side failure,
            // so the handler's normal failure handling runs.
            ReservationResponse noConnectionErrorReservation = ReservationResponse.buildErrorReservationResponse(contextWrapper.getReservationOperation(), responseRequestStatus, responseSessionOid, responseScheduleItemOid, errorMessage);
            reservationCompleteHandler.handleFailure(request, noConnectionErrorReservation);
        }
    }

    /**
     * True only when the event oid in the context equals the selected event oid; TextUtils.equals
     * also counts two nulls as equal.
     */
    private boolean shouldProceed(HttpRequestDetails request) {
        SessionReservationRequestContextWrapper contextWrapper = new SessionReservationRequestContextWrapper(request.context());

        // if the eventOid passed in the request's context is different from the currently selected EventGuide, stop
        return TextUtils.equals(contextWrapper.getEventOid(), Event.getSelectedEventOid());
    }

    /**
     * Returns a new handler on each call for register or unregister; an empty or unknown operation
     * yields null, the unknown one with a warning.
     */
    SessionReservationCompleteHandler getReservationCompleteHandler(String reservationOperation) {
        SessionReservationCompleteHandler handler = null;

        if (!TextUtils.isEmpty(reservationOperation)) {
            switch (reservationOperation) {
                case "register":
                    handler = new SessionRegistrationCompleteHandler();
                    break;
                case "unregister":
                    handler = new SessionUnregistrationCompleteHandler();
                    break;
                default:
                    CCLogger.warn(TAG, "getReservationCompleteHandler", "unrecognized operation: " + reservationOperation);
            }
        }

        return handler;
    }
}
