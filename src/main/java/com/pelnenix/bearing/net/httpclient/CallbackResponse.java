/*
 * Fixes the body type to String and passes all three values straight to the parent constructor.
 */
package com.pelnenix.bearing.net.httpclient;

/**
 * A finished HTTP response whose body was decoded to a String.
 */
public class CallbackResponse extends GenericCallbackResponse<String> {

    public CallbackResponse(int statusCode, HttpHeaders headers, String result) {
        super(statusCode, headers, result);
    }
}
