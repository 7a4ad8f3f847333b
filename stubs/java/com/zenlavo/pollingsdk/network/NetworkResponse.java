// Stand-in for the polling SDK: status code and body of one survey server call.
package com.zenlavo.pollingsdk.network;

public class NetworkResponse {

    /** Code given when no HTTP response came back (no base path, no connection, I/O error). */
    public static final int NO_RESPONSE = -1;

    private final int responseCode;
    private final String body;

    public NetworkResponse(int responseCode, String body) {
        this.responseCode = responseCode;
        this.body = body;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getBody() {
        return body;
    }

    public boolean isSuccessful() {
        return responseCode >= 200 && responseCode <= 299;
    }
}
