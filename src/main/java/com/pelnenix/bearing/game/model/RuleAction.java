/*
 * Turns a game's rule_actions JSON array into ContentValues rows for the rule_actions table, one
 * per element, each tagged with the event.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuleAction {
    /**
     * Each element needs achievement_uid, trigger_name and an integer times; if any is missing,
     * the whole parse throws JSONException.
     */
    public static ContentValues[] parse(String eventOid, JSONArray json) throws JSONException {
        ContentValues[] values = new ContentValues[json.length()];

        for (int i = 0; i < json.length(); i++) {
            JSONObject ruleAction = json.getJSONObject(i);

            values[i] = new ContentValues(4);
            values[i].put("event_oid", eventOid);
            values[i].put("achievement_uid", ruleAction.getString("achievement_uid"));
            values[i].put("trigger_name", ruleAction.getString("trigger_name"));
            values[i].put("times", ruleAction.getInt("times"));
        }

        return values;
    }
}
