/*
 * Drives the event directory screen: on creation it binds the search views, may forward a pending
 * nx URL to another screen, starts background services and shows the directory list fragment. Each
 * start then either waits for the startup service behind a progress dialog or finishes setup at
 * once. Startup progress arrives as local broadcasts that update the dialog, and the finished
 * broadcast runs onAppStartupTaskFinished, which titles the screen, begins a once-a-minute user
 * refresh through the activity's own run method and may open the event named in the intent data. A
 * SearchParcel kept across recreation holds the expanded flag and the typed and submitted queries,
 * and checkShowingSearchScreen maps it, with the feature flags and device size, onto the hint,
 * search box and landing views.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.beacons.BeaconMonitoringService;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.EventDirectoryFragment;
import com.pelnenix.bearing.client.eventdirectory.view.SearchableView;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.eventguide.search.SearchParcel;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.leadscanning.ScansUploadingService;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.startup.StartupService;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.widget.BaseDrawerActivity;
import com.pelnenix.util.AndroidUtility;
import com.pelnenix.util.CCLogger;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

import org.json.JSONObject;

/**
 * The application controller for the Event Directory activity.
 */
public class EventDirectoryController extends BaseDrawerActivity implements
        SearchableView, ManagedPermissionActivity, Runnable {

    /**
     * Log tag taken from the class's simple name.
     */
    private static final String TAG = EventDirectoryController.class.getSimpleName();

    /**
     * Bundle key under which onSaveInstanceState stores the search parcel and onCreate reads it
     * back.
     */
    private static final String SEARCH_PARCEL = "search_parcel";

    //to make sure we know what the broadcasts are for whoever implements them
    public static final String SPLASH_TASK_STARTED = "com.pelnenix.SPLASH_TASK_STARTED";
    /**
     * With the started action above, these are the three actions the local receiver filters on; a
     * progress broadcast carries either a message extra or an integer progress extra, and the
     * message wins when both are present.
     */
    public static final String SPLASH_TASK_FINISHED = "com.pelnenix.SPLASH_TASK_FINISHED";
    public static final String SPLASH_TASK_PROGRESS = "com.pelnenix.SPLASH_TASK_PROGRESS";

    // The fragment tag for the progress dialog.
    private static final String PROGRESS_FRAGMENT_TAG = "progressDialogTag";

    /**
     * Created in onCreate; permission results are forwarded to it and it is exposed through
     * getPermissionManager.
     */
    private PermissionManager permissionManager;

    /**
     * Carries the activity's own run method for the user refresh loop; built with the no-argument
     * constructor, so it uses the looper of the thread that constructs the activity.
     */
    private Handler userUpdateHandler = new Handler();

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_event_directory;
    }

    @Override
    protected void onDrawerOpen() {}

    @Override
    protected void onDrawerClose() {
        AndroidUtility.dismissKeyboard(this);
    }

    @Override
    public void onExpandSearchView(MenuItem item) {
        super.onExpandSearchView(item);
        // Recording the flag in the parcel lets it survive recreation and decides which overlay
        // checkShowingSearchScreen shows.
        getSearchParcel().setSearchExpanded(true);
        checkShowingSearchScreen();
    }

    @Override
    public void onCollapseSearchView(MenuItem item) {
        super.onCollapseSearchView(item);
        getSearchParcel().setSearchExpanded(false);
        // Collapsing discards both the typed text and the submitted query, so the next expand
        // starts empty and counts as not yet submitted.
        getSearchParcel().setOngoingSearch(null);
        getSearchParcel().setSubmittedSearch(null);
        Fragment frag = getSupportFragmentManager().findFragmentByTag("centerFragment");
        // Only an EventDirectoryFragment under the center tag is reset to its unfiltered list; any
        // other fragment, or none, is left alone.
        if (frag instanceof EventDirectoryFragment) {
            ((EventDirectoryFragment) frag).resetList();
        }
        checkShowingSearchScreen();
    }

    /**
     * Plain hint views, used when the enhanced directory feature is off and by some enhanced cases
     * such as tablets.
     */
    private LinearLayout searchHintScreen;
    private TextView searchHintBody;

    // enhanced dir views
    RelativeLayout searchBoxScreen;
    /**
     * These box views and the landing views below are package-private, which lets the animation
     * listener classes in this package change them.
     */
    TextView searchBoxHeader;
    TextView searchBoxBody;
    LinearLayout searchBoxBtn;
    ImageView searchBoxBg;

    RelativeLayout searchLandingScreen;
    LinearLayout searchLandingBtn;
    ImageView searchLandingBg;
    TextView searchLandingHeader;
    TextView searchLandingBody;

    /**
     * Set in onCreateOptionsMenu and null before it, which expandSearchView checks for.
     */
    MenuItem searchMenuItem;

    /**
     * Restored in onCreate when state was saved, otherwise created on first use by
     * getSearchParcel.
     */
    private SearchParcel searchParcel;

    public void showSearchHintScreen() {
        // Both calls are skipped when the hint screen was not found in the layout; the body is
        // expected to exist whenever the screen does.
        if (searchHintScreen != null) {
            searchHintScreen.setVisibility(View.VISIBLE);
            searchHintBody.setVisibility(View.VISIBLE);
        }
    }

    public void hideSearchHintScreen() {
        if (searchHintScreen != null) {
            searchHintScreen.setVisibility(View.GONE);
            searchHintBody.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses which search overlay is visible. Without the enhanced directory feature it only
     * mirrors the expanded flag onto the hint screen; with it, an expanded search is handled by
     * the event groups branches and a collapsed one is handed to a SearchScreenTask. Example:
     * enhanced and event groups on, expanded, nothing submitted, on a phone, so the landing screen
     * shows, its header and button stay invisible, and only the body and (outside custom apps) the
     * background fade in.
     */
    public void checkShowingSearchScreen() {
        if (!ApplicationSettings.isFeatureEnabled("enhanced_dir_app")) {
            if (getSearchParcel().isSearchExpanded()) {
                showSearchHintScreen();
            } else {
                hideSearchHintScreen();
            }
        } else {
            if (getSearchParcel().isSearchExpanded()) {
                if (ApplicationSettings.isFeatureEnabled("event_groups")) {
                    // An empty or null submitted query means the user has not searched yet, so a
                    // landing or hint page is shown instead of results.
                    if (TextUtils.isEmpty(getSearchParcel().getSubmittedSearch())) {
                        if (!isTablet()) {
                            searchLandingScreen.setVisibility(View.VISIBLE);

                            // hide the landing views before fading them in
                            searchLandingHeader.setVisibility(View.INVISIBLE);
                            searchLandingBtn.setVisibility(View.INVISIBLE);
                            searchLandingBody.setVisibility(View.INVISIBLE);
                            searchLandingBg.setVisibility(View.INVISIBLE);

                            // One animation object is started on both the body and the background
                            // so they fade in together.
                            Animation am = AnimationUtils.loadAnimation(getContext(), R.anim
                                    .fade_in_300);

                            searchLandingBody.startAnimation(am);
                            searchLandingBody.setVisibility(View.VISIBLE);

                            if (!ApplicationDelegate.isCustomApp()) {
                                // The background starts 300 pixels lower; the landing animation
                                // listener resets this offset to 0.
                                searchLandingBg.setTranslationY(300f);
                                searchLandingBg.startAnimation(am);
                                searchLandingBg.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Tablets skip the landing page and use the plain hint screen.
                            showSearchHintScreen();
                        }
                    } else {
                        // Once a query is submitted both overlays go away so the results list is
                        // visible.
                        searchLandingScreen.setVisibility(View.GONE);
                        hideSearchHintScreen();
                    }
                } else {
                    // Without event groups the hint shows only until a query is submitted, and the
                    // enhanced search box is always hidden while search is expanded.
                    if (TextUtils.isEmpty(getSearchParcel().getSubmittedSearch())) {
                        showSearchHintScreen();
                    } else {
                        hideSearchHintScreen();
                    }
                    searchBoxScreen.setVisibility(View.GONE);
                }
            } else {
                // With search collapsed the box or landing page is restored by SearchScreenTask,
                // run on the thread pool executor so it does not queue behind other AsyncTasks on
                // the serial executor.
                new SearchScreenTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Request code for the overlay settings screen opened by reactNativeDebugPermissionsCheck;
     * onActivityResult matches on it.
     */
    private final static int ALERT_PERMISSION_REQUEST_CODE = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the overlay settings screen: on Android 6.0 and later, if drawing
        // overlays is still not allowed, a short toast explains it. Other request codes are
        // ignored here.
        if (requestCode == ALERT_PERMISSION_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, com.pelnenix.bearing.R.string.overlay_permission_msg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved parcel restores the search state; on a fresh start the field stays null and
        // getSearchParcel creates an empty one.
        if (savedInstanceState != null) {
            searchParcel = savedInstanceState.getParcelable(SEARCH_PARCEL);
        }
        permissionManager = new PermissionManager(this);
        // Screenshot mode comes from an intent extra, false when absent, and
        // onAppStartupTaskFinished reads it back to turn push notifications off.
        PreferencesHelper.setIsScreenshotMode(getIntent().getBooleanExtra("screenshot_mode",
                false));
        // All views are looked up once here; later search code uses them without null checks,
        // except for the hint screen.
        searchHintScreen = (LinearLayout) findViewById(R.id.event_directory_search_background);
        searchHintBody = (TextView) findViewById(R.id.event_directory_search_hint_body);

        searchBoxScreen = (RelativeLayout) findViewById(R.id.event_directory_search_box);
        searchBoxHeader = (TextView) findViewById(R.id.event_directory_search_box_header);
        searchBoxBody = (TextView) findViewById(R.id.event_directory_search_box_body);
        searchBoxBg = (ImageView) findViewById(R.id.event_directory_search_box_bg);
        searchBoxBtn = (LinearLayout) findViewById(R.id.event_directory_search_box_btn);

        searchLandingScreen = (RelativeLayout) findViewById(R.id.directory_search_landing);
        searchLandingBtn = (LinearLayout) findViewById(R.id.directory_search_landing_btn);
        searchLandingBg = (ImageView) findViewById(R.id.directory_search_landing_bg);
        searchLandingHeader = (TextView) findViewById(R.id.directory_search_landing_header);
        searchLandingBody = (TextView) findViewById(R.id.directory_search_landing_body);

        // Without the enhanced directory feature the search box entry point is hidden from the
        // start.
        if (!ApplicationSettings.isFeatureEnabled("enhanced_dir_app")) {
            searchBoxScreen.setVisibility(View.GONE);
        }

        // Custom apps hide the decorative backgrounds of both the box and the landing page.
        if (ApplicationDelegate.isCustomApp()) {
            searchBoxBg.setVisibility(View.INVISIBLE);
            searchLandingBg.setVisibility(View.INVISIBLE);
        }

        // Event groups select the landing page flow; otherwise the search box flow is wired up.
        if (ApplicationSettings.isFeatureEnabled("event_groups")) {
            setupSearchLanding();
        } else {
            setupSearchBox();
        }

        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) &&
                getIntent().getAction() != null &&
                getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            // If the activity is not the task root and it has the category & action of a launcher
            // activity, we know this is a duplicate of the main launcher activity.
            finish();
        } else {//could stay as an else-if, but this makes it more readable.
            // A launch may carry an nx URL to open next; its extra data bundle, if any, is copied
            // onto the built intent. If the builder returns null nothing opens, and any exception
            // is only logged, so the rest of onCreate still runs.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String nxUrl = extras.getString("nx_url_to_open_next");
                if (!TextUtils.isEmpty(nxUrl)) {
                    final Bundle extrasAfter = extras.getBundle("com.pelnenix.extraData");
                    //use the intent builder to create the event intents, they will need data.
                    try {
                        IntentBuilder intentBuilder = new IntentBuilder();
                        Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl (this, nxUrl);
                        if (intent != null) {
                            if (extrasAfter != null) {
                                intent.putExtras(extrasAfter);
                            }
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        CCLogger.error(TAG, "onCreate", String.format("Error opening nx url = %s. Error message = %s", nxUrl, e.getLocalizedMessage()), e);
                    }
                }
            }

            //start the analytics engine
            startService(new Intent(this, AnalyticsEngine.class));

            // Start up the beacon monitoring service.
            BeaconMonitoringService.startService(this, "event-directory-opened");

            // Ensure that lead-scanning uploads are still running (or will run in the future.)
            ScansUploadingService.startService(this, "event-directory-opened");

            // Show the directory right away unless the startup task still has to run.
            if (!StartupService.startupTaskNeeded()) {
                // Otherwise the fragment is added from onAppStartupTaskFinished once the startup
                // service broadcasts that it finished.
                showEventDirectoryFragment();
            }

            // May open the system overlay settings page; its result arrives in onActivityResult.
            reactNativeDebugPermissionsCheck();
        }
    }

    /**
     * Prepares the event groups landing page: keyboard hidden, landing visible, box and hint
     * hidden. The hint body gets the landing copy since tablets show the hint screen in place of
     * the landing page.
     */
    private void setupSearchLanding() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_ADJUST_RESIZE);

        searchLandingScreen.setVisibility(View.VISIBLE);
        searchBoxScreen.setVisibility(View.GONE);
        searchHintScreen.setVisibility(View.GONE);
        searchHintBody.setText(com.pelnenix.bearing.R.string.directory_search_landing_body);

        // The click expands the search action view through searchMenuItem, so the options menu
        // must have been created by then.
        searchLandingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide the landing screen then expand search
                // Tablets go straight to expansion
                if (!isTablet()) {
                    // animate the button out
                    Animation am = AnimationUtils.loadAnimation(getContext(),
                            R.anim.search_box_out);
                    // On phones the button animates out first; the other landing views vanish when
                    // the animation starts, and only when it ends is search expanded and the
                    // button removed from layout.
                    am.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            searchLandingHeader.setVisibility(View.INVISIBLE);
                            searchLandingBody.setVisibility(View.INVISIBLE);
                            searchLandingBg.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // expand
                            searchMenuItem.expandActionView();
                            // remove collapsed btn now
                            searchLandingBtn.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    searchLandingBtn.startAnimation(am);
                } else {
                    //  expand search view
                    searchMenuItem.expandActionView();
                }
            }
        });
    }

    /**
     * Prepares the search box flow used without event groups: keyboard hidden and the landing page
     * removed from layout.
     */
    private void setupSearchBox() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_ADJUST_PAN);

        searchLandingScreen.setVisibility(View.GONE);

        searchBoxBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // this will be the btn animation, then auto-expand
                Animation am = AnimationUtils.loadAnimation(getContext(), R.anim.search_box_out);
                // At animation start the box's own views disappear and the hint screen appears
                // with its body hidden, so the body can fade in after the expand.
                am.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        searchBoxHeader.setVisibility(View.INVISIBLE);
                        searchBoxBody.setVisibility(View.INVISIBLE);
                        searchBoxBg.setVisibility(View.INVISIBLE);

                        showSearchHintScreen();
                        searchHintBody.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // auto-expand
                        searchMenuItem.expandActionView();

                        // Phones fade the hint body in; tablets just show it.
                        if (!isTablet()) {
                            Animation am = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_300);
                            searchHintBody.startAnimation(am);
                        }

                        searchHintBody.setVisibility(View.VISIBLE);
                        // The box leaves the layout only after search has expanded.
                        searchBoxScreen.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                searchBoxBtn.startAnimation(am);
            }
        });
    }

    // React Native / debugging permissions check
    private void reactNativeDebugPermissionsCheck() {
        // Only with the photo challenge feature on Android 6.0 or later, and only while overlay
        // permission is missing, the system overlay settings page for this package is opened; the
        // outcome returns under ALERT_PERMISSION_REQUEST_CODE.
        if (ApplicationSettings.isFeatureEnabled("photo_challenge")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, ALERT_PERMISSION_REQUEST_CODE);
                }
            }
        }
    }

    /**
     * Builds the search menu and restores it from the search parcel, so after recreation an
     * expanded search reopens with its typed text but without the keyboard and without being
     * resubmitted.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.directory_menu, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        if (ApplicationSettings.isFeatureEnabled("event_groups")) {
            // Event groups use their own layout for the action view, so it is set before the
            // SearchView is taken from the item.
            searchMenuItem.setActionView(R.layout.directory_search_action_updated_view);
        }
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        // search box hint
        if (ApplicationSettings.isFeatureEnabled("event_groups")) {
            searchView.setQueryHint(getString(com.pelnenix.bearing.R.string.directory_search_landing_hint));
        } else {
            searchView.setQueryHint(getString(com.pelnenix.bearing.R.string.directory_search_place_holder_text_all_events));
        }

        String queryText = getSearchParcel().getOngoingSearch().toString();
        boolean isExpanded = getSearchParcel().isSearchExpanded();

        // The hint shows only for an expanded search with nothing submitted yet.
        if (isExpanded && TextUtils.isEmpty(getSearchParcel().getSubmittedSearch())) {
            showSearchHintScreen();
        } else {
            hideSearchHintScreen();
        }

        if (isExpanded) {
            searchMenuItem.expandActionView();
            // The false argument puts the saved text back without firing onQueryTextSubmit.
            searchView.setQuery(queryText, false);
            AndroidUtility.dismissKeyboard(this);
            searchView.clearFocus();
        } else {
            searchMenuItem.collapseActionView();
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                // The query is stored in the parcel first so it survives recreation, then an
                // EventDirectoryFragment under the center tag runs the search.
                getSearchParcel().setSubmittedSearch(s);
                Fragment frag = getSupportFragmentManager().findFragmentByTag("centerFragment");
                if (frag instanceof EventDirectoryFragment) {
                    ((EventDirectoryFragment) frag).doSearch(getSearchParcel().getSubmittedSearch().toString());
                }
                hideSearchHintScreen();

                // hide search landing page on any query submit
                searchLandingScreen.setVisibility(View.GONE);

                AndroidUtility.dismissKeyboard(EventDirectoryController.this);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each change is stored as the ongoing search, which onCreateOptionsMenu puts back
                // into the view; returning true marks it handled.
                getSearchParcel().setOngoingSearch(s);
                return true;
            }
        });

        // Final pass so the overlays match the restored state now that searchMenuItem exists.
        checkShowingSearchScreen();

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the search parcel is saved; if it was never created, null is stored and the
        // recreated activity starts from a fresh parcel.
        outState.putParcelable(SEARCH_PARCEL, searchParcel);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        // Results are routed to the PermissionManager created in onCreate.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    @Override
    protected void onStart() {
        // Each start clears pending notification counts, then either waits for the startup service
        // or finishes setup at once. When waiting, the dialog and receiver are set up before the
        // service starts so its first broadcasts can be received.
        super.onStart();

        // clear pending notification counts
        PendingNotificationsCount.getInstance().clear();

        if (StartupService.startupTaskNeeded()) {
            showProgressDialog();
            registerLocalBroadcastListener();
            startService(new Intent(this, StartupService.class));
        } else {
            // Because this runs on every start, the title, user refresh and event_oid handling
            // repeat each time the activity comes back.
            onAppStartupTaskFinished();
        }
    }

    /**
     * Removing first keeps at most one pending run on the handler, so repeated calls do not start
     * parallel refresh loops.
     */
    private void updateUserInfo() {
        userUpdateHandler.removeCallbacks(this);
        userUpdateHandler.post(this);
    }

    /**
     * Refresh loop: drops any queued copy of itself, starts a background user update if the
     * network is up, and always reschedules. Example: a run at time 0 queues the next at 60000 ms,
     * and without network it only reschedules. onStop removes the pending run and updateUserInfo
     * starts it again.
     */
    @Override
    public void run() {
        userUpdateHandler.removeCallbacks(this);
        if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            // update the user in the background
            new NamedAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doNamedInBackground() {
                    // The update is synchronous, so it runs in the background; handleUserUpdate
                    // follows in onPostExecute.
                    User.getInstance().updateSynchronously();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    handleUserUpdate();
                }
            }.execute();
        }
        // runs every 60 seconds
        userUpdateHandler.postDelayed(this, 60 * 1000);
    }

    private void handleUserUpdate() {//after user is updated asynchronously, can use this.
        // Only for authenticated users without app-level admin rights, and only when the count is
        // above 0, are the dissociated preview events deleted.
        if (AuthenticationHelper.isAuthenticated() && !User.getInstance().isAdminAtAppLevel()) {
            int count = User.getInstance().getDissociatedPreviewEventsCount();
            if (count > 0) {
                User.getInstance().deleteDissociatedPreviewEvents();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the directory clears the selected event; the cast picks the JSONObject
        // overload for the null.
        Event.setSelectedEvent((JSONObject)null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Receiver and refresh loop stop together; onStart sets them up again.
        unregisterLocalBroadcastListener();
        userUpdateHandler.removeCallbacks(this); // Take this handle off the message queue.
    }

    /**
     * Lazily creates an empty parcel, so callers never get null, whether or not state was
     * restored.
     */
    public SearchParcel getSearchParcel() {
        if (searchParcel == null) {
            searchParcel = new SearchParcel();
        }
        return searchParcel;
    }

    //region Private Methods

    BroadcastReceiver receiver;

    /**
     * A fresh receiver replaces the field on each call; onStop unregisters the current one.
     */
    private void registerLocalBroadcastListener() {
        //create a new receiver each time the listener is registered.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String broadcastAction = intent.getAction();
                if (SPLASH_TASK_STARTED.equals(broadcastAction)) {
                    showProgressDialog();
                } else if (SPLASH_TASK_PROGRESS.equals(broadcastAction)) {
                    String message = intent.getStringExtra("message");
                    if (message != null) {
                        setDialogMessage(message);
                    } else {
                        // A missing progress extra yields -1, which is ignored; any other value is
                        // clamped to 0 through 100 by setBarProgress.
                        int progress = intent.getIntExtra("progress", -1);
                        if (progress != -1) {
                            setBarProgress(progress);
                        }
                    }
                } else if (SPLASH_TASK_FINISHED.equals(broadcastAction)) {
                    onAppStartupTaskFinished();
                }
            }
        };

        final IntentFilter filter = new IntentFilter();
        filter.addAction(SPLASH_TASK_STARTED);
        filter.addAction(SPLASH_TASK_PROGRESS);
        filter.addAction(SPLASH_TASK_FINISHED);
        // Registered with the application context's manager, the same one
        // unregisterLocalBroadcastListener uses.
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        if (manager != null)
            manager.registerReceiver(receiver, filter);
    }

    private void unregisterLocalBroadcastListener() {
        if (receiver != null) {
            final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            manager.unregisterReceiver(receiver);
        }
    }

    /**
     * Adds an EventDirectoryFragment under the center tag unless one is already there. Returns
     * false only when the transaction throws IllegalStateException, in which case
     * onAppStartupTaskFinished skips the rest of its setup.
     */
    private boolean showEventDirectoryFragment() {
        Fragment frag = getSupportFragmentManager().findFragmentByTag("centerFragment");
        if (frag == null) {
            Fragment newFragment = new EventDirectoryFragment();
            try {
                exchangeFragmentByTag(newFragment, "centerFragment", R.id.container);
            }catch (IllegalStateException e){
                CCLogger.error(TAG, "showEventDirectoryFragment", "illegal state exception in exchangeFragmentByTag", e);
                return false;
            }
        }
        return true;//treat fragment already attached as if success.
    }

    /**
     * Reached from onStart when no startup task is needed, or from the receiver when startup
     * finishes. Theme, dialog and overlays are handled first; the title, user refresh and
     * event_oid link only run once the directory fragment is in place.
     */
    private void onAppStartupTaskFinished() {
        updateTheme();

        dismissProgressDialog();
        checkShowingSearchScreen();

        if (showEventDirectoryFragment()) {
            if (PreferencesHelper.getIsScreenshotMode()) {
                NotificationSyncHelper.enablePushNotifications(false);
            }

            // Make sure the security provider is up to date through Google Play services.
            checkPlayServices();

            // Use the branded display name as the title, else the default title.
            String customHeader = AppSetting.settingValueForName("appDisplayName");
            // A null display name falls back to the default title string; an empty one is still
            // used as is.
            if (customHeader != null) {
                setTitle(customHeader);
            } else {
                setTitle(getString(com.pelnenix.bearing.R.string.directory_title_default));
            }

            updateUserInfo();

            // Open the event given by the event_oid query parameter of the intent data, if any.
            Intent i = getIntent();
            if (i != null) {
                Uri data = getIntent().getData();
                if (data != null) {

                    // Opens the event named by event_oid: it is looked up in the background, then,
                    // unless the task was cancelled, it becomes the selected event, is saved as
                    // opened, and the splash screen starts with it while this activity finishes.
                    // Example: data ending in ?event_oid=abc loads the Event whose oid is abc.
                    Uri director = Uri.parse(data.toString());
                    final String eventOidToOpen = director.getQueryParameter("event_oid");
                    if (!TextUtils.isEmpty(eventOidToOpen)) {

                        CustomAsyncTask<String, Void, Event> t = new CustomAsyncTask<String, Void, Event>(this) {

                            // If the activity detaches during the lookup the task is cancelled, so
                            // onPostExecute does nothing.
                            @Override
                            protected void onActivityDetached() {
                                super.onActivityDetached();
                                cancel(true);
                            }

                            @Override
                            protected Event doInBackground(String... params) {
                                String eventOid = params[0];
                                return SyncObject.findFirstByOid(Event.class, eventOid);
                            }

                            @Override
                            protected void onPostExecute(Event event) {
                                super.onPostExecute(event);
                                if (!isCancelled()) {
                                    Event.setSelectedEvent(event);
                                    new OpenedEvent(Event.getSelectedEventJSON()).save();
                                    if (EventDirectoryController.this != null) {
                                        Intent intent = new Intent(EventDirectoryController.this, SplashController.class);
                                        intent.putExtra("com.pelnenix.activeEvent", event);
                                        EventDirectoryController.this.startActivity(intent);
                                        EventDirectoryController.this.finish();
                                    }
                                }

                            }
                        };
                        t.execute(eventOidToOpen);
                    }
                }
            }
        }
    }

    /**
     * Interface to the progress dialog fragment allowing we use to indicate
     * to the user that we are loading data.
     *
     * @param progressPercent sets the progress inside the progress dialog box.
     */
    public void setBarProgress(int progressPercent) {
        //sanity check
        if (progressPercent > 100) {
            // Out-of-range values are clamped: 150 becomes 100 and -5 becomes 0.
            progressPercent = 100;
        }
        if (progressPercent < 0) {
            progressPercent = 0;
        }

        //Fragment with the progress dialog has been added in the showProgressDialog() method.
        Fragment prev = getSupportFragmentManager().findFragmentByTag(PROGRESS_FRAGMENT_TAG);
        // Does nothing when no dialog is shown; the fragment under the tag is expected to be a
        // ProgressDialogFragment.
        if (prev != null) {
            ProgressDialogFragment dialog = (ProgressDialogFragment) prev;
            dialog.setProgress(progressPercent);
        }
    }

    /**
     * Progress dialog shown while the app startup task runs.
     */
    @Instrumented
    public static class ProgressDialogFragment extends DialogFragment implements TraceFieldInterface {
        /**
         * Created in onCreateDialog and null before it, so the setters only cache values until
         * then.
         */
        private ProgressDialog dialog;
        /**
         * Cached progress and message are applied in onCreateDialog, so updates that arrive before
         * the dialog exists are kept.
         */
        private int percentage = 0;
        /**
         * Default message read from the application context when the fragment is constructed.
         */
        private String message = ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.directory_initialize_message);

        /**
         * Trace hook required by TraceFieldInterface, set through _nr_setTrace.
         */
        public Trace _nr_trace;

        @Override
        public void _nr_setTrace(Trace trace) {
            this._nr_trace = trace;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            dialog = new ProgressDialog(getActivity());
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage(message);
            dialog.setProgress(percentage);
            // Not cancelable by the user; dismissProgressDialog closes it once startup finishes.
            dialog.setCancelable(false);
            return dialog;
        }

        public void setMessage(String message) {
            this.message = message;
            if (dialog != null) {
                dialog.setMessage(this.message);
            }
        }

        public void setProgress(int percentage) {
            this.percentage = percentage;
            if (dialog != null) {
                dialog.setProgress(this.percentage);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Start and stop of the dialog are reported to ApplicationStateMonitor as activity
            // start and stop.
            ApplicationStateMonitor.getInstance().activityStarted();
        }

        @Override
        public void onStop() {
            super.onStop();
            ApplicationStateMonitor.getInstance().activityStopped();
        }

    }

    private void showProgressDialog() {
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();

        // only show when the fragment manager is usable and no dialog is shown yet
        if (fragmentManager != null && !fragmentManager.isDestroyed() && fragmentManager.findFragmentByTag(PROGRESS_FRAGMENT_TAG) == null) {
            // The tag check means the started broadcast and onStart together still show only one
            // dialog.
            dialog.show(getSupportFragmentManager(), PROGRESS_FRAGMENT_TAG);
        }
    }

    private void dismissProgressDialog() {
        Fragment processDialog = getSupportFragmentManager().findFragmentByTag(PROGRESS_FRAGMENT_TAG);
        if (processDialog != null) {
            DialogFragment dialog = (DialogFragment) processDialog;
            // Allowing state loss lets this run after the activity has saved its state, where a
            // plain dismiss would throw.
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Interface to the progress dialog fragment allowing us to indicate to the user
     * what data or process we are at with loading data.
     *
     * @param message the message to show in the progress dialog.
     */
    public void setDialogMessage(final String message) {
        // Posted to the UI thread so callers on any thread can set the message; with no dialog
        // shown the message is dropped.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment prev = getSupportFragmentManager().findFragmentByTag(PROGRESS_FRAGMENT_TAG);
                if (prev != null) {
                    ProgressDialogFragment dialog = (ProgressDialogFragment) prev;
                    dialog.setMessage(message);
                }
            }
        });
    }

    /**
     * Installs the security provider through Google Play services if needed. If that fails
     * with a user-resolvable error, the Google Play services error dialog is shown.
     */
    private void checkPlayServices() {
        // Runs asynchronously; success needs no further action.
        ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
                //completed nothing really to do here.
            }

            @Override
            public void onProviderInstallFailed(int errorCode, Intent intent) {
                GoogleApiAvailability gAPIA = GoogleApiAvailability.getInstance();
                if (gAPIA.isUserResolvableError(errorCode)) {
                    // Only user-resolvable failures show the Google Play services error dialog,
                    // with 9000 as its request code; other failures are ignored.
                    Dialog dialog = gAPIA.getErrorDialog(EventDirectoryController.this, errorCode, 9000);
                    dialog.show();
                }
            }
        });
    }

    @Override
    public void expandSearchView() {
        // Does nothing until onCreateOptionsMenu has set the item.
        if (searchMenuItem != null) {
            searchMenuItem.expandActionView();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replacing the intent lets the next onAppStartupTaskFinished, run from onStart, read the
        // new intent's event_oid data.
        setIntent(intent);
    }

    @Override
    protected DBContext.DBContextType getDBContextType() {
        // Selects the APP database context for this screen.
        return DBContext.DBContextType.APP;
    }

    @Override
    protected boolean isBadgeable() {
        return false;
    }

    //endregion
}
