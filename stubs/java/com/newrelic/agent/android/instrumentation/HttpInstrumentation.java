/*
 * Stand-in for New Relic's HttpInstrumentation: returns the connection unchanged.
 */
package com.newrelic.agent.android.instrumentation;

import java.net.URLConnection;

public class HttpInstrumentation {

    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
