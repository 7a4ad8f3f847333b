package com.pelnenix.util;

import android.content.ContentValues;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONHelper {

	private static final String TAG = JSONHelper.class.getSimpleName();

	/**
	 * Transform a ContentValues to JSONObject
	 *
	 * @param cts
	 * @return
	 */
	public static JSONObject contentValueToJSONObject(ContentValues cts) {
		JSONObject toReturn;

		// A null input gives null, not an empty object.
		if (cts == null) {
			toReturn = null;
		}
		else {
			toReturn = new JSONObject();

			Set<Map.Entry<String, Object>> valueSet = cts.valueSet();

			for (Map.Entry<String, Object> entry : valueSet) {
				try {
					toReturn.put(entry.getKey(), entry.getValue());
				} catch (JSONException e) {
					CCLogger.error(String.format("%s:contentValueToJSONObject failed to parse entry value. %s", JSONHelper.class.getSimpleName(), e));
				}
			}
		}

		return toReturn;
	}

	/**
	 * Compare two JSON Objects by value. Since JSON can contain non-deterministic
	 * key ordering the comparison is done at a value node level. The comparison is
	 * done using Jackson JSON library to ensure that at least on parsing level
	 * the JSON Strings are valid.
	 *
	 * @param objA
	 * @param objB
	 * @return true if both JSON Objects are equal; false otherwise
	 */
	public static boolean jsonEquals(JSONObject objA, JSONObject objB) {

		boolean toReturn = false;

		ObjectMapper om = new ObjectMapper();

		try {
			// Both objects are serialised and parsed again by Jackson, so tree equality ignores
			// key order. For example, {"a":1,"b":2} equals {"b":2,"a":1}.
			JsonNode ja = om.readTree(!(objA instanceof JSONObject) ? objA.toString() : JSONObjectInstrumentation.toString(objA));
			JsonNode jb = om.readTree(!(objB instanceof JSONObject) ? objB.toString() : JSONObjectInstrumentation.toString(objB));

			toReturn = ja.equals(jb);
		} catch (IOException e) {
			CCLogger.error(TAG, "jsonEqual", "failed to parse json ", e);
			toReturn = false;
		}

		return toReturn;
	}

}
