/*
 * Keeps one cached player per process in a static field, built from the "player" content-provider
 * row for an event, with the uuid and anonymous token stored encrypted per column by SecurePlayer
 * and decrypted on read. loadCurrentPlayer resolves that cache in a fixed order. It fetches game
 * settings when they are missing and rereads the row when the cache is empty or belongs to another
 * event. It then pushes a local player to the server when online, fetches an anonymous remote
 * player, and as a last resort creates a local temporary one. Every remote or local write in this
 * class follows the same pattern, saving through a JSON or temp-player helper and then calling
 * loadPlayerFromDb, mostly under playerDBLock. Instance methods (merge, reloadPlayer, update,
 * updateScore) change the stored player and then refresh the shared static cache from the
 * database.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.SecureKey;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.content.ValueStore;
import com.pelnenix.bearing.game.model.json.GameJSON;
import com.pelnenix.bearing.game.model.json.PlayerJSON;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.util.encoders.Base64Encoder;

/**
 * Contains basic player representation.  Provides methods to get player information.
 * Also handles creating of players.
 */
public class Player {
    private static final String TAG = Player.class.getSimpleName();

    /**
     * Held around each save followed by loadPlayerFromDb in this class, so the write and the read
     * that refreshes the cache run as one step against other code holding the same lock.
     */
    public static Object playerDBLock = new Object();

    /**
     * The single cached current player; null until loaded, after resetCurrentPlayer or
     * clearCurrentPlayer, or when loadPlayerFromDb finds no row for the event.
     */
    private static Player player;

    /**
     * Column values of the player row as stored, so uuid and anonymous_access_token are held
     * encrypted here and only decrypted by their getters.
     */
    protected ValueStore values = new ValueStore();

    public Player(ContentValues values) {
        this.values.setValues(values);
    }

    /**
     * Converts a server player object into column values; uuid and anonymous token are encrypted
     * before storage, and encrypt returns null on failure, leaving that column null. The three
     * boolean fields are required, because getBoolean throws JSONException when the key is absent.
     */
    public static ContentValues parse(JSONObject playerJson) throws JSONException {
        SecurePlayer securePlayer = new SecurePlayer();

        ContentValues values = new ContentValues(8);
        values.put("event_oid", playerJson.isNull("event_oid") ? null : playerJson.getString("event_oid"));
        values.put("uuid", playerJson.isNull("uuid") ? null : securePlayer.encrypt("uuid", playerJson.getString("uuid")));
        values.put("anonymous_access_token", playerJson.isNull("anonymous_access_token") ? null : securePlayer.encrypt("anonymous_access_token", playerJson.getString("anonymous_access_token")));
        // A null or absent rank becomes -1 and a null score becomes 0, e.g. {"rank": null,
        // "score": null} yields rank -1 and score 0.
        values.put("rank", playerJson.isNull("rank") ? -1 : playerJson.getInt("rank"));
        values.put("score", playerJson.isNull("score") ? 0 : playerJson.getInt("score"));
        values.put("player_visible", playerJson.getBoolean("player_visible"));
        values.put("visible", playerJson.getBoolean("visible"));
        values.put("game_opt_out", playerJson.getBoolean("game_opt_out"));
        // Rows parsed from the server are marked non-local; loadCurrentPlayer only tries to push
        // players whose is_local is true.
        values.put("is_local", false);
        return values;
    }

