/*
 * Runs the event guide screen. When the screen is first built, it starts LockedContentService for
 * the active event, places a home fragment in R.id.container, and may add a login prompt on top.
 * onStart binds to the same service so isLocked can answer, and onStop unbinds. A follow-up nx URL
 * and extra bundle, taken from the launching or new intent, are held in urlAfter and extrasAfter;
 * handleNextUrl uses them up during onResume. Player actions go through registerPlayerAction,
 * which queues them while the login prompt is pending. The queue, the deferral flag and the
 * push-dialog flag survive recreation through onSaveInstanceState.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.beacons.BeaconMonitoringService;
import com.pelnenix.bearing.beacons.EnableBluetoothDialog;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.LoginPromptFragment;
import com.pelnenix.bearing.client.eventdirectory.controller.PushCheckerDialog;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views.ActivityFeedTabsFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.map.MapInflateManager;
import com.pelnenix.bearing.client.eventguide.search.SearchActivity;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.INavigable;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.DrawerNavigationHelper;
import com.pelnenix.bearing.client.navigation.LockedContentService;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * This controller manages the various controllers for the event guide.
 */
public class EventGuideController extends GuideActivity implements View.OnClickListener,
        DrawerNavigationHelper.NavigationDrawerCallbacks, LockedContentService.LockedContentVerifier {
    public static final String TAG = EventGuideController.class.getSimpleName();

    /**
     * Set by the connection callback once bound; isLocked reads it only while isBound is true.
     */
    private LockedContentService lockedContentService;
    /**
     * Created lazily in onStart and reused on later starts of the same instance.
     */
    private PushCheckerDialog checker;

    /**
     * Read from the "nx_url_to_open_next" extra; handleNextUrl clears it whether or not an
     * activity handles it.
     */
    protected String urlAfter;
    /**
     * Taken from the "com.pelnenix.extraData" extra and added to the intent built for urlAfter.
     */
    protected Bundle extrasAfter;

    // handler for delayed callbacks
    private Handler handler = new Handler();
    /**
     * True only after onServiceConnected got a service; reset on disconnect and after unbinding in
     * onStop.
     */
    private boolean isBound = false;
    /**
     * Once true, later onStart calls skip the push check; it is saved and restored, so recreation
     * does not rerun the check.
     */
    private boolean isPushDialogOpen = false;

    /**
     * While true, registerPlayerAction queues actions instead of forwarding them.
     */
    private boolean deferPlayerActions;
    /**
     * Queue in arrival order; created fresh on first creation or restored from saved state.
     */
    private ArrayList<PlayerAction.TriggerName> deferredPlayerActions;

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_SEARCH.equals(action)) {
                Intent searchIntent = new Intent(this, SearchActivity.class);
                searchIntent.putExtras(intent.getExtras());
                startActivity(searchIntent);
            } else {
                setIntent(intent);
                // use the new intent so the fragments read its extras
                Bundle extras = intent.getExtras();
                // Returns null when the key is absent, which drops any URL still pending from an
                // earlier intent.
                urlAfter = getNxUrlToOpenAfter(extras);
                extrasAfter = getExtrasToOpenAfter(extras);
                incrementTappedUnreadNotifications(extras, false);
                replaceHomePage();
                setTitle(new OpenedEvent().getName());

                // Runs last, so the home page and title are refreshed even when a restart follows.
                openEventUrlFromGeneralNotification(intent);
            }
        }
    }

    /**
     * Does nothing when there is no active event, when the intent carries no Event, or when both
     * oids match.
     */
    private void openEventUrlFromGeneralNotification(Intent intent) {
        // a notification for a different event restarts the guide in a new task with that event
        Event newevent = intent.getParcelableExtra("com.pelnenix.activeEvent");
        if (this.getActiveEvent() != null && newevent != null) {
            if (!this.getActiveEvent().getOid().equals(newevent.getOid())) {
                // NEW_TASK together with CLEAR_TASK removes this task's activities, this one
                // included, before the re-sent intent starts.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // restore the selected event from the intent when it is missing
        if(Event.getSelectedEvent() == null) {
            Event.setSelectedEvent(getIntent().getExtras().getString("eventOid"));
        }

        // Started with startService so it outlives the bindings made in onStart; onDestroy stops
        // it.
        Intent intent = new Intent(this, LockedContentService.class);
        Event activeEvent = ActiveEventHelper.getActiveEvent(this);
        intent.putExtra("event", activeEvent);
        startService(intent);

        Bundle extras = getIntent().getExtras();
        // urlAfter is not saved in onSaveInstanceState, so after recreation it stays null.
        if (savedInstanceState == null && extrasHasNextNxUrl(extras)) {
            urlAfter = getNxUrlToOpenAfter(extras);
            incrementTappedUnreadNotifications(extras, true);
            if (extrasHasBundleExtras(extras)) {
                extrasAfter = getExtrasToOpenAfter(extras);
            }
        }

        // eventOid keys every per-event preference below; it is empty when no event is active.
        String eventOid = (activeEvent != null) ? activeEvent.getOid() : "";
        // MAPS_READY is set as soon as the unpack starts, so later launches for the same event
        // skip it.
        if (!PreferencesHelper.getBooleanPreferenceForEvent(eventOid, PreferencesHelper.MAPS_READY)) {
            MapInflateManager mapManager = MapInflateManager.getInstance(this);
            mapManager.startMapUnpack();
            PreferencesHelper.setBooleanPreferenceForEvent(eventOid, PreferencesHelper.MAPS_READY, true);
        }

        if (savedInstanceState == null) {
            // The prompt shows only when all four hold: the app feature "attendee_set_up" is on,
            // the event has ATTENDEE_PROFILE_SETUP, the prompt was not shown before for this
            // event, and the user is not authenticated.
            boolean showLoginPromptDialog = ApplicationSettings.isFeatureEnabled("attendee_set_up") &&
                    event != null && event.featureEnabled(Event.Feature.ATTENDEE_PROFILE_SETUP) &&
                    !PreferencesHelper.getBooleanPreferenceForEvent(eventOid, PreferencesHelper.DO_NOT_SHOW_LOGIN_PROMPT_PAGE) &&
                    !AuthenticationHelper.isAuthenticated();

            // Defer player actions while the login prompt is shown; they are dispatched later.
            this.deferPlayerActions = showLoginPromptDialog;
            // A fresh empty queue on each first creation; recreation restores the saved one
            // instead.
            this.deferredPlayerActions = new ArrayList<PlayerAction.TriggerName>();

            replaceHomePage();
            // Defaults to true only when no value is stored, so a value the user already set is
            // kept.
            if (!PreferencesHelper.containBooleanPreferenceForEvent(eventOid, "isMyItemsExpanded")) {
                PreferencesHelper.setBooleanPreferenceForEvent(eventOid, "isMyItemsExpanded", true);
            }
            if (!PreferencesHelper.containBooleanPreferenceForEvent(eventOid, "isEventGuideExpanded")) {
                PreferencesHelper.setBooleanPreferenceForEvent(eventOid, "isEventGuideExpanded", true);
            }

            // show the login prompt
            if (showLoginPromptDialog) {
                // Marked as shown before the fragment is added, so the prompt appears at most once
                // per event oid.
                PreferencesHelper.setBooleanPreferenceForEvent(eventOid, PreferencesHelper.DO_NOT_SHOW_LOGIN_PROMPT_PAGE, true);
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                LoginPromptFragment loginPromptFragment = new LoginPromptFragment();
                Bundle launchBundle = new Bundle();
                launchBundle.putString("event_thumb_url", event.getEventThumbUrl());
                launchBundle.putString("name", event.getName());
                loginPromptFragment.setArguments(launchBundle);
                // Added by tag only, with no container view; onActivityResult finds it again by
                // that tag.
                ft.add(loginPromptFragment, LoginPromptFragment.TAG);
                ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                ft.commit();
                // Runs the commit at once, so the prompt fragment exists before onCreate returns.
                fm.executePendingTransactions();
            }
        } else {
            // The keys match those written in onSaveInstanceState; a missing key restores false.
            this.isPushDialogOpen = savedInstanceState.getBoolean("push_dialog_open", false);
            this.deferPlayerActions = savedInstanceState.getBoolean("defer_player_actions", false);
            this.deferredPlayerActions = savedInstanceState.getParcelableArrayList("deferred_player_actions");
        }

    }

    /**
     * The center fragment always goes into R.id.container under the tag "centerFragment". Example:
     * a default home of "activity_feed" gives the feed tabs, with the intent's extra-data bundle
     * as arguments (null when absent). Otherwise a tablet gets TabletSplashFragment and a phone
     * gets LaunchAreaFragment.
     */
    private void replaceHomePage() {
        OpenedEvent event = new OpenedEvent();
        String homepage = event.getDefaultHome();
        boolean isActivityFeedHome = "activity_feed".equals(homepage);

        if(isActivityFeedHome) {
            Bundle extrasAfter = getExtrasToOpenAfter(getIntent().getExtras());
            ActivityFeedTabsFragment activityFeedTabsFragment = new ActivityFeedTabsFragment();
            activityFeedTabsFragment.setArguments(extrasAfter);
            exchangeFragmentByTag(activityFeedTabsFragment, "centerFragment", R.id.container);
        } else  if (ApplicationDelegate.isTablet()) {
            exchangeFragmentByTag(new TabletSplashFragment(), "centerFragment", R.id.container);
        } else {
            exchangeFragmentByTag(new LaunchAreaFragment(), "centerFragment", R.id.container);
        }
    }

    @Override
    public void registerPlayerAction(PlayerAction.TriggerName action) {
        if (this.deferPlayerActions) {
            this.deferredPlayerActions.add(action);
        } else {
            super.registerPlayerAction(action);
        }      
    }

    /**
     * Deferral is switched off first, so actions registered after this call are forwarded
     * directly. Queued actions are replayed in arrival order and the queue is then emptied.
     */
    public void dispatchDeferredPlayerActions() {
        this.deferPlayerActions = false;
        for (PlayerAction.TriggerName action : this.deferredPlayerActions) {
            super.registerPlayerAction(action);
        }
        this.deferredPlayerActions.clear();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unbinding pairs with the bind in onStart; the service keeps running because it was also
        // started.
        if (isBound) {
            unbindService(connection);
            this.isBound = false;
        }
    }

    /**
     * Only a LockedContentBinder supplies the service reference, and isBound then follows whether
     * a reference is held.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof LockedContentService.LockedContentBinder) {
                LockedContentService.LockedContentBinder lockedContentBinder = (LockedContentService.LockedContentBinder) binder;
                lockedContentService = lockedContentBinder.getService();
            }

            isBound = (lockedContentService != null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBound = false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        setTitle(new OpenedEvent().getName());
        // A failed bind is only logged; isLocked keeps throwing InitializationError until a
        // connection arrives.
        boolean success = bindService(new Intent(this, LockedContentService.class), connection, Context.BIND_AUTO_CREATE);

        if (!success) {
            CCLogger.warn(TAG, "onStart", "Unable to bind to locked content service.");
        }

        // check whether push is enabled
        if (!isPushDialogOpen) {
            // Set before the check runs, so another onStart during the check does not start a
            // second one.
            this.isPushDialogOpen = true;
            if (checker == null) {
                checker = new PushCheckerDialog(this);
            }
            // Installed before checkForPush, so it is in place whenever PushCheckerDialog invokes
            // it.
            checker.setCallback(new Runnable() {
                @Override
                public void run() {
                    // Only deal with bluetooth when beacon monitoring is enabled for the event
                    if (BeaconMonitoringService.enabledForEvent(EventGuideController.this, EventGuideController.this.getActiveEvent())) {
                        boolean promptedBluetooth;
                        // The setting is stored as the string "true", so any other value,
                        // including none, means not yet prompted.
                        promptedBluetooth = "true".equals(EventSetting.settingValueForName("promptedBluetooth"));
                        if (!promptedBluetooth) {
                            // we want the prompt to the bluetooth to show up 15 seconds after entering guide
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EnableBluetoothDialog bluetoothDialog = new EnableBluetoothDialog();
                                    bluetoothDialog.show(getSupportFragmentManager(), "dialog");
                                    // Recorded after showing, so later runs skip the prompt and
                                    // start beacon monitoring instead.
                                    EventSetting.saveSettingValueForNameAsync("true", "promptedBluetooth", true);
                                }
                            }, TimeUnit.SECONDS.toMillis(15));
                        } else {
                            BeaconMonitoringService.startService(EventGuideController.this, "start event", EventGuideController.this.getActiveEvent());
                        }
                    }
                }
            });
            checker.checkForPush();
        }
        if(getActiveEvent() != null && getActiveEvent().getOid() != null) {
            // A new respondent token is requested on every start while the active event has an
            // oid.
            SurveyRespondentAccessToken.asyncRequestNewRespondentAccessTokenForEvent(getActiveEvent().getOid(), true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Invalidate EntityMetadata cache entries
        EntityMetadata.invalidateCache();

        if (Event.getSelectedEventJSON() == null) {
            finish();
        }

        // Send PlayerActions
        if(!TextUtils.isEmpty(User.getInstance().getAccessToken())) {
            registerPlayerAction(PlayerAction.TriggerName.SIGNUP_LOGIN);
        }

        if (!handleNextUrl()) {
            getAccessHandler().completeLastAction();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("push_dialog_open", this.isPushDialogOpen);
        outState.putBoolean("defer_player_actions", this.deferPlayerActions);
        outState.putParcelableArrayList("deferred_player_actions", this.deferredPlayerActions);
    }

    /**
     * Counts a tap only when the extras hold fromUnreadNotification set to true; null extras count
     * nothing.
     */
    protected void incrementTappedUnreadNotifications(Bundle extras, boolean isOnCreate) {
        boolean fromUnreadNotification = getFromUnreadNotification(extras);
        if (fromUnreadNotification) {
            AnalyticsEngine.incrementTappedUnreadNotifications();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // prevents the delayed bluetooth dialog from showing after the activity loses focus
        //when activities are destroyed, callbacks scheduled by the handler are not automatically removed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the service started in onCreate; any binding was already released in onStop.
        stopService(new Intent(this, LockedContentService.class));
    }

    /**
     * These key checks are null-safe, so every getter built on them accepts null extras.
     */
    private boolean extrasHasBundleExtras(Bundle data) {
        return (data != null && data.containsKey("com.pelnenix.extraData"));
    }

    private boolean extrasHasNextNxUrl(Bundle data) {
        return (data != null && data.containsKey("nx_url_to_open_next"));
    }

    private boolean extrasHasFromUnreadNotification(Bundle data) {
        return (data != null && data.containsKey("fromUnreadNotification"));
    }

    /**
     * Removes the nested bundle after reading it, so a second call on the same Bundle returns
     * null.
     */
    private Bundle getExtrasToOpenAfter(Bundle extras) {
        Bundle result = null;
        if (extrasHasBundleExtras(extras)) {
            result = extras.getBundle("com.pelnenix.extraData");
            extras.remove("com.pelnenix.extraData");
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        Object obj = v.getTag();
        if (obj != null && obj instanceof INavigable) {
            INavigable navigable = (INavigable) obj;

            String url = navigable.getUrl();

            LaunchItem launchItem = null;
            if (obj instanceof LaunchItem) {
                launchItem = (LaunchItem) obj;
                AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_EVENT_GUIDE, launchItem.getAppUrl(), url);
                AnalyticsEngine.logEventLaunchItemSelectedMetrics(launchItem);
            }

            navigateToLaunchItem(url, launchItem);
        }
    }

    /**
     * Returns null when the extras or the key are missing.
     */
    private String getNxUrlToOpenAfter(Bundle extras) {
        String result = null;
        if (extrasHasNextNxUrl(extras)) {
            result = extras.getString("nx_url_to_open_next");
        }
        return result;
    }

    /**
     * Returns false when the extras or the key are missing.
     */
    private boolean getFromUnreadNotification(Bundle extras) {
        boolean result = false;
        if (extrasHasFromUnreadNotification(extras)) {
            result = extras.getBoolean("fromUnreadNotification");
        }
        return result;
    }

    /**
     * A pending last action from the access handler takes priority and discards the URL. Otherwise
     * the URL is turned into an intent with the saved extras. Example: urlAfter set but no
     * activity resolves the intent gives false, and the URL is still cleared, so onResume then
     * completes the last action.
     */
    public boolean handleNextUrl() {
        boolean urlHandled = false;
        if (getAccessHandler().getPerformLastAction()) {
            // this will cancel it
            this.urlAfter = null;
            this.extrasAfter = null;
        } else if (this.urlAfter != null) {
            String url = urlAfter;
            IntentBuilder intentBuilder = new IntentBuilder();
            Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(this, url);
            if(extrasAfter != null) {
                intent.putExtras(extrasAfter);
            }

            // Starting only a resolvable intent avoids ActivityNotFoundException.
            if (intent.resolveActivity(getPackageManager()) != null) {
                urlHandled = true;
                startActivity(intent); // started only when some activity handles the intent
            }

            this.urlAfter = null;
            this.extrasAfter = null;
        }
        return urlHandled;
    }

    @Override
    public boolean isLocked(String nxUrl) throws LockedContentService.InitializationError {
        if (!isBound) {
            CCLogger.warn(TAG, "isLocked", "Call to isLocked made before service was bound.");
            throw new LockedContentService.InitializationError();
        }

        return lockedContentService.isLocked(nxUrl);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with request code 200 dismisses the login prompt if it is still attached.
        if (requestCode == 200) {
            FragmentManager fm = getSupportFragmentManager();
            LoginPromptFragment loginPromptFragment = (LoginPromptFragment) fm.findFragmentByTag(LoginPromptFragment.TAG);
            // dismiss the login prompt fragment
            if (loginPromptFragment != null)
                loginPromptFragment.dismiss();
        }
    }
}
