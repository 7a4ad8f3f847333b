/*
 * Downloads a game's settings JSON and mirrors it into the local content provider. The URL
 * constructor fetches immediately through requestJson, so json is null when the URL is empty, the
 * network is unavailable or the request fails. save needs a successful fetch. It replaces, per
 * event, the game_info row and, when present, the achievements, categories and rule_actions rows.
 * isDownloaded checks whether game_info already has a row for an event.
 */
package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.Achievement;
import com.pelnenix.bearing.game.model.Category;
import com.pelnenix.bearing.game.model.GameInfo;
import com.pelnenix.bearing.game.model.RuleAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameJSON extends JSONRequester {

    private String gameSettingsUrl;
    private JSONObject json;

    /**
     * Leaves the URL and json unset; save then throws, while isDownloaded still works.
     */
    public GameJSON() {
    }

    public GameJSON(String gameSettingsUrl) {
        this.gameSettingsUrl = gameSettingsUrl;
        this.json = requestJson();
    }

    /**
     * Throws IllegalArgumentException when nothing was fetched or no resolver is given. Returns
     * false when the JSON has no game object or any section fails to parse.
     */
    public boolean save(ContentResolver resolver) {
        if ((json == null) || (resolver == null)) {
            throw new IllegalArgumentException();
        }

        boolean isSaved = false;

        try {
            isSaved = saveGameInfo(resolver);
        } catch (JSONException ex) {
            // a parse failure is reported as not saved
        }

        return isSaved;
    }

    /**
     * Each section is parsed before its delete, so a parse error leaves that section's old rows in
     * place. Sections written before the error stay written. The event_oid from the parsed game
     * info scopes every delete and insert.
     */
    private boolean saveGameInfo(ContentResolver resolver) throws JSONException {
        boolean isSaved = true;

        if (json.has("game")) {
            JSONObject gameJson = json.getJSONObject("game");
            ContentValues gameInfo = GameInfo.parse(gameJson);
            String eventOid = gameInfo.getAsString("event_oid");
            String[] selectionArgs = new String[] { eventOid };

            resolver.delete(GameContentProvider.getUri("game_info"), "event_oid = ?", selectionArgs);
            resolver.insert(GameContentProvider.getUri("game_info"), gameInfo);

            if (gameJson.has("achievements")) {
                JSONArray achievementsJson = gameJson.getJSONArray("achievements");
                ContentValues[] achievements = Achievement.parse(eventOid, achievementsJson);

                resolver.delete(GameContentProvider.getUri("achievements"), "event_oid = ?", selectionArgs);
                resolver.bulkInsert(GameContentProvider.getUri("achievements"), achievements);
            }

            if (gameJson.has("categories")) {
                JSONArray categoriesJson = gameJson.getJSONArray("categories");
                ContentValues[] categories = Category.parse(eventOid, categoriesJson);

                resolver.delete(GameContentProvider.getUri("categories"), "event_oid = ?", selectionArgs);
                resolver.bulkInsert(GameContentProvider.getUri("categories"), categories);
            }

            if (gameJson.has("rule_actions")) {
                JSONArray ruleActionsJson = gameJson.getJSONArray("rule_actions");
                ContentValues[] ruleActions = RuleAction.parse(eventOid, ruleActionsJson);

                resolver.delete(GameContentProvider.getUri("rule_actions"), "event_oid = ?", selectionArgs);
                resolver.bulkInsert(GameContentProvider.getUri("rule_actions"), ruleActions);
            }
        } else {
            isSaved = false;
        }

        return isSaved;
    }

    @Override
    public String getUrl() {
        return gameSettingsUrl;
    }

    public boolean isDownloaded(String eventOid, ContentResolver resolver) {
        boolean isDownloaded = false;

        Cursor cursor = resolver.query(GameContentProvider.getUri("game_info"), null, "event_oid = ?", new String[] { eventOid }, null);

        try {
            // Any row for the event counts as downloaded; no column is checked.
            isDownloaded = (cursor != null) && (cursor.getCount() > 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isDownloaded;
    }
}
