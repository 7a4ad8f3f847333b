package com.pelnenix.bearing.client.eventguide.schedule.service.model;

import org.joda.time.Instant;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The status data information has the following structure:
 * {
 *    "status_url": string,
 *    "status_poll_schedule": integer[],
 *    "expires_at": string
 * }
 *
 * "status_url" denotes the URI for getting the status of a submitted request
 *
 * "status_poll_schedule" an array of values which describes how often
 * the client should make calls to the status url
 *
 * "expires_at" denotes the time at which the status data will expire
 */
public class ReservationStatusPollingInfo {

    private String statusUrl;

    private long[] statusPollSchedule;

    private long expiresAt;

    public ReservationStatusPollingInfo(JSONObject jsonToParse) {
        statusUrl = jsonToParse.optString("status_url");
        final JSONArray jsonStatusPollSchedule = jsonToParse.optJSONArray("status_poll_schedule");
        // An absent or empty schedule leaves statusPollSchedule null rather than a zero-length
        // array.
        if (jsonStatusPollSchedule != null && jsonStatusPollSchedule.length() > 0) {
            final int length = jsonStatusPollSchedule.length();
            statusPollSchedule = new long[length];
            for (int i = 0; i < length; i++) {
                // optLong yields 0 for entries that are not numbers, so a malformed entry becomes
                // a zero interval.
                statusPollSchedule[i] = jsonStatusPollSchedule.optLong(i);
            }
        }
        final String expiresAtISO8601 = jsonToParse.optString("expires_at");
        // expires_at is required: a missing value gives an empty string, which Instant.parse
        // rejects with an exception, so a ReservationResponse with status_data but no valid
        // timestamp cannot be built.
        expiresAt = Instant.parse(expiresAtISO8601).getMillis();
    }

    public String getStatusUrl() {
        return statusUrl;
    }

    public long[] getStatusPollSchedule() {
        return statusPollSchedule;
    }

    public long getExpiresAt() {
        return expiresAt;
    }
}
