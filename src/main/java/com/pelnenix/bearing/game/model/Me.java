/*
 * Extends the leaderboard entry with the current user's visibility and opt-out flags, parsed from
 * a single JSON object. Visibility combines the entry's own flag with the player's flag, which
 * falls back to the current Player record when the JSON omits it.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentValues;

import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class Me extends LeaderboardPlayer {
	private static final String TAG = Me.class.getSimpleName();

    public Me(ContentValues values) {
        super(values);
    }

    public static ContentValues parse(JSONObject json) throws JSONException {
        ContentValues values = new ContentValues(8);
        values.put("name", json.isNull("name") ? null : json.getString("name"));
        values.put("score", json.getInt("score"));
        // Unlike the list parse, a null avatar stays null instead of taking the default URL.
        values.put("avatar_url", json.isNull("avatar_url") ? null : json.getString("avatar_url"));
        // A null rank becomes -1, which isInTop10 treats as outside the top ten.
        values.put("rank", json.isNull("rank") ? -1 : json.getInt("rank"));
        values.put("oid", !json.isNull("oid") ? json.getString("oid") : null);
        // An absent or null visible field counts as visible.
        values.put("visible", json.isNull("visible") || json.getBoolean("visible"));
        // default to the current Player record's visibility unless the json provides it
        boolean visible = true;
        if (Player.getCurrentPlayer() != null) {
            visible = Player.getCurrentPlayer().isVisible();
        }
        if (!json.isNull("player_visible")) {
            visible = json.getBoolean("player_visible");
        }
        values.put("player_visible", visible);
        // Opt-out is false unless the JSON holds a non-null true.
        values.put("game_opt_out", !json.isNull("game_opt_out") && json.getBoolean("game_opt_out"));
        return values;
    }

	public static Me loadForLeaderboard(JSONObject json) {
		Me me = null;
		try {
			ContentValues values = parse(json);
			me = new Me(values);
		} catch (JSONException e) { 
			CCLogger.warn(TAG, "loadForLeaderboard", "Unable to load me, could not parse json = " + json + " - " + e.getMessage());
			me = null;
		}
		return me;
    }

	public boolean isInTop10() {
		// Ranks 1 to 10 inclusive count; 11 or -1 do not.
		return (this.getRank() >= 1 && this.getRank() <= 10) ? true : false;
	}

	public boolean isVisible() {
        // Both stored flags must be true; either one false hides the user.
        return values.getAsBoolean("visible") &&
                values.getAsBoolean("player_visible");
	}

	public boolean isOptedOut() {
        return values.getAsBoolean("game_opt_out");
	}

}
