package com.pelnenix.bearing.net.httpclient;

import org.json.JSONObject;

/**
 * Expected type for when JSON content is parsed by the request dispatcher.
 */
public final class JsonHttpResult extends HttpResult {
    /**
     * May be null when the response body was empty.
     */
    public final JSONObject json;

    public JsonHttpResult(JSONObject json, int statusCode) {
        super(statusCode);
        this.json = json;
    }
}
