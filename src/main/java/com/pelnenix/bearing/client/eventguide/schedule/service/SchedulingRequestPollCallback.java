package com.pelnenix.bearing.client.eventguide.schedule.service;

import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.schedule.service.model.SessionReservationRequestContextWrapper;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retries a failed status poll. A 424 carrying a hub error message follows the server's poll
 * schedule; any other error follows the local error retry schedule. Each branch resets the other's
 * counter, so switching between them starts that schedule from the beginning.
 */
public class SchedulingRequestPollCallback extends SessionReservationCallback {

    /**
     * One retry 8 seconds after a non-dependency error; once the counter reaches 1, polling stops.
     */
    private static final long[] errorRetryingSchedule = { 8000 };

    /**
     * Schedules a retry of the status poll after an error.
     * A 424 response carrying a poll schedule is retried following that schedule;
     * any other error is retried following the default error retry schedule.
     */
    @Override
    public void onBackgroundError(HttpRequestDetails request, ErrorHttpResult result) {
        SessionReservationRequestContextWrapper contextWrapper = new SessionReservationRequestContextWrapper(request.context());

        String hubErrorAsString = null;
        if (result.error != null) {
            hubErrorAsString = result.error.getHubErrorMessage();
        }

        // 424 is the error code for 'Failed Dependency'
        if (result.statusCode == 424 && !TextUtils.isEmpty(hubErrorAsString)) {
            // we need to reset errorRetry to zero since we are now following the poll_schedule
            contextWrapper.setNthErrorRetry(0);

            try {
                int nthExternalDependencyRetry = contextWrapper.getNthExternalDependencyRetry();
                JSONObject dependencyErrorData = JSONObjectInstrumentation.init(hubErrorAsString);
                JSONArray pollFrequency = dependencyErrorData.optJSONArray("status_poll_schedule");
                // When the schedule is missing or already used up, nothing is scheduled and
                // polling for this url ends.
                if ((pollFrequency != null) && (nthExternalDependencyRetry < pollFrequency.length())) {
                    contextWrapper.setNthExternalDependencyRetry(nthExternalDependencyRetry + 1);
                    // The delay comes from the server schedule. For [1000, 5000] the first 424
                    // waits 1000 ms and the second 5000 ms; a non-numeric entry gives 0, an
                    // immediate poll.
                    SessionSchedulingPollingManager.getInstance().schedulePoll(request.url(), null, contextWrapper.getJsonObject(), pollFrequency.optInt(nthExternalDependencyRetry, 0));
                }
            } catch (JSONException e) {
                // if, for some reason, the data coming in the error response is not json, just bail
            }

        } else {
            // we need to reset externalDependencyErrorRetry to zero since we are now following the errorRetry_schedule
            contextWrapper.setNthExternalDependencyRetry(0);

            int nthErrorRetry = contextWrapper.getNthErrorRetry();

            // The counter is stored in the request context, so it carries over into the next
            // poll's context through getJsonObject().
            if (nthErrorRetry < getDefaultErrorRetrySchedule().length) {
                contextWrapper.setNthErrorRetry(nthErrorRetry + 1);
                SessionSchedulingPollingManager.getInstance().schedulePoll(request.url(), null, contextWrapper.getJsonObject(), getDefaultErrorRetrySchedule()[nthErrorRetry]);
            }
        }
    }

    private long[] getDefaultErrorRetrySchedule() {
        return errorRetryingSchedule;
    }
}
