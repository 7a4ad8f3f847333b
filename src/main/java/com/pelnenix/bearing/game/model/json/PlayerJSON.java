package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.android.volley.Request;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerProgress;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.Environment;
import com.pelnenix.util.StringUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches, creates or updates a player on the game server and stores the returned player and
 * progress locally. Each network constructor sets eventOid, and playerUUID where it has one,
 * before calling requestJson, because getUrl builds the path from them. With a UUID the request
 * targets that player; without one it targets the event's players collection. The constructors
 * differ in what they send: no body, a caller's parameters, an empty object, a PUT of visibility
 * and opt-out, or a create body from a local Player.
 */
public class PlayerJSON extends JSONRequester {
    private static final String TAG = PlayerJSON.class.getSimpleName();
    /**
     * Shared by the constructors that take no header map; its Cache-Control entry asks that no
     * cached response be served.
     */
    public static final Map<String, String> HEADERS = new HashMap<String, String>();

    static {
        HEADERS.put("Cache-Control", "no-cache");
    }

    private String eventOid;
    private String playerUUID;
    private JSONObject json;

    /**
     * Wraps a response that was already received, so save can store it without a request.
     */
    public PlayerJSON(JSONObject json) {
        this.json = json;
    }

    public PlayerJSON(Map<String, String> headers, String eventOid, String playerUUID) {
        super(headers);

        this.eventOid = eventOid;
        this.playerUUID = playerUUID;

        json = requestJson();
    }
    
    public PlayerJSON(Map<String, String> headers, String eventOid, JSONObject playerRequestParameters) {
        super(headers);

        this.eventOid = eventOid;

        json = requestJson(playerRequestParameters);
    }

    /**
     * Posts an empty JSON object to the event's players collection, because playerUUID stays null.
     */
    public PlayerJSON(String eventOid) {
        super(HEADERS);

        this.eventOid = eventOid;
        
        json = requestJson(new JSONObject());
    }

    public PlayerJSON(Map<String, String> headers, String eventOid, String playerUUID, boolean playerVisible, boolean optedOut) throws JSONException {
        super(headers);

        this.eventOid = eventOid;
        this.playerUUID = playerUUID;

        // Sends a PUT to the player's URL; for example, visible and not opted out gives
        // {"player":{"player_visible":true,"game_opt_out":false}}.
        json = requestJson(buildUpdateRequest(playerVisible, optedOut), Request.Method.PUT);
    }

    JSONObject buildUpdateRequest(boolean playerVisible, boolean optedOut) throws JSONException{
        JSONObject request;

        request = new JSONObject();
        JSONObject player = new JSONObject();

        player.put("player_visible", playerVisible);
        player.put("game_opt_out", optedOut);
        request.put("player", player);

        return request;
    }

    public PlayerJSON(Player player) throws JSONException {
        super(HEADERS);

        this.eventOid = player.getEventOid();

        // playerUUID stays unset, so the create body is posted to the players collection and
        // carries the UUID inside it.
        json = requestJson(buildCreateRequest(player));
    }

    JSONObject buildCreateRequest(Player player) throws JSONException{

        JSONObject request;

        request = new JSONObject();
        JSONObject playerJSON = new JSONObject();
        playerJSON.put("uuid", player.getUUID());
        playerJSON.put("game_opt_out", player.isOptedOut());
        playerJSON.put("player_visible", player.isVisible());
        request.put("player", playerJSON);

        return request;
    }

    public boolean wasRequestSuccessful() {
        return json != null;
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

        // A null or empty playerUUID drops the last segment, so the path ends in /players.
        return "https://game" + env + ".eventgames.example/games/" + eventOid + "/players" +
                ((!TextUtils.isEmpty(playerUUID)) ? "/" + playerUUID : "");
    }

    /**
     * Throws IllegalArgumentException when there is no response or no resolver. Returns true once
     * the player row is replaced and the response has a non-empty uuid, even if saving progress
     * then fails; that failure is only logged. Returns false when there is no player object, the
     * uuid is empty, or a JSON error occurs before that point.
     */
    public boolean save(ContentResolver resolver) {
        if ((json == null) || (resolver == null)) {
            throw new IllegalArgumentException();
        }

        try {
            if (json.has("player")) {
            	JSONObject playerJson = json.getJSONObject("player");
                String eventOid = playerJson.getString("event_oid");
                ContentValues player = Player.parse(playerJson);

                // Deleting by event first leaves one player row for the event.
                resolver.delete(GameContentProvider.getUri("player"), "event_oid = ?", new String[] { eventOid });
                resolver.insert(GameContentProvider.getUri("player"), player);
                
                Object uuidObj = playerJson.opt("uuid");
                
                if (!StringUtility.isNullOrEmpty(uuidObj)) {
                	if (playerJson.has("progress")) {
	                	try {
		                	JSONArray progressArray = playerJson.getJSONArray("progress");
		                	
		                    // The delete runs after the array is read, so a missing progress array
		                    // keeps the old rows. An entry that fails to parse leaves the event
		                    // with no progress rows, because the delete has already run.
		                    resolver.delete(GameContentProvider.getUri("player_progress"), "event_oid = ?", new String[] { eventOid });
		                    
		                    int progressCt = progressArray.length();
		                    ContentValues[] results = new ContentValues[progressCt];
		                    
		                    for (int i = 0; i < progressCt; i++) {
		                    	JSONObject progressJson = progressArray.getJSONObject(i);
		                    	// Each row takes the response's uuid through toString, not the
		                    	// playerUUID field.
		                    	results[i] = PlayerProgress.parse(eventOid, uuidObj.toString(), progressJson);
		                    }
		                    
		                    resolver.bulkInsert(GameContentProvider.getUri("player_progress"), results);
	                	} catch (SQLiteException ex) {
	            			CCLogger.error(TAG, "save", "There was an error saving the player progress.", ex);
	                	} catch (JSONException ex) {
	                		CCLogger.warn(TAG, "save", "Unable to save player progress - " + ex.getMessage());
	                	}
                	}
                	
                	return true;
                }
            } 
		} catch (JSONException ex) {
			CCLogger.warn(TAG, "save", "Unable to save the player progress." + ex.getMessage());
		}
        
        return false;
    }
}
