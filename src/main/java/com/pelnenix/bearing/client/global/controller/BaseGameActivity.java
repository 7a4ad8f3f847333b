/*
 * Ties each screen's resources, sync counting and game events to its lifecycle. onResume counts
 * the screen in with the shared SyncCounter and registers the game receiver, and onPause undoes
 * both in reverse order, so only resumed screens receive the local broadcasts. Resource proxies
 * are made lazily per DBContextType, follow configuration changes and are closed on destroy.
 * Player actions, called directly or arriving by broadcast, pass a background game check and
 * player look-up before GameService is started. Awarded achievements come back as broadcasts and
 * are shown as a toast or snackbar.
 */
package com.pelnenix.bearing.client.global.controller;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.SyncCounter;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.game.GameState;
import com.pelnenix.bearing.game.model.Achievement;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.game.service.GameService;
import com.pelnenix.bearing.game.widget.AchievementCustomToast;
import com.pelnenix.bearing.game.widget.AchievementSnackbarBuilder;
import com.pelnenix.util.CCLogger;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Base of the app's screens.
 * <ul>
 * <li>Resources: {@link #getResources(DBContext.DBContextType)} gives the themed ResourceProxy of
 * the app or of the event, one per screen and type, closed when the screen is destroyed.</li>
 * <li>Sync: while a screen of an event (ActiveEventHelper.IActiveEventContext) is in front, the
 * shared SyncCounter keeps the SynchronizationClient running; it stops a few seconds after the
 * last one left.</li>
 * <li>Game: {@link #registerPlayerAction} records a player action through GameService when the
 * game is on; {@link #triggerPlayerActionViaBroadcast} does the same from places that have no
 * screen at hand, through whichever screen is in front. Achievements awarded while a screen is in
 * front are shown on it.</li>
 * </ul>
 */
public abstract class BaseGameActivity extends AppCompatActivity {

    private static final String TAG = BaseGameActivity.class.getSimpleName();

    /**
     * Local broadcast asking the screen in front to register a player action (extra
     * "trigger_name", a PlayerAction.TriggerName).
     */
    public static final String ACTION_TRIGGER_PLAYER_ACTION = "com.pelnenix.game.triggerPlayerAction";
    /**
     * Holds the enum constant's name, which the receiver turns back into a constant with valueOf.
     */
    private static final String EXTRA_TRIGGER_NAME = "trigger_name";

    /**
     * Sent by GameService when an action completes an achievement (extra "achievements").
     */
    private static final String ACTION_ACHIEVEMENT_AWARDED = "com.pelnenix.game.achievementAwarded";

    /**
     * One counter for all screens, made on the main thread at the first resume.
     */
    private static SyncCounter syncCounter;

    /**
     * One proxy per DBContextType, owned by this screen: made on first request, then closed and
     * cleared in onDestroy.
     */
    private final Map<DBContext.DBContextType, ResourceProxy> resourceProxies =
            new EnumMap<DBContext.DBContextType, ResourceProxy>(DBContext.DBContextType.class);
    /**
     * Set in onDestroy and never cleared.
     */
    private boolean destroyed;

    /**
     * Created once per screen and reused across every resume.
     */
    private BroadcastReceiver gameReceiver;

    /**
     * @return the themed resources of the app (APP) or of the screen's event (EVENT)
     */
    public Resources getResources(DBContext.DBContextType dbContextType) {
        // After onDestroy no new proxy is made, since nothing would close it.
        if (destroyed || dbContextType == null) {
            return super.getResources();
        }

        ResourceProxy proxy = resourceProxies.get(dbContextType);
        // The proxy wraps the real resources' assets, metrics and configuration plus this screen
        // and the type, and keeps the real resources too. Later calls return the same proxy.
        if (proxy == null) {
            Resources resources = super.getResources();
            proxy = new ResourceProxy(resources.getAssets(), resources.getDisplayMetrics(),
                    resources.getConfiguration(), this, dbContextType);
            proxy.setRealResources(resources);
            resourceProxies.put(dbContextType, proxy);
        }
        return proxy;
    }

    /**
     * Not synchronized; it relies on being called only on the main thread, as the lifecycle
     * callbacks below do.
     */
    static SyncCounter getSyncCounter() {
        if (syncCounter == null) {
            syncCounter = new SyncCounter();
        }
        return syncCounter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counted after super.onResume and taken back in onPause before super.onPause, so the
        // counter covers exactly the resumed period.
        getSyncCounter().increment(this);
        registerGameReceiver();
    }

    @Override
    protected void onPause() {
        // Unregistered first so no broadcast reaches a screen that is leaving the front.
        unregisterGameReceiver();
        getSyncCounter().decrement(this);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screens that handle configuration changes themselves keep their proxies, which must
        // follow the new configuration.
        Resources resources = super.getResources();
        // Each proxy gets the configuration and display metrics of the screen's own resources.
        for (ResourceProxy proxy : resourceProxies.values()) {
            proxy.updateConfiguration(resources.getConfiguration(), resources.getDisplayMetrics());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // A proxy that fails to close is logged, and the rest are still closed. The map is then
        // emptied.
        for (ResourceProxy proxy : resourceProxies.values()) {
            try {
                proxy.close();
            } catch (IOException e) {
                CCLogger.warn(TAG, "onDestroy", "unable to close resources - " + e.getMessage());
            }
        }
        resourceProxies.clear();
    }

    /**
     * Records a player action for the selected event's game. Nothing happens when the game is off
     * (GameState). The check and the player look-up (which may create the player through the game
     * server) run off the main thread; GameService then stores the action and uploads what is
     * stored.
     */
    public void registerPlayerAction(PlayerAction.TriggerName triggerName) {
        // A null trigger is ignored without logging.
        if (triggerName == null) {
            return;
        }

        final String eventOid = Event.getSelectedEventOid();
        // Without a selected event there is no player to attribute the action to, so nothing is
        // queued.
        if (TextUtils.isEmpty(eventOid)) {
            CCLogger.warn(TAG, "registerPlayerAction", "no selected event for " + triggerName);
            return;
        }

        final String playerActionJson;
        try {
            // The trigger time is taken now, not when the service runs.
            playerActionJson = new PlayerAction(new PlayerAction.Trigger(triggerName)).toString();
        } catch (JSONException e) {
            CCLogger.warn(TAG, "registerPlayerAction", "unable to build player action - " + e.getMessage());
            return;
        }

        // The task uses the application context, so it keeps no reference to this screen, which
        // may be destroyed before the task ends.
        final Context appContext = getApplicationContext();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The game check reads the opened event's settings, so it is made here too.
                if (!new GameState().isGameEnabled()) {
                    return null;
                }
                ContentResolver resolver = appContext.getContentResolver();
                Player player = Player.loadCurrentPlayer(resolver, eventOid);
                // A player without a UUID cannot be named to GameService, so the action is
                // dropped.
                if (player == null || TextUtils.isEmpty(player.getUUID())) {
                    CCLogger.warn(TAG, "registerPlayerAction", "no player for event " + eventOid);
                    return null;
                }

                // GameService gets everything it needs as extras: the event, the player's uuid and
                // access token, and the action as JSON.
                Intent intent = new Intent(appContext, GameService.class);
                intent.putExtra("event_oid", eventOid);
                intent.putExtra("player_uuid", player.getUUID());
                intent.putExtra("player_access_token", player.getAccessToken());
                intent.putExtra("player_action", playerActionJson);
                appContext.startService(intent);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks the screen in front to register the player action; nothing is registered when no
     * screen is in front.
     */
    public static void triggerPlayerActionViaBroadcast(PlayerAction.TriggerName triggerName) {
        if (triggerName != null) {
            Intent intent = new Intent(ACTION_TRIGGER_PLAYER_ACTION);
            intent.putExtra(EXTRA_TRIGGER_NAME, triggerName.name());
            // Static, so it uses the application context. The broadcast stays in the app and
            // reaches only receivers registered by resumed screens.
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        }
    }

    /**
     * Shows an awarded achievement: a toast for the few achievements meant for one, otherwise a
     * snackbar over this screen's content.
     */
    protected void showAchievement(Achievement achievement) {
        if (achievement == null || isFinishing()) {
            return;
        }
        View content = findViewById(android.R.id.content);
        // Display type 0 is shown as a toast. Any other type also falls back to the toast when the
        // screen has no content view to anchor a snackbar.
        if (achievement.getDisplayType() == 0 || content == null) {
            new AchievementCustomToast(achievement).showForDuration();
        } else {
            new AchievementSnackbarBuilder(achievement).show(content);
        }
    }

    private void registerGameReceiver() {
        // Made once and reused, so unregisterGameReceiver removes the same instance that onResume
        // registered.
        if (gameReceiver == null) {
            gameReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (ACTION_TRIGGER_PLAYER_ACTION.equals(action)) {
                        String name = intent.getStringExtra(EXTRA_TRIGGER_NAME);
                        // valueOf throws IllegalArgumentException for an unknown name and
                        // NullPointerException when the extra is missing; both are only logged.
                        try {
                            registerPlayerAction(PlayerAction.TriggerName.valueOf(name));
                        } catch (IllegalArgumentException | NullPointerException e) {
                            CCLogger.warn(TAG, "onReceive", "unknown trigger name " + name);
                        }
                    } else if (ACTION_ACHIEVEMENT_AWARDED.equals(action)) {
                        // The extra named achievements carries one Achievement.
                        Achievement achievement = intent.getParcelableExtra("achievements");
                        showAchievement(achievement);
                    }
                }
            };
        }
        // One receiver handles both actions, and the broadcast's action picks the branch.
        IntentFilter filter = new IntentFilter(ACTION_TRIGGER_PLAYER_ACTION);
        filter.addAction(ACTION_ACHIEVEMENT_AWARDED);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(gameReceiver, filter);
    }

    private void unregisterGameReceiver() {
        // The receiver object is kept after unregistering, for the next resume.
        if (gameReceiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(gameReceiver);
        }
    }
}
