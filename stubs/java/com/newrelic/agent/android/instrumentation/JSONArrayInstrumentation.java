/*
 * Stand-in for New Relic's JSONArrayInstrumentation: plain pass-throughs to org.json.JSONArray.
 */
package com.newrelic.agent.android.instrumentation;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Only forwards; the agent's class also traces each call.
 */
public class JSONArrayInstrumentation {

    public static JSONArray init(String json) throws JSONException {
        return new JSONArray(json);
    }

    public static String toString(JSONArray jsonArray) {
        return jsonArray.toString();
    }

    public static String toString(JSONArray jsonArray, int indentFactor) throws JSONException {
        return jsonArray.toString(indentFactor);
    }
}
