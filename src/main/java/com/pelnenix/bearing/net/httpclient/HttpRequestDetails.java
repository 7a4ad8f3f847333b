/*
 * A read-only description of a request: a client can read these four values each time it sends, so
 * the same request can be rebuilt and sent again from them alone.
 */
package com.pelnenix.bearing.net.httpclient;

import org.json.JSONObject;

/**
 * What is needed to make (or make again) an HTTP request: the Volley method code, the url, the
 * JSON body and the caller's context object that travels with the request to its callback.
 */
public interface HttpRequestDetails {

    /**
     * @return the method as a {@link com.android.volley.Request.Method} code (0 GET, 1 POST, 2 PUT,
     *         3 DELETE)
     */
    int httpMethod();

    String url();

    /**
     * @return the request body, or null
     */
    JSONObject body();

    /**
     * @return data the caller attached to the request for its callback, or null
     */
    JSONObject context();
}
