package com.pelnenix.bearing.net.httpclient;

/**
 * A result from an HTTP request.
 *
 */
public class HttpResult {
    /**
     * Raw HTTP status; subclasses may carry a synthetic value such as 0 when no response was
     * received.
     */
    public final int statusCode;

    protected HttpResult(int statusCode) {
        this.statusCode = statusCode;
    }
}
