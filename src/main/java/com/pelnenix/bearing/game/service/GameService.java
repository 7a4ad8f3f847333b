/*
 * Handles game intents on the IntentService worker thread. It records a player's action, awards
 * any achievements that action completes, and then uploads the actions stored for that player.
 * onHandleIntent reads the event, player, token and action JSON extras and passes them to
 * processPlayerAction. That method saves the action only when some progress for its trigger is
 * still open, then updates progress. For each rule one step from done, it loads the achievement,
 * broadcasts it locally and adds its points to the current player's score. Stored actions are then
 * handed to PlayerActions when an access token is present.
 */
package com.pelnenix.bearing.game.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.model.Achievement;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.game.model.PlayerProgress;
import com.pelnenix.util.CCLogger;

import java.util.List;

import org.json.JSONException;

/**
 * Intents are handled one at a time on the IntentService's single background thread, so two
 * actions are never processed at once by this service.
 */
public class GameService extends IntentService {

    private static final String TAG = GameService.class.getSimpleName();

    public GameService() {
        // The name given to the superclass names the worker thread.
        super(GameService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String eventOid = intent.getStringExtra("event_oid");
        String playerUUID = intent.getStringExtra("player_uuid");
        String apiToken = intent.getStringExtra("player_access_token");
        String playerActionJson = intent.getStringExtra("player_action");

        // Intents without both an event and a player are dropped with nothing logged; the token
        // and the action may be missing.
        if (!TextUtils.isEmpty(eventOid) && !TextUtils.isEmpty(playerUUID)) {
            try {
                processPlayerAction(eventOid, playerUUID, apiToken, playerActionJson);
            } catch (JSONException e) {
                CCLogger.warn(TAG, "onHandleIntent", "Unable to save progress - " + e.getMessage());
            } catch (IllegalArgumentException e) {
                CCLogger.error(TAG, "onHandleIntent", "Failed to save progress.", e);
            }
        }
    }

    /**
     * Process the player action, if any, and then process all stored player actions
     * @param eventOid
     * @param playerUUID
     * @param apiToken
     * @param playerActionJson - could be null (if no player action)
     */
    private void processPlayerAction(String eventOid,  String playerUUID, String apiToken, String playerActionJson) throws JSONException {

        // With no action JSON this goes straight to uploading stored actions.
        if(!TextUtils.isEmpty(playerActionJson)) {

            try {

                PlayerAction playerAction = new PlayerAction(playerActionJson, eventOid, playerUUID);
                // valueOf throws IllegalArgumentException for a trigger name that matches no
                // TriggerName constant; the catch below logs it and the stored-action step still
                // runs.
                PlayerAction.TriggerName triggerName = PlayerAction.TriggerName.valueOf(playerAction.getString("trigger_name"));
                // Progress is loaded before the action is saved and applied, so the completed
                // counts checked below still exclude this action.
                List<PlayerProgress> uncompletedProgress = PlayerProgress.loadUncompletedProgress(getContentResolver(), eventOid, playerUUID, triggerName);

                // With no open progress for this trigger, the action is neither saved nor counted.
                if (uncompletedProgress.size() > 0) {
                    boolean success;
                    success = playerAction.save(getContentResolver());
                    if (success) {
                        // Progress is updated only after the action was saved.
                        new PlayerProgress().update(getContentResolver(), playerAction);
                        for(PlayerProgress progress : uncompletedProgress) {
                            // A rule one short of its total is finished by this action. For
                            // example, total 3 and completed 2 before the update gives 2 == 3 - 1,
                            // so the achievement is awarded.
                            if(progress.getCompleted() == (progress.getTotal() - 1)) {
                                Achievement achievement = sendAwardedAchievementBroadcast(eventOid, progress.getAchievementUid());
                                updateScore(eventOid, achievement);
                            }
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                CCLogger.error(TAG, "processPlayerAction", "Failed to process player action for player = " + playerUUID + " and action = " + playerActionJson, e);
            }
        }

        // Runs whether or not the new action was saved, and also when no action was sent.
        if(!TextUtils.isEmpty(apiToken)) {
            PlayerActions playerActions = new PlayerActions(eventOid, playerUUID, apiToken);
            playerActions.processStoredPlayerActions();
        }
    }

    /**
     * Adds the achievement's points to the event's current player; does nothing for a null
     * achievement or when no current player is loaded.
     */
    private void updateScore(String eventOid, Achievement achievement) {

        if(achievement != null) {
            Player player = Player.loadCurrentPlayer(getContentResolver(), eventOid);
            if (player != null) {
                player.updateScore(getContentResolver(), achievement.getPoints());
            }
        }
    }

    /**
     * Returns null without broadcasting when the achievement can't be loaded, which makes
     * updateScore skip the award.
     */
    private Achievement sendAwardedAchievementBroadcast(String eventOid, String achievementUid) {

        Achievement achievement = Achievement.load(getContentResolver(), eventOid, achievementUid);
        if (achievement == null) {
            return null;
        }

        Intent intent = new Intent("com.pelnenix.game.achievementAwarded");
        intent.putExtra("achievements", achievement);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);

        return achievement;
    }
}
