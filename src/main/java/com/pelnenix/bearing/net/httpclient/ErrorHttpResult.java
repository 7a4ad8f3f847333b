package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * Encompasses errors in a network call, or in parsing the data returned from the network call.
 *
 * A sub-class of HttpResult which encapsulates errors returned in the request
 * (i.e., from {@link com.android.volley.VolleyError}), or parsing errors, which are both
 * encapsulated in {@link HubError}.
 */
public final class ErrorHttpResult extends HttpResult {

    /**
     * HubError field encapsulating known errors from the request itself, or parsing errors.
     */
    public final HubError error;

    /**
     * The status code is kept apart from the error, so a result can carry both an HTTP status and
     * a HubError.
     */
    public ErrorHttpResult(HubError error, int statusCode) {
        super(statusCode);
        this.error = error;
    }
}