    /**
     * If no access token is passed in it's a no-op and won't attempt to merge. Also if the anonymous
     * access token has not been set it won't merge. The player doesn't get merged if an exception is
     * encountered.
     *
     * @return player or null if failed
     */
    public Player merge(ContentResolver contentResolver, String accessToken, String eventOid) {
        Player newPlayer = null;
        if (TextUtils.isEmpty(accessToken)) {
            CCLogger.warn(TAG, "merge", "Unable to merge anonymous player - registered player access token not set.");
        } else {
            // This is the anonymous token decrypted from this player's own row, not the signed-in
            // token passed as accessToken.
            String currentAnonymousPlayerAccessToken = getAnonymousAccessToken();
            if (TextUtils.isEmpty(currentAnonymousPlayerAccessToken)) {
                CCLogger.warn(TAG, "merge", "Unable to merge anonymous player - anonymous player access token not set.");
            } else {
                JSONObject postData = new JSONObject();
                JSONObject player = new JSONObject();
                try {
                    // The body carries the anonymous token, while getHeadersWithAccessToken puts
                    // the registered token in the Access-Token header.
                    player.put("anonymous_access_token", currentAnonymousPlayerAccessToken);
                    postData.put("player", player);
                } catch (JSONException e) {
                    CCLogger.warn(TAG, "merge", "Unable to merge anonymous player - " + e.getMessage());
                }
                // save off settings before clearing player
                boolean visible = this.isVisible();
                // These values come from this object, not the static cache, so they survive the
                // clear or reset below.
                boolean optedOut = this.isOptedOut();

                try {
                    // The outcome of the request is read right after construction through
                    // wasRequestSuccessful.
                    PlayerJSON playerJSON = new PlayerJSON(getHeadersWithAccessToken(accessToken), eventOid, postData);
                    // Deletes the player and its progress for the event once the merge request has
                    // answered. If the request fails, the stored player and its progress stay and
                    // only the cached player is dropped, so the method returns null.
                    if (playerJSON.wasRequestSuccessful()) {
                        clearCurrentPlayer(contentResolver);
                    } else {
                        resetCurrentPlayer();
                    }
                    synchronized (playerDBLock) {
                        if (playerJSON.save(contentResolver)) {
                            loadPlayerFromDb(contentResolver, eventOid);
                            // havePlayerSettingsBeenUpdated is set true by update when only the
                            // local row could be changed, so the earlier visible and opt-out
                            // choices are sent again for the merged player.
                            if (getCurrentPlayer() != null && PreferencesHelper.havePlayerSettingsBeenUpdated(eventOid)) {
                                getCurrentPlayer().update(contentResolver, visible, optedOut);
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                    CCLogger.error(TAG, "merge", "Failed to merge player.", e);
                }
                // Returns whatever the cache holds now, which is null when nothing was reloaded
                // after the clear or reset, or when the cache was empty before an exception.
                newPlayer = getCurrentPlayer();
            }
        }
        return newPlayer;
    }

    /**
     * Requests an anonymous player for the event, stores it and caches it; if save returns false
     * the cache is left as it was.
     */
    private static void loadAnonymousPlayer(ContentResolver contentResolver, String eventOid) {
        try {
            PlayerJSON playerJson = new PlayerJSON(eventOid);
            synchronized (playerDBLock) {
                if (playerJson.save(contentResolver)) {
                    loadPlayerFromDb(contentResolver, eventOid);
                }
            }
        } catch (IllegalArgumentException e) {
            CCLogger.error(TAG, "loadAnonymousPlayer", "Failed to load remote player.", e);
        }
    }


    /**
     * Last resort of loadCurrentPlayer: stores a TempPlayer for the event and caches it when the
     * save succeeds.
     */
    private static void createLocalPlayer(ContentResolver contentResolver, String eventOid) {
        try {
            TempPlayer tempPlayer = new TempPlayer(eventOid);
            synchronized (playerDBLock) {
                if (tempPlayer.save(contentResolver)) {
                    loadPlayerFromDb(contentResolver, eventOid);
                }
            }
        } catch (IllegalArgumentException e) {
            CCLogger.error(TAG, "createLocalPlayer", "Failed to create local player.", e);
        }
    }

    /**
     * Sends the current cached player to the server and, when the reply is saved, rereads the row
     * so the cache is replaced. Any exception is logged and the existing cache is kept, so a later
     * load can try again.
     */
    private static void createRemotePlayer(ContentResolver contentResolver, String eventOid) {
        try {
            PlayerJSON playerJson = new PlayerJSON(getCurrentPlayer());
            synchronized (playerDBLock) {
                if (playerJson.save(contentResolver)) {
                    loadPlayerFromDb(contentResolver, eventOid);
                }
            }
        } catch (Exception e) {
            CCLogger.error(TAG, "createRemotePlayer", "Failed to create remote player.", e);
        }
    }

    /**
     * Synchronized on the class, so concurrent loads run one at a time. For example, if the cache
     * holds a player for event A and B is requested, the row for B is read; if none exists the
     * cache becomes null, and the anonymous and local fallbacks run in turn. eventOid must be
     * non-null, since equals is called on it.
     */
    public static synchronized Player loadCurrentPlayer(ContentResolver contentResolver, String eventOid) {
        loadGameSettings(contentResolver, eventOid);

        if (getCurrentPlayer() == null || !eventOid.equals(getCurrentPlayer().getEventOid())) {
            loadPlayerFromDb(contentResolver, eventOid);
        }

        // A local player is pushed to the server only while online; otherwise it stays cached as
        // is.
        if (getCurrentPlayer() != null && getCurrentPlayer().isLocal() && NetworkAvailabilityCheck.isOnline()) {
            createRemotePlayer(contentResolver, eventOid);
        }
        // Each fallback checks the cache again, so it runs only when every earlier step left it
        // empty.
        if (getCurrentPlayer() == null) {
            loadAnonymousPlayer(contentResolver, eventOid);
        }
        if (getCurrentPlayer() == null) {
            createLocalPlayer(contentResolver, eventOid);
        }
        return getCurrentPlayer();
    }

    // gets game settings if needed and stores them in db
    private static void loadGameSettings(ContentResolver contentResolver, String eventOid) {
        GameJSON game = new GameJSON();
        // Settings are fetched only once per event; after a successful save, isDownloaded is
        // expected to skip the request.
        if (!game.isDownloaded(eventOid, contentResolver)) {
            String gameSettingsUrl = new OpenedEvent().getGameSettingsUrl();
            // With no settings URL for the opened event the download is skipped silently.
            if (!TextUtils.isEmpty(gameSettingsUrl)) {
                try {
                    GameJSON gameJSON = new GameJSON(gameSettingsUrl);
                    gameJSON.save(contentResolver);
                } catch (IllegalArgumentException e) {
                    CCLogger.warn(TAG, "loadGameSettings", "Unable to load game settings - " + e.getMessage());
                }
            }
        }
    }

    /**
     * Reads the first player row for the event and replaces the cache with it, copying each column
     * as text into fresh values. When no row matches, or the cursor is null, it sets the cache to
     * null, so calling it can also clear the current player.
     */
    private static void loadPlayerFromDb(ContentResolver contentResolver, String eventOid) {
        Cursor cursor = contentResolver.query(
                GameContentProvider.getUri("player"),
                new String[]{
                        "event_oid",
                        "uuid",
                        "anonymous_access_token",
                        "rank",
                        "score",
                        "player_visible",
                        "visible",
                        "game_opt_out",
                        "is_local"
                },
                "event_oid = ?", new String[]{eventOid}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                ContentValues values = new ContentValues(7);
                DatabaseUtils.cursorStringToContentValues(cursor, "event_oid", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "uuid", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "anonymous_access_token", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "rank", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "score", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "player_visible", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "visible", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "game_opt_out", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "is_local", values);
                player = new Player(values);
            } else {
                player = null;
            }
        } finally {
            // Closes the cursor in every case, including when copying a column throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes every player row for the event; a count below one is only logged, not treated as an
     * error.
     */
    static void clearPlayer(ContentResolver contentResolver, String eventOid) {
        int numberDeleted = contentResolver.delete(GameContentProvider.getUri("player"),
                "event_oid = ?", new String[]{eventOid});
        if (numberDeleted < 1) {
            CCLogger.warn(TAG, "clearPlayer", "Player record not deleted for " + eventOid);
        }
    }

    /**
     * Same as clearPlayer, but for the player_progress table.
     */
    static void clearPlayerProgress(ContentResolver contentResolver, String eventOid) {
        int numberDeleted = contentResolver.delete(GameContentProvider.getUri("player_progress"),
                "event_oid = ?", new String[]{eventOid});
        if (numberDeleted < 1) {
            CCLogger.warn(TAG, "clearPlayerProgress", "Player progress not deleted for " + eventOid);
        }
    }

    public static void clearCurrentPlayer(ContentResolver contentResolver) {
        String eventOid;
        // The event id is read before resetCurrentPlayer nulls the cache; with no cached player or
        // an empty id, the opened event is used instead.
        if (player != null && !TextUtils.isEmpty(player.getEventOid())) {
            eventOid = player.getEventOid();
        } else {
            eventOid = (new OpenedEvent()).getOid();
        }
        clearPlayer(contentResolver, eventOid);
        clearPlayerProgress(contentResolver, eventOid);
        resetCurrentPlayer();
    }

    /**
     * Drops only the in-memory player; the database row stays, so the next loadCurrentPlayer reads
     * it back.
     */
    public static void resetCurrentPlayer() {
        player = null;
    }

    /**
     * Fetches this player's record by decrypted uuid, using the signed-in token or else the
     * anonymous one. With no token it logs and returns the cache unchanged.
     */
    public Player reloadPlayer(ContentResolver contentResolver, String eventOid) {
        String accessToken = getAccessToken();
        if (TextUtils.isEmpty(accessToken)) {
            CCLogger.warn(TAG, "reloadPlayer", "Could not reload progress - accessToken = " + accessToken);
        } else {
            try {
                PlayerJSON playerJson = new PlayerJSON(getHeadersWithAccessToken(accessToken), eventOid, getUUID());
                synchronized (playerDBLock) {
                    if (playerJson.save(contentResolver)) {
                        loadPlayerFromDb(contentResolver, eventOid);
                    }
                }
            } catch (IllegalArgumentException e) {
                CCLogger.error(TAG, "reloadPlayer", "Failed to reload player.", e);
            }
        }
        return getCurrentPlayer();
    }

    /**
     * Does no loading, so it returns null until loadCurrentPlayer or another loader has filled the
     * cache.
     */
    public static Player getCurrentPlayer() {
        return player;
    }

    /**
     * Tries the server first; on success it clears the settings-updated flag and reloads. If that
     * fails or throws, it changes the local row only and sets the flag true so merge can resend
     * the settings later. Example: offline with visible true changed to false, updateSettings
     * alters 1 row, the flag becomes true and the cache is reloaded. An empty event id does
     * nothing.
     */
    public void update(ContentResolver contentResolver, boolean visible, boolean optedOut) {
        boolean updateLocal = false;
        String eventOid = getEventOid();
        if (!TextUtils.isEmpty(eventOid)) {
            try {
                PlayerJSON playerJson = new PlayerJSON(getHeadersWithAccessToken(getAccessToken()), eventOid, getUUID(), visible, optedOut);
                synchronized (playerDBLock) {
                    updateLocal = playerJson.save(contentResolver);
                    if (updateLocal) {
                        PreferencesHelper.setPlayerSettingsUpdated(eventOid, false);
                        loadPlayerFromDb(contentResolver, eventOid);
                    }
                }
            } catch (JSONException e) {
                CCLogger.warn(TAG, "update", "Failed to update player - " + e.getMessage());
            } catch (IllegalArgumentException e) {
                CCLogger.error(TAG, "update", "Failed to update player.", e);
            }
            if (!updateLocal) {
                synchronized (playerDBLock) {
                    int numRowsAffected = updateSettings(contentResolver, eventOid, visible, optedOut);
                    updateLocal = numRowsAffected > 0;
                    if (updateLocal) {
                        PreferencesHelper.setPlayerSettingsUpdated(eventOid, true);
                        loadPlayerFromDb(contentResolver, eventOid);
                    }
                }
            }
        }
    }


    public void updateScore(ContentResolver contentResolver, int pointsToAdd) {
        ContentValues values = new ContentValues(1);
        values.put("pointsToAdd", pointsToAdd);

        // Sends a pointsToAdd delta rather than a new score to the provider's update URI. The row
        // is matched by the stored, still encrypted uuid, and the cache is then reread for this
        // player's event.
        contentResolver.update(GameContentProvider.getUpdateUri("player"),
                values, "uuid = '" + this.values.getAsString("uuid") + "'", null);

        loadPlayerFromDb(contentResolver, getEventOid());
    }

    public String getEventOid() {
        return values.getAsString("event_oid");
    }

    public String getUUID() {
        String encryptedUUID = values.getAsString("uuid");
        // Returns null when the column is empty or when decryption fails.
        return TextUtils.isEmpty(encryptedUUID) ? null : new SecurePlayer().decrypt("uuid", encryptedUUID);
    }

    public String getAccessToken() {
        // A signed-in user's token takes precedence over the player's anonymous token.
        return AuthenticationHelper.isAuthenticated() ? User.getInstance().getAccessToken() : getAnonymousAccessToken();
    }

    public String getAnonymousAccessToken() {
        String encryptedToken = values.getAsString("anonymous_access_token");
        return TextUtils.isEmpty(encryptedToken) ? null : new SecurePlayer().decrypt("anonymous_access_token", encryptedToken);
    }

    public Integer getRank() {
        return values.getAsInteger("rank");
    }

    public Integer getScore() {
        return values.getAsInteger("score");
    }

    public Boolean isVisible() {
        // Reads the player_visible column, which update and updateSettings write;
        // isVisibleOnLeaderboard reads the separate visible column.
        return values.getAsBoolean("player_visible");
    }

    public Boolean isVisibleOnLeaderboard() {
        return values.getAsBoolean("visible");
    }

    public Boolean isOptedOut() {
        return values.getAsBoolean("game_opt_out");
    }

    public Boolean isLocal() {
        return values.getAsBoolean("is_local");
    }

    private int updateSettings(ContentResolver contentResolver, String eventOid, boolean visible, boolean optedOut) {
        int numRowsAffected = 0;
        // Writes only when a value differs from the cached one; otherwise it returns 0, which
        // update treats as no local change. Example: cached visible true and opted-out false,
        // called with (true, false), gives 0.
        if (isVisible() != visible || isOptedOut() != optedOut) {
            ContentValues contentValues = new ContentValues(2);
            contentValues.put("player_visible", visible);
            contentValues.put("game_opt_out", optedOut);
            numRowsAffected = contentResolver.update(
                    GameContentProvider.getUri("player"),
                    contentValues,
                    "event_oid = ?",
                    new String[]{eventOid});
        }
        return numRowsAffected;
    }

    private Map<String, String> getHeadersWithAccessToken(String accessToken) {
        // Copies the shared PlayerJSON.HEADERS into a new map, so adding Access-Token never alters
        // the shared headers.
        Map<String, String> headers = new HashMap<String, String>(PlayerJSON.HEADERS);
        headers.put("Access-Token", accessToken);
        return headers;
    }

    /**
     * Per-column encryption for the player table; encrypted text is Base64 so it can be stored as
     * a string column.
     */
    public static class SecurePlayer extends SecureKey {

        @Override
        protected String getTableName() {
            return "player";
        }

        @Override
        protected byte[] generateKey(String columnName) throws UnsupportedEncodingException, NoSuchAlgorithmException {
            // Reuses the key stored for the column; on first use it creates one and persists it,
            // so values written earlier can still be decrypted in later runs.
            byte[] encodedKey = PreferencesHelper.getPlayerKey(columnName);
            if (encodedKey == null) {
                encodedKey = getEncodedKey(columnName);
                PreferencesHelper.setPlayerKey(columnName, encodedKey);
            }
            return encodedKey;
        }

        public String encrypt(String columnName, String value) {
            String encoded = null;
            try {
                Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, columnName);
                if (cipher != null) {
                    // Encrypts the UTF-8 bytes and Base64-encodes the result; a null cipher or any
                    // exception yields null instead of throwing.
                    byte[] unencrypted = value.getBytes("UTF-8");
                    byte[] encrypted = cipher.doFinal(unencrypted);
                    ByteArrayOutputStream s = new ByteArrayOutputStream();
                    Base64Encoder encoder = new Base64Encoder();
                    encoder.encode(encrypted, 0, encrypted.length, s);
                    encoded = s.toString();
                } else {
                    CCLogger.warn(TAG, "encrypt", "Unable to encrypt value due to invalid cipher.");
                }
            } catch (Exception e) {
                CCLogger.error(TAG, "encrypt", "Unable to encrypt value due to unexpected error.", e);
            }
            return encoded;
        }

        public String decrypt(String columnName, String value) {
            String decoded = null;
            try {
                Cipher cipher = getCipher(Cipher.DECRYPT_MODE, columnName);
                if (cipher != null) {
                    ByteArrayOutputStream s = new ByteArrayOutputStream();
                    Base64Encoder encoder = new Base64Encoder();
                    // Reverses encrypt by Base64-decoding and then decrypting; like encrypt, it
                    // returns null rather than throwing on failure.
                    encoder.decode(value, s);
                    byte[] decrypted = cipher.doFinal(s.toByteArray());
                    decoded = new String(decrypted);
                } else {
                    CCLogger.warn(TAG, "decrypt", "Unable to decrypt value due to invalid cipher.");
                }
            } catch (Exception e) {
                CCLogger.error(TAG, "decrypt", "Unable to decrypt value due to unexpected error.", e);
            }
            return decoded;
        }
    }
}
