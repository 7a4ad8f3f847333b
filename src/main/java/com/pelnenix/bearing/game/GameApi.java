/*
 * Looks up the stored leaderboard record for the selected event through the content resolver, then
 * asks that record for its JSON; nothing is cached, so each call asks again.
 */
package com.pelnenix.bearing.game;

import android.content.Context;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.model.json.LeaderboardJSON;

import org.json.JSONObject;

/**
 * Game server calls of the game screens; each blocks, so it runs off the main thread.
 */
final class GameApi {

    private GameApi() {
    }

    /**
     * @return the selected event's leaderboard ("players" and "me"), or null when there is no
     * player or the call fails
     */
    static JSONObject getLeaderboardData(Context context) {
        LeaderboardJSON leaderboard = LeaderboardJSON.getLeaderboardJSON(context.getContentResolver(),
                Event.getSelectedEventOid());
        // A missing leaderboard record short-circuits to null before any request is made.
        return leaderboard == null ? null : leaderboard.requestJson();
    }
}
