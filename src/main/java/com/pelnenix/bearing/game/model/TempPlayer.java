/*
 * Creates a local placeholder player for an event: its UUID is a fresh random one passed through
 * SecurePlayer.encrypt, with rank -1, score 0, visible and not opted out. save inserts the player
 * row and then, only if that insert succeeds, seeds its achievement progress through
 * PlayerProgress.save. It returns true only when both steps succeed.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.pelnenix.bearing.game.content.GameContentProvider;

import java.util.UUID;

public class TempPlayer extends Player {

    public TempPlayer(String eventOid) {
        super(getValues(eventOid));
    }

    private static ContentValues getValues(String eventOid) {
        SecurePlayer secure = new SecurePlayer();
        ContentValues values = new ContentValues(8);

        values.put("event_oid", eventOid);
        values.put("uuid", secure.encrypt("uuid", UUID.randomUUID().toString()));
        values.putNull("anonymous_access_token");
        values.put("rank", -1);
        values.put("score", 0);
        values.put("player_visible", true);
        values.put("game_opt_out", false);
        values.put("is_local", true);

        return values;
    }

    public boolean save(ContentResolver resolver) {
        if (resolver == null) {
            throw new IllegalArgumentException();
        }

        // values is inherited from Player and holds the row built by getValues.
        Uri uri = resolver.insert(GameContentProvider.getUri("player"), values.getValues());
        boolean isSaved = (uri != Uri.EMPTY);

        if (isSaved) {
            PlayerProgress progress = new PlayerProgress();
            // The progress rows take this player's event and UUID, and is_local was set to true,
            // so PlayerProgress.save does not skip them.
            isSaved = progress.save(resolver, this);
        }

        return isSaved;
    }
}
