/*
 * Uploads the player actions queued in the game content provider for one event and player, then
 * deletes them once the upload succeeds. The object is itself the list of actions.
 * processStoredPlayerActions, under a lock shared by every instance, first refills the list from
 * the provider's player_actions rows and then posts it. Nothing runs unless the network check
 * reports online and the event, player and token are all non-empty.
 */
package com.pelnenix.bearing.game.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.game.model.json.PlayerActionJSON;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class PlayerActions extends ArrayList<PlayerAction> {

    private static final String TAG = PlayerActions.class.getSimpleName();

    private String eventOid;
    private String playerUUID;
    private String playerAccessToken;

    public PlayerActions(String eventOid,  String playerUUID, String playerAccessToken) {

        this.eventOid = eventOid;
        this.playerUUID = playerUUID;
        this.playerAccessToken = playerAccessToken;
    }

    /**
     * A lock for processing stored player actions.
     */
    private static Lock lock = new ReentrantLock();

    public void processStoredPlayerActions() {

        if(NetworkAvailabilityCheck.isOnline() &&
                !TextUtils.isEmpty(eventOid) &&
                !TextUtils.isEmpty(playerUUID) &&
                !TextUtils.isEmpty(playerAccessToken)) {

            lock.lock();

            try {

                addStoredPlayerActions();

                postPlayerActions();

            } finally {

                // Released in finally so an exception while reading or posting doesn't leave the
                // lock held for later callers.
                lock.unlock();
            }
        }
    }

    private void addStoredPlayerActions() {

        // Clearing first drops actions from any earlier run of this instance, so the list holds
        // only rows read now.
        clear();

        Cursor cursor = ApplicationDelegate.getContext().getContentResolver().query(
                GameContentProvider.getUri("player_actions"),
                new String[]{"uuid", "trigger_name", "triggered_at"},
                "event_oid = ? AND player_uuid = ?",
                new String[]{eventOid, playerUUID}, null);

        try {

            // An empty result leaves the list empty, so postPlayerActions sends nothing.
            if (cursor != null && cursor.moveToFirst()) {

                do {

                    // Only the three queried columns are copied, each as a string.
                    ContentValues values = new ContentValues(3);
                    DatabaseUtils.cursorStringToContentValues(cursor, "uuid", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "trigger_name", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "triggered_at", values);
                    add(new PlayerAction(values));

                } while (cursor.moveToNext());
            }
        } catch (JSONException e) {
            // A JSONException from building one action ends the loop; actions added before it stay
            // in the list and are still posted.
            CCLogger.warn(TAG, "addStoredPlayerActions", "Unable to add queued player actions - " + e.getMessage());
        } finally {

            // The cursor is closed in finally, including when building an action fails.
            if (cursor != null) {

                cursor.close();
            }
        }
    }

    private void postPlayerActions() {

        // No request is made for an empty list.
        if(size() > 0) {

            // The token goes into the static HEADERS map of PlayerActionJSON, shared by every
            // request built from that class, before the request object is created.
            PlayerActionJSON.HEADERS.put("Access-Token", playerAccessToken);
            PlayerActionJSON playerActionJSON = new PlayerActionJSON(eventOid, playerUUID, this);
            // Rows are deleted only on success; otherwise they stay stored and are read again on
            // the next run.
            if(playerActionJSON.wasRequestSuccessful()) {

                ApplicationDelegate.getContext().getContentResolver().delete(
                        GameContentProvider.getUri("player_actions"),
                        "event_oid = ? AND player_uuid = ?",
                        new String[]{eventOid, playerUUID});
            }
        }
    }
}
