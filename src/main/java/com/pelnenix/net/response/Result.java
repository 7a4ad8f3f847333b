/*
 * Wraps a parsed JSON response body as either a JSON object or a JSON array. fromContent picks the
 * form by the first character of the text and parses it through the instrumentation wrappers. It
 * returns null for empty content or an HTML content type, and turns any parse failure into a
 * ResultException. The private constructors make sure exactly one of json and array is set, and
 * isArray tells the later methods which one to use.
 */
package com.pelnenix.net.response;

import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONArray;
import org.json.JSONObject;

public class Result {

    /**
     * True only when the Result was built from a JSONArray; hashCode, equals and toString branch
     * on this flag rather than null-checking the two fields.
     */
    private final boolean isArray;
    private final JSONObject json;
    private final JSONArray array;

    /**
     * Example: content "[1,2]" with type "application/json" gives an array-backed Result, while ""
     * or "text/html; charset=utf-8" gives null, so callers must check for null; a null contentType
     * is treated as not HTML.
     */
    public static Result fromContent(String content, String contentType) throws ResultException {
        Result item = null;
        try {
            if(!TextUtils.isEmpty(content) && (contentType == null || !contentType.contains("text/html"))) {
                // Only a leading "[" selects the array parser; leading whitespace or any other
                // first character goes to the object parser.
                if(content.startsWith("[")) {
                    JSONArray dataArray = JSONArrayInstrumentation.init(content);
                    item = new Result(dataArray);
                }
                else {
                    JSONObject dataObject = JSONObjectInstrumentation.init(content);
                    item = new Result(dataObject);
                }
            }
        }
        catch(Exception ex) {
            // Any parse or constructor failure is rethrown with the original exception kept as its
            // cause.
            throw new ResultException(ex);
        }
        return item;
    }

    private Result(JSONObject obj) {
        if(obj == null) {
            throw new IllegalArgumentException("json object cannot be null");
        }
        isArray = false;
        json = obj;
        array = null;

    }

    private Result(JSONArray obj) {
        if(obj == null) {
            throw new IllegalArgumentException("json object cannot be null");
        }
        isArray = true;
        json = null;
        array = obj;
    }

    @Override
    public int hashCode() {
        return isArray ? array.hashCode() : json.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        return isArray ? array.equals(other) : json.equals(other);
    }

    @Override
    public String toString() {
        String msg;
        try {
            if (isArray) {
                JSONArray o = array;
                // o is always a JSONArray here, so the instrumentation branch runs and prints with
                // an indent of 2.
                msg = !(o instanceof JSONArray) ? o.toString(2) : JSONArrayInstrumentation.toString(o, 2);
            }
            else {
                JSONObject o = json;
                msg= !(o instanceof JSONObject) ? o.toString(2) : JSONObjectInstrumentation.toString(o, 2);
            }
        }
        catch(Exception ex) {
            // upon a prettyprint error fall back to standard toString method
            JSONObject o = json;
            msg = !(o instanceof JSONObject) ? o.toString() : JSONObjectInstrumentation.toString(o);

        }

        return msg;
    }
    public Object getObject() {
        // Callers get either the JSONArray or the JSONObject and must check its type before
        // casting.
        return array != null ? array : json;
    }
}
