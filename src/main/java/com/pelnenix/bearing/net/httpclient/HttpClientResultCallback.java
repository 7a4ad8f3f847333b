/*
 * The client implements nothing here; it only calls these methods. Implementers cannot count on
 * didStartRequest coming before a finish call, and a status code of 0 marks a missing response,
 * not a real HTTP code.
 */
package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * Receives the outcome of an asynchronous HTTP call made through {@link CompassHttpClient}.
 *
 * didStartRequest is called when a request is handed to the queue (only some clients call it),
 * then exactly one of didFinishRequest or didFinishWithError.
 *
 * @param <T> type of the result: the body as a String for the JSON clients, byte[] for file
 *            downloads.
 */
public interface HttpClientResultCallback<T> {

    void didStartRequest();

    /**
     * @param statusCode HTTP status of the response, or 0 when no response object arrived
     * @param headers    the response headers, may be null
     * @param result     the converted response body
     */
    void didFinishRequest(int statusCode, HttpHeaders headers, T result);

    /**
     * Failure arrives as a HubError alone, so no status code, headers or result come with it.
     */
    void didFinishWithError(HubError error);
}
