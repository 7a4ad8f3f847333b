package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.Environment;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests the leaderboard for the selected event. Instances come only from getLeaderboardJSON,
 * which first writes the current player's token into the shared HEADERS map. Construction does not
 * fetch; callers call requestJson.
 */
public class LeaderboardJSON extends JSONRequester {
	public static final Map<String, String> HEADERS = new HashMap<String, String>();

	private LeaderboardJSON() {
		super(HEADERS);
	}
	
	/**
	 * Returns null when no current player exists, so no request goes out without a token.
	 */
	public static LeaderboardJSON getLeaderboardJSON(ContentResolver contentResolver, String eventOid) {
		return (!setAccessTokenHeader(contentResolver, eventOid, HEADERS)) ? null :
				new LeaderboardJSON(); 
	}

	@Override
	public String getUrl() {
		Environment environment = ApplicationDelegate.getEnvironment();
		String env;
		
		// Outside production, a dot and the configured environment name are inserted into the
		// host; the event comes from Event.getSelectedEventOid.
		switch (environment) {
		case PRODUCTION:
			env = "";
			break;
		default:
			env = "." + ApplicationDelegate.getContext().getString(R.string.cc_environment);
		}
		
        return "https://game" + env + ".eventgames.example/games/" + Event.getSelectedEventOid() + "/leaderboard";
	}

}
