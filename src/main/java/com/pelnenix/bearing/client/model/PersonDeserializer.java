/*
 * Deserializer for the "people" payload that rewrites each incoming element before passing the
 * batch to the parent's deserializeAndSaveObjects. Every element must hold a "person" object. Its
 * "presenting_activities" entry is removed, and it is rewrapped alone under a new "person" key. A
 * parse failure anywhere aborts the whole batch, logs a warning and returns 0.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncException;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonDeserializer extends StreamingJsonDeserializer {

    private static final String TAG = PersonDeserializer.class.getSimpleName();

//***************************************************
//* Initialization Methods
//***************************************************

    public PersonDeserializer() {
        // Passes "people" to the parent constructor, which defines what that name controls.
        super("people");
    }

//***************************************************
//* Public Methods
//***************************************************

	/*
	 * Strips the "presenting_activities" array off each person object
	 * before sending the objects off to be saved.
	 */
    @Override
	public long deserializeAndSaveObjects(String jsonObjectsString) throws SyncException, DatabaseException {

        long saveCount = 0;
		try {
            // If the string is not a JSON array, or any element lacks a "person" object,
            // getStrippedArray throws before this assignment. In that case nothing is saved and
            // the warning logs the unaltered input.
            jsonObjectsString = getStrippedArray(jsonObjectsString).toString();
		    saveCount = super.deserializeAndSaveObjects(jsonObjectsString);
		} catch (JSONException e) {
			CCLogger.warn(TAG, "Unable to parse json from " + jsonObjectsString);
		}

        return saveCount;
	}

    private JSONArray getStrippedArray(String jsonObjectsString) throws JSONException {

        // Builds a new array rather than editing in place, so any keys other than "person" in each
        // element are dropped. Example: [{"person":{"oid":"a","presenting_activities":[1]},"x":2}]
        // becomes [{"person":{"oid":"a"}}].
        JSONArray peopleArray = new JSONArray();
		JSONArray jsonArray = JSONArrayInstrumentation.init(jsonObjectsString);

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonCoderObject = jsonArray.getJSONObject(i);
			// getJSONObject throws JSONException when "person" is missing or not an object, which
			// aborts the whole batch in the caller.
			JSONObject jsonPersonObject = jsonCoderObject.getJSONObject("person");

			// strip off unnecessary data
			if (jsonPersonObject.has("presenting_activities")) {
				jsonPersonObject.remove("presenting_activities");
			}

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("person", jsonPersonObject);
			peopleArray.put(jsonObject);
		}

        return peopleArray;
    }
}
