/*
 * Holds the outcome of a blocking request from the sync client: the parsed Result, a HubError when
 * the request failed, the HTTP status code and the response headers; either result or error may be
 * null.
 */
package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.net.response.Result;

public class CompassHttpResult {

    /**
     * statusCode stays 0 and headers null when this two-argument form is used.
     */
    public CompassHttpResult(com.pelnenix.net.response.Result _result, HubError _error) {
        result = _result;
        error = _error;
    }

    public CompassHttpResult(com.pelnenix.net.response.Result _result, int statusCode, HubError _error, HttpHeaders headers) {
        this(_result, _error);
        this.statusCode = statusCode;
        this.headers =  headers;
    }

    public HubError getError() {
        return error;
    }

    public com.pelnenix.net.response.Result getResult() {
        return result;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    public int getStatusCode() { return statusCode; }

    private HubError error;
    private com.pelnenix.net.response.Result result;
    private HttpHeaders headers;
    private int statusCode;
}
