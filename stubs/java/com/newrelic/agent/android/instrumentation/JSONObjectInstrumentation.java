/*
 * Stand-in for New Relic's JSONObjectInstrumentation: plain pass-throughs to org.json.JSONObject.
 */
package com.newrelic.agent.android.instrumentation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only forwards; the agent's class also traces each call.
 */
public class JSONObjectInstrumentation {

    public static JSONObject init(String json) throws JSONException {
        return new JSONObject(json);
    }

    public static String toString(JSONObject jsonObject) {
        return jsonObject.toString();
    }

    public static String toString(JSONObject jsonObject, int indentFactor) throws JSONException {
        return jsonObject.toString(indentFactor);
    }
}
