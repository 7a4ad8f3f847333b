/*
 * Keeps the user's profile for one event as a row of the users table in the app database context,
 * found by its event_oid. The user JSON is stored as text. setUserJson also copies extra.ident
 * into its own ident column, and getUserOid parses that text again on each call to read extra.oid.
 * The static helpers find, test for and delete the profile of an event, each going through
 * getEventProfile.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@DBContext( DBContext.DBContextType.APP)
@DatabaseTable( tableName="users")
public class UserProfile extends SyncObject {
	public static final String TAG = UserProfile.class.getSimpleName();

	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes()
	{
		LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
		
		toReturn.put( "event_oid", String.class);
		toReturn.put( "access_token", String.class);
		toReturn.put( "user_json", String.class);
		toReturn.put( "last_user_json", String.class);
		toReturn.put( "associated_events", String.class);
		toReturn.put( "ident", String.class);
		
		
		return toReturn;
	}

	@Override
	public Set<String> propertyNames() {
		return propertyNamesAndTypes().keySet();
	}

	@Override
	public Class<?> propertyType( String columnName) {
		return propertyNamesAndTypes().get(columnName);
	}

//Class members
	public String getEventOid()
	{
		return getAsString( "event_oid");
	}
	public void setEventOid( String attributeName)
	{
	    put( "event_oid", attributeName);	
	}

	public String getAccessToken()
	{
		return getAsString( "access_token");
	}

	public void setAccessToken( String attributeName)
	{
	    put( "access_token", attributeName);	
	}

	public String getUserJson()
	{
		return getAsString( "user_json");
	}

	// A method for parsing user json into a JSONObject
	public JSONObject getUserInfoJson() {
		JSONObject returnJson = null;
		
		String userJSON = getUserJson();
		// A missing user_json gives null without logging; malformed JSON is logged and also gives
		// null.
		if (userJSON == null) return null;
		
		try {
			returnJson = JSONObjectInstrumentation.init(userJSON);
		} catch (JSONException e) {			
			CCLogger.error(TAG, "getUserInfoJson", String.format("Error - unable to convert string in COL_USER_JSON to JSONObject. [userJSON = %s]. Error message = %s", userJSON, e.getLocalizedMessage()), e);
		}
		
		return returnJson;
	}
	
	public String getUserOid() {
		JSONObject returnJson = getUserInfoJson();
		
		if (returnJson != null) {
			try {
				// A missing extra object or oid key throws JSONException, which is logged, and the
				// method then returns null.
				returnJson = returnJson.getJSONObject("extra");
				if (returnJson != null) {
					return returnJson.getString("oid");
				}
			} catch (JSONException e) {
				CCLogger.error(TAG, "getUserOid", String.format("Error - unable to get oid from user json [userJSON = %s]", returnJson));
			}		
		}
		
		return null;
	}

	public void setIdent( String ident )
	{
		put( "ident", ident );
	}
	
	public String getIdent()
	{
		return getAsString( "ident");
	}

	public void setUserJson( String attributeName)
	{
		// The column is written before parsing, so the JSON is kept even when ident cannot be
		// extracted from it.
		put( "user_json", attributeName);
		
		// In addition to saving the json blob, we want to stuff the ident value into it's own column
		JSONObject jsonObject = getUserInfoJson();
		
		if(jsonObject != null) {
			try {
				jsonObject = jsonObject.getJSONObject("extra");
				if (jsonObject != null) {
					String ident = jsonObject.getString("ident");
					// Keeps ident in step with user_json; if extra or ident is missing, the
					// exception skips this call and the earlier ident value stays.
					this.setIdent( ident );
				}
			} catch (JSONException e) {
				CCLogger.error(TAG, "setUserJson", "Could not set ident from " + attributeName, e);
			}
		}
	}

	public void setLastUserJson( String attributeName)
	{
		put( "last_user_json", attributeName);	
	}

	public void setAssociatedEvents( String attributeName)
	{
		put( "associated_events", attributeName);	
	}

	//**************** Convenience Methods *******************//
	public static UserProfile getSelectedEventProfile() {
		String selectedEventOid = Event.getSelectedEventOid();
		// If the selected event oid is null, getEventProfile runs no query and the result is null.
		return getEventProfile(selectedEventOid);
	}
	
	/**
	 * Fetch the user profile for the given event oid.
	 * @param eventOid
	 * @return UserProfile instance or null if none found.
	 */
	public static UserProfile getEventProfile(String eventOid) {
		UserProfile toReturn = null;
		if (eventOid != null) {
			// Builds the criterion "event_oid = ?" and hands the oid over separately as the
			// argument for the placeholder.
			String critString = String.format("%s = ?", "event_oid");
			// If several rows share this event oid, only the first match is returned.
			toReturn = findFirstByCriteria(UserProfile.class, critString, eventOid);
		}
		return toReturn;
	}

	/**
	 * Returns true if this user has a profile for the provided event oid. False otherwise.
	 * @param eventOid
	 * @return
	 */
	public static boolean hasProfileForEvent(String eventOid) {
		return getEventProfile(eventOid) != null;
	}

	/**
	* Static method to delete the user profile for a given event oid
	* @param eventOid OID of the Event.
	*/
	public static void deleteEventProfile(String eventOid) {
		UserProfile event = getEventProfile(eventOid);

		if(event != null)
		{
			long result = event.delete();

			// A count other than one is only logged; the caller is not told whether the row was
			// removed.
			if(result != 1)
			{
				CCLogger.warn(TAG, "deleteEventProfile", String.format("Could not delete profile = %s", event));
			}
		}
	}
}
