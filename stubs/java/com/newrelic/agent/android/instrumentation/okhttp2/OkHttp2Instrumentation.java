/*
 * Stand-in for New Relic's OkHttp2Instrumentation: plain pass-throughs to OkHttp 2.
 */
package com.newrelic.agent.android.instrumentation.okhttp2;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

/**
 * Only forwards, without the agent's request tracking.
 */
public class OkHttp2Instrumentation {

    public static Request build(Request.Builder builder) {
        return builder.build();
    }

    public static Call newCall(OkHttpClient client, Request request) {
        return client.newCall(request);
    }
}
