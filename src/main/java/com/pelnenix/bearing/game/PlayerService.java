/*
 * Works in two steps through the context's content resolver: it finds the event's stored player,
 * then asks that player to reload itself with its progress from the server. Callers get the object
 * that reloadPlayer returns, not the player that was first found.
 */
package com.pelnenix.bearing.game;

import android.content.ContentResolver;
import android.content.Context;

import com.pelnenix.bearing.game.model.Player;

/**
 * Loads the player of an event and its progress from the game server; blocks, so it runs off the
 * main thread.
 */
final class PlayerService {

    private PlayerService() {
    }

    /**
     * Finds (or creates) the event's player, then reloads it with its progress from the server.
     *
     * @return the player, or null when the event has no player
     */
    static Player loadRemotePlayerProgress(Context context, String eventOid) {
        ContentResolver resolver = context.getContentResolver();
        Player player = Player.loadCurrentPlayer(resolver, eventOid);
        // When there is no player, this returns null before any server call.
        return player == null ? null : player.reloadPlayer(resolver, eventOid);
    }
}
