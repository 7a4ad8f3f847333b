/*
 * Tracks a player's progress toward achievements as rows of the player_progress table. Each row
 * holds an event, a player, an achievement, a trigger name and a completed-out-of-total count.
 * Rows come in three ways: parse turns server JSON into insertable values, save seeds a
 * zero-completed row for each rule action of the player's event, and loadUncompletedProgress reads
 * back the rows for one trigger that are still short of their total. Each instance wraps a
 * ValueStore filled from such values, and its getters read from that store.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.content.ValueStore;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerProgress {
    public static final String TAG = PlayerProgress.class.getSimpleName();

    /**
     * Backing values for the getters; the ContentValues constructor fills it, and the no-argument
     * constructor leaves it empty, which is enough for calling save.
     */
    private ValueStore values;

    public PlayerProgress() {
        values = new ValueStore();
    }

    public PlayerProgress(ContentValues values) {
        this.values = new ValueStore();
        this.values.setValues(values);
    }

    /**
     * Builds one player_progress row from a server progress entry. A missing or JSON-null
     * achievement_uid or trigger_name is stored as null, while a missing total or completed throws
     * JSONException. For example, {"trigger_name":"scan","total":3,"completed":1} gives a row with
     * achievement_uid null, total 3 and completed 1.
     */
    public static ContentValues parse(String eventOid, String playerUUID, JSONObject json) throws JSONException {
        ContentValues values = new ContentValues(6);

        values.put("event_oid", eventOid);
        values.put("player_uuid", playerUUID);
        values.put("achievement_uid", (json.isNull("achievement_uid")) ? null : json.getString("achievement_uid"));
        values.put("trigger_name", (!json.isNull("trigger_name")) ? json.getString("trigger_name") : null);
        values.put("total", json.getInt("total"));
        values.put("completed", json.getInt("completed"));

        return values;
    }

    /**
     * Returns one instance for each row of this trigger that is not yet complete, since the query
     * filters on completed < total. The list is empty when nothing matches or the query yields no
     * cursor.
     */
    public static List<PlayerProgress> loadUncompletedProgress(ContentResolver contentResolver, String eventOid, String playerUUID, PlayerAction.TriggerName triggerName) {
        Cursor cursor =
                contentResolver.query(GameContentProvider.getUri("player_progress"), new String[]{"achievement_uid", "trigger_name", "completed", "total"},
                        "event_oid = ? and player_uuid = ? and trigger_name = ? and completed < total", new String[]{eventOid, playerUUID, triggerName.name()}, null);

        List<PlayerProgress> progress = new ArrayList<PlayerProgress>();

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues(6);
                    // Event and player come from the arguments rather than the cursor, because
                    // only four columns are selected.
                    values.put("event_oid", eventOid);
                    values.put("player_uuid", playerUUID);
                    DatabaseUtils.cursorStringToContentValues(cursor, "achievement_uid", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "trigger_name", values);
                    DatabaseUtils.cursorIntToContentValues(cursor, "completed", values);
                    DatabaseUtils.cursorIntToContentValues(cursor, "total", values);
                    progress.add(new PlayerProgress(values));
                } while (cursor.moveToNext());
            }
        } finally {
            // Closing in finally releases the cursor even if building an instance throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return progress;
    }

    public String getAchievementUid() {
        return values.getAsString("achievement_uid");
    }

    /**
     * Unboxes the stored Integer, so the row must have completed set.
     */
    public int getCompleted() {
        return values.getAsInteger("completed");
    }

    public int getTotal() {
        return values.getAsInteger("total");
    }

    /**
     * Matches rows by the action's trigger name, event and player, across every achievement with
     * that trigger. A JSONException while reading the trigger name is logged, and no update is
     * sent.
     */
    public void update(ContentResolver resolver, PlayerAction action) {
    	try {
	        String where = "trigger_name = ? AND event_oid = ? AND player_uuid = ?";
	        String[] whereArgs = new String[] { action.getString("trigger_name"), action.getEventOid(), action.getPlayerUUID() };
	        resolver.update(GameContentProvider.getUpdateUri("player_progress"), null, where, whereArgs);
    	} catch (JSONException e) {
    		CCLogger.warn(TAG, "update", "Unable to update player progress for action " + action + " - " + e.getMessage());
    	}
    }
    
    /**
     * Seeds progress for a local player with one row per rule action of its event: total is taken
     * from the rule's times and completed starts at 0. For example, rules with times 3 and 5 give
     * rows 0/3 and 0/5. Returns false without querying when the player is not local or lacks an
     * event or UUID. It also returns false when the event has no rule actions or the bulk insert
     * reports no rows.
     */
    public boolean save(ContentResolver resolver, Player player) {
    	boolean isSaved = false;
    	
    	if ((player.isLocal()) && 
    			(!TextUtils.isEmpty(player.getEventOid())) && 
    			(!TextUtils.isEmpty(player.getUUID()))) {
	    	Cursor cursor = null;
	    	
	    	try {
		    	cursor = resolver.query(GameContentProvider.getUri("rule_actions"), null, "event_oid = ?", new String[] { player.getEventOid() }, null);
		    	
		    	if ((cursor != null) && (cursor.moveToFirst())) 
		    	{
		    		// Sized from the cursor count, so each row fills one slot in cursor order.
		    		ContentValues[] results = new ContentValues[cursor.getCount()];
		    		int i = 0;
		    		
		    		do {
		    			ContentValues values = new ContentValues(6);
		    			DatabaseUtils.cursorStringToContentValues(cursor, "event_oid", values, "event_oid");
		    			DatabaseUtils.cursorStringToContentValues(cursor, "achievement_uid", values, "achievement_uid");
		    			DatabaseUtils.cursorStringToContentValues(cursor, "trigger_name", values, "trigger_name");
		    			// The rule's times column becomes this row's total, the number of actions
		    			// needed.
		    			DatabaseUtils.cursorStringToContentValues(cursor, "times", values, "total");

		    			values.put("player_uuid", player.getUUID());
		    			values.put("completed", 0);
		    			
		    			results[i++] = values;
		    		} while (cursor.moveToNext());
		    		
		    		isSaved = (resolver.bulkInsert(GameContentProvider.getUri("player_progress"), results) > 0);
		    	}
	    	} finally {
	    		if (cursor != null) {
	    			cursor.close();
	    		}
	    	}
    	}
    	
    	return isSaved;
    }
}
