package com.pelnenix.util.analytics;

import com.pelnenix.util.CCLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A <code>HashMap</code> of tracked parameters that ignores null keys and values
 * and can be converted to a metrics <code>JSONObject</code>.
 */
public class TrackedParameterMap extends HashMap<TrackedParameterType, Object> {
    private static final String TAG = TrackedParameterMap.class.getSimpleName();

    /**
     * Null keys or values are dropped and null is returned, which looks the same as adding a new
     * key, so callers cannot use the return value to tell whether the put happened.
     */
    public Object put(TrackedParameterType key, Object value) {
        if (key == null || value == null) {
            return null;
        } else {
            return super.put(key, value);
        }
    }

    /**
     * Returns null, not an empty object, when the map is empty or conversion fails, so callers
     * must handle null.
     */
    public JSONObject toJSON() {
        JSONObject eventProperties = null;
        // optimization for nothing to process
        if (!this.isEmpty()) {
            try {
                // Keys are written by their wire string; two types with the same string, such as
                // ENTITY_TITLE and VIEW_TITLE both "title", overwrite each other and the survivor
                // depends on HashMap iteration order.
                Set<TrackedParameterType> keys = this.keySet();

                // initialize return value
                eventProperties = new JSONObject();

                // loop through the properties and add the ones with non null values
                for (TrackedParameterType trackPropertyType : keys) {
                    // get the json friendly key representation
                    String trackPropertyString = trackPropertyType.toString();

                    // get the actual value from the map
                    Object trackPropertyValue = this.get(trackPropertyType);

                    // add non null entries to the return value
                    if (null != trackPropertyValue) {
                        // check to see if we are dealing with a nested list of info
                        if (trackPropertyValue instanceof List) {
                            // convert the List to a JSON friendly JSONArray
                            JSONArray jValue = new JSONArray((List) trackPropertyValue);

                            // add the nested JSONArray as the value
                            eventProperties.put(trackPropertyString, jValue);

                        } else {
                            // add the basic properties as given
                            eventProperties.put(trackPropertyString, trackPropertyValue);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure discards the whole result and returns null rather than a partial
                // object; the message includes the map contents.
                CCLogger.error(TAG, "toJSON", String.format("Error converting parameters to metrics JSON. params = %s. Error message = %s", this, e.getLocalizedMessage()), e);
            }
        }
        return eventProperties;
    }
}
