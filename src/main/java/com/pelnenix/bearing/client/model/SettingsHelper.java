package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;

/**
 * A helper to make retrieving settings a little easier without requiring you to know if it was an event-level or app-level setting
 */
public class SettingsHelper {

	/**
	 * A helper method to retrieve settings with the same name that exist at the app and event level.
	 * The app-level setting is used when present; otherwise the event-level setting is returned.
	 * @param name name of the setting to find, like "SHOW_PUBLIC_SCHEDULES"
	 * @return the setting yielded from an app-level and/or event-level query
	 */
	public static String settingValueForName(String name) {
		// Any non-null app-level value hides the event-level value. The event table is queried
		// only when the app lookup returns null.
		String toReturn = AppSetting.settingValueForName(name);
		if (toReturn == null) {
			toReturn = EventSetting.settingValueForName(name);
		}
		return toReturn;
	}

    /**
     * Retrieves the setting value with the name and type of setting context passed in. For APP or EVENT only that
     * context is queried; for any other context both are queried as in {@link #settingValueForName(String)}.
     *
     * @param name name of the setting to find, like "ACCEPTS_PARTNER_TICKETS"
     * @param type context from which to retrieve the setting, APP or EVENT
     * @return the {@link AppSetting} or {@link EventSetting} value for the context passed in or null
     */
    public static String settingValueForName(String name, DBContext.DBContextType type) {
        // Because this is final, every branch must assign the value exactly once.
        final String toReturn;
        if (type == DBContext.DBContextType.APP) {
            toReturn = AppSetting.settingValueForName(name);
        } else if (type == DBContext.DBContextType.EVENT) {
            toReturn = EventSetting.settingValueForName(name);
        } else {
            // Any context other than APP or EVENT falls back to the app-then-event lookup.
            toReturn = settingValueForName(name);
        }
        return toReturn;
    }

    /**
     * Similar to {@link #settingValueForName(String, DBContext.DBContextType)}, but attempts to create a proper JSON object.
     * This will result in either a {@link org.json.JSONObject} or a {@link org.json.JSONArray} result being returned.
     *
     * @param name name of the setting to find, like "ACCEPTS_PARTNER_TICKETS"
     * @param type context from which to retrieve the setting, APP or EVENT
     * @return a {@link org.json.JSONObject} or {@link org.json.JSONArray} if succeeded, or null if fails
     */
    public static Object settingJSONForName(String name, DBContext.DBContextType type) {
        // This is null when the setting is absent from the chosen context. No parse is attempted
        // in that case.
        final String settingValue = settingValueForName(name, type);
        if (settingValue == null) {
            return null;
        }

        // The object form is tried first, and the array form only if that parse fails. Callers
        // must check the returned type with instanceof.
        try {
            return JSONObjectInstrumentation.init(settingValue);
        } catch (JSONException e1) {
            try {
                return JSONArrayInstrumentation.init(settingValue);
            } catch (JSONException e2) {
                // Both parse errors are logged together so either one can explain the failure.
                CCLogger.error(String.format("%s: failed to parse JSON result for setting as a JSONObject (%s) or JSONArray (%s)",
                        SettingsHelper.class.getSimpleName(), e1.getMessage(), e2.getMessage()));
                return null;
            }
        }
    }

	/**
	 * Saves the value for the named app setting.
	 * @param argument - the new value to set the app setting to.
	 * @param name - name of the app setting.
	 * @return - the saved app setting.
	 */
	public static AppSetting saveAppSettingValueForName(String argument, String name) {
		return AppSetting.saveSettingValueForName(argument, name);
	}

	/**
	 * Saves the value for the named event setting.
	 * @param argument - the new value to set the event setting to.
	 * @param name - name of the event setting.
	 * @param isUserSetting - {@code true} if the event setting is a user setting; otherwise {@code false}.
	 * @return - the saved event setting.
	 */
	public static EventSetting saveEventSettingValueForName(String argument, String name, boolean isUserSetting) {
		return EventSetting.saveSettingValueForName(argument, name, isUserSetting);
	}
}
