/*
 * Posts a player's recorded actions to the game server, or sends a DELETE to the same actions URL
 * through the protected constructor. Both constructors that take an event and a player fetch
 * immediately and keep the response in json. wasRequestSuccessful then reports whether any
 * response arrived.
 */
package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;

import com.android.volley.Request;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.Environment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerActionJSON extends JSONRequester {
	private static final String TAG = PlayerActionJSON.class.getSimpleName();
	
	public static final Map<String, String> HEADERS = new HashMap<String, String>();
	
	private String eventOid;
	private String playerUuid;
	protected JSONObject json;
	
	public PlayerActionJSON() {
	}
	
	public PlayerActionJSON(String eventOid, String playerUuid, List<PlayerAction> actions) {
		super(HEADERS);
		
		// Assigned before requestJson because getUrl builds the path from eventOid and playerUuid.
		this.eventOid = eventOid;
		this.playerUuid = playerUuid;
		
		// buildRequest returns null when building fails, and that null is passed on as the body.
		json = requestJson(buildRequest(actions));
	}
	
	protected PlayerActionJSON(Map<String, String> headers, String eventOid, String playerUuid) {
		super(headers);
		
		this.eventOid = eventOid;
		this.playerUuid = playerUuid;
		 
	    // Sends no body; the method alone asks the server to delete the player's actions.
	    json = requestJson(Request.Method.DELETE);
	}

	@Override
	public String getUrl() {
		Environment environment = ApplicationDelegate.getEnvironment();
		String env;

		switch (environment) {
		case PRODUCTION:
			env = "";
			break;
		default:
			env = "." + ApplicationDelegate.getContext().getString(R.string.cc_environment);
		}

		return "https://game" + env + ".eventgames.example/games/" + eventOid + "/players/" + playerUuid + "/actions";
	}
	
	JSONObject buildRequest(List<PlayerAction> actions) {
		JSONObject request;

    	try {
    		JSONArray actionsArray = new JSONArray();
    		
            request = new JSONObject();
            
            // Actions go into player_actions in list order.
            for (PlayerAction action : actions) {
            	actionsArray.put(action);
            } 
            
            request.put("player_actions", actionsArray);						
		} catch (JSONException ex) {
			CCLogger.warn(TAG, "buildRequest", "Unable to build request - " + ex.getMessage());
			request = null;
		}

		return request;
	}
	
	public boolean save(ContentResolver contentResolver) {
		return true;
	}
	
	public boolean wasRequestSuccessful() {
		return json != null;
	}
}
