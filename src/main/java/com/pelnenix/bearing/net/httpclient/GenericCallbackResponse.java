/*
 * Immutable holder: the three public final fields are set once in the constructor, and headers or
 * result are null whenever the caller passes null.
 */
package com.pelnenix.bearing.net.httpclient;

/**
 * A finished HTTP response: status code, headers and the body converted to T.
 */
public class GenericCallbackResponse<T> {

    public final int statusCode;
    public final HttpHeaders headers;
    public final T result;

    public GenericCallbackResponse(int statusCode, HttpHeaders headers, T result) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.result = result;
    }
}
