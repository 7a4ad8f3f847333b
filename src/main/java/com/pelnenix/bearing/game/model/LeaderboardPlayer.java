/*
 * Represents one leaderboard entry (name, score, avatar URL, rank and player oid) stored in a
 * ValueStore. parse maps a JSON array of players to rows, substituting a default avatar when none
 * is given, and loadForLeaderboard wraps those rows as players. Me extends this class and reads
 * the same protected values.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentValues;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.content.ValueStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardPlayer {
	
	protected ValueStore values = new ValueStore();

    public LeaderboardPlayer(ContentValues values) {
        this.values.setValues(values);
    }

    public static ContentValues[] parse(JSONArray json) throws JSONException {
        ContentValues[] values = new ContentValues[json.length()];
        for (int i = 0; i < json.length(); i++) {
            JSONObject player = json.getJSONObject(i);
            values[i] = new ContentValues(5);
            // A JSON null name or oid is stored as null, while score and rank are required and
            // throw when absent.
            values[i].put("name", player.isNull("name") ? null : player.getString("name"));
            values[i].put("score", player.getInt("score"));
            values[i].put("avatar_url", player.isNull("avatar_url") ? getDefaultAvatarUrl() : player.getString("avatar_url"));
            values[i].put("rank", player.getInt("rank"));
            values[i].put("oid", player.isNull("oid") ? null : player.getString("oid"));
        }
        return values;
    }

    /**
     * Production uses no segment; other environments insert a dot and the environment string
     * resource into the host name.
     */
    private static String getDefaultAvatarUrl() {
        String urlSegment;
        switch(ApplicationDelegate.getEnvironment()) {
            case PRODUCTION:
                urlSegment = "";
                break;
            default:
                urlSegment = "." + ApplicationDelegate.getContext().getString(R.string.cc_environment);
        }
        return "https://accounts" + urlSegment + ".app-host.example/assets/user-profiles/avatar.png";
    }

    /**
     * A parse failure in any element returns null for the whole list rather than the players
     * parsed so far.
     */
    public static List<LeaderboardPlayer> loadForLeaderboard(JSONArray json) {
		List<LeaderboardPlayer> list = null;
		try {
			ContentValues[] cValues = parse(json);
			list = new ArrayList<LeaderboardPlayer>(cValues.length);
			for (ContentValues values : cValues) {
                list.add(new LeaderboardPlayer(values));
			}
		} catch (JSONException e) { 
			list = null;
		}
		return list;
    }

    public int getRank() {
        // getRank and getScore unbox stored Integers, so those keys must be present.
        return values.getAsInteger("rank");
    }

	public String getName() {
		return values.getAsString("name");
	}
	
	public int getScore() {
        return values.getAsInteger("score");
	}


    public String getOid() {
        return values.getAsString("oid");
    }
	
	public String getAvatarUrl() {
        return values.getAsString("avatar_url");

	}
	

}
