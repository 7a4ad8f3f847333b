/*
 * Runs the flow that the event guide screens share. onCreate settles the screen's event before the
 * parent builds the layout, then creates the permission manager and the profile photo uploader and
 * makes sure the access handler fragment exists. onStart and onStop pair the registration of the
 * uploader and of a local broadcast receiver that shows and hides a progress dialog. Each drawer
 * row closes the drawer and then starts the matching screen or dialog. Navigation offers a url to
 * DrawerNavigationHelper first and, failing that, builds an intent from the url.
 */
package com.pelnenix.bearing.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.CleanupLogoutTaskDelegate;
import com.pelnenix.bearing.client.eventguide.controller.MyBadgeDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.settings.SettingsActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.DrawerNavigationHelper;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.bearing.client.user.ProfilePhotoUploader;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.AndroidUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;

/**
 * Base of the event guide's screens: a toolbar, the navigation drawer and the content container
 * ({@code R.id.container}, with {@code R.id.sm_layout_banner} under it for the banner).
 * <ul>
 * <li>The screen's event is the extra "com.pelnenix.activeEvent" (kept across recreation), else
 * the selected event; it is read before the layout is inflated so the screen is themed by it.</li>
 * <li>It holds the AccessHandler fragment (tag "access_handler") that checks access to content
 * before navigating, and {@link #navigateToLaunchItem} opens launch items through it.</li>
 * <li>It carries out the drawer's settings rows (MenuItemSelectionActions): log in or out,
 * profile, account, settings, profile photo, my badge, diagnostics and back to all events.</li>
 * <li>It owns a PermissionManager for its fragments, and shows a progress dialog while an access
 * dialog's network action ("com.pelnenix.networkActionStarted" / "...Finished") runs.</li>
 * </ul>
 */
public class GuideActivity extends BaseDrawerActivity implements ActiveEventHelper.IActiveEventContext,
        MenuItemSelectionHandler.MenuItemSelectionActions, DrawerNavigationHelper.NavigationDrawerCallbacks,
        ManagedPermissionActivity {

    private static final String TAG = GuideActivity.class.getSimpleName();

    /**
     * This code separates the camera's result from any other result that reaches onActivityResult.
     */
    private static final int PROFILE_PHOTO_REQUEST_CODE = 11;
    private static final String ACCESS_HANDLER_TAG = "access_handler";
    /**
     * This is the progress dialog's tag; it is used both to avoid showing a second dialog and to
     * find the dialog again to dismiss it.
     */
    private static final String NETWORK_ACTION_PROGRESS_TAG = "network_action_progress";
    /**
     * Both actions must be in the receiver's filter, or the dialog could open and never close.
     */
    private static final String ACTION_NETWORK_ACTION_STARTED = "com.pelnenix.networkActionStarted";
    private static final String ACTION_NETWORK_ACTION_FINISHED = "com.pelnenix.networkActionFinished";

    /**
     * The event this screen shows.
     */
    protected Event event;

    private PermissionManager permissionManager;
    private ProfilePhotoUploader profilePhotoUploader;
    /**
     * Stays null until the first onStart, then is kept, so that onStop unregisters the same object
     * that was registered.
     */
    private BroadcastReceiver networkActionReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // May set event through setActiveEvent from the saved state or the intent extra; it must
        // run before super.onCreate, since the parent builds the screen there.
        ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);
        // When neither the saved state nor the intent named an event, the screen falls back to the
        // globally selected one.
        if (event == null) {
            event = Event.getSelectedEvent();
        }

        super.onCreate(savedInstanceState);

        // There is one manager per activity instance, and onRequestPermissionsResult forwards
        // every result to it.
        permissionManager = new PermissionManager(this);
        profilePhotoUploader = new ProfilePhotoUploader();
        // This runs after super.onCreate, when the fragment manager has already restored any
        // handler from a previous instance, so the tag check can tell whether one exists.
        addAccessHandler();
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.guide_activity;
    }

    @Override
    protected void onDrawerOpen() {
    }

    @Override
    protected void onDrawerClose() {
        // Keeps a soft keyboard opened while the drawer was in use from staying over the content.
        AndroidUtility.dismissKeyboard(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This is paired with unregister in onStop, so the uploader stays registered only while
        // the screen is started.
        profilePhotoUploader.register(this);
        // Registered again on every start; the receiver object itself is created only once.
        registerNetworkActionReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        profilePhotoUploader.unregister(this);
        unregisterNetworkActionReceiver();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the event so that initActiveEvent finds it in onCreate after recreation.
        ActiveEventHelper.saveActiveEvent(outState, this);
    }

    @Override
    public Event getActiveEvent() {
        return event;
    }

    @Override
    public void setActiveEvent(Event event) {
        this.event = event;
    }

    /**
     * The access handler is a fragment without a view; it stays across recreation.
     */
    private void addAccessHandler() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager already holds the restored handler, so a new one
        // is added only on first creation.
        if (fragmentManager.findFragmentByTag(ACCESS_HANDLER_TAG) == null) {
            // Added with no container, so the handler has no view and exists only for its
            // callbacks and state.
            fragmentManager.beginTransaction().add(new AccessHandler(), ACCESS_HANDLER_TAG).commit();
            // Run now, so the handler is found by tag from onCreate on.
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * @return the access handler of this screen
     */
    public AccessHandler getAccessHandler() {
        // The handler is looked up by tag on each call instead of being kept in a field, so
        // callers always get the instance the fragment manager holds, including one restored after
        // recreation.
        return (AccessHandler) getSupportFragmentManager().findFragmentByTag(ACCESS_HANDLER_TAG);
    }

    /**
     * Opens a launch item's (or other navigable's) url: through the access handler, which asks
     * the user to log in or register first where the content needs it. A url that cannot go that
     * way is opened directly.
     *
     * @param launchItem the item tapped, or null
     */
    public void navigateToLaunchItem(String url, LaunchItem launchItem) {
        // A null or empty url is only logged, and nothing is opened.
        if (TextUtils.isEmpty(url)) {
            CCLogger.warn(TAG, "navigateToLaunchItem", "no url for " + launchItem);
            return;
        }

        // DrawerNavigationHelper gets the first chance; only a false return leads to the intent
        // fallback.
        boolean handled = DrawerNavigationHelper.open(url, this, launchItem);
        if (!handled) {
            openUrl(url);
        }
    }

    private void openUrl(String url) {
        IntentBuilder intentBuilder = new IntentBuilder();
        Intent intent = null;
        // http and https urls go through the web-url builder; any other url is treated as an nx
        // url for an in-app screen.
        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
            try {
                // The builder can throw NullIntentException; the catch leaves intent null, so
                // nothing is started.
                intent = intentBuilder.buildIntentFromUrl(this, url);
            } catch (NullIntentException e) {
                // A pdf is opened by the builder itself; anything else has no app to show it.
                CCLogger.warn(TAG, "openUrl", "no activity for " + url);
            }
        } else {
            intent = intentBuilder.buildBaseActivityIntentFromNxUrl(this, url);
            // The intent is checked against the package manager first, because startActivity
            // throws ActivityNotFoundException when nothing matches; an url that names no screen
            // is logged instead.
            if (intent.resolveActivity(getPackageManager()) == null) {
                CCLogger.warn(TAG, "openUrl", "no screen for " + url);
                intent = null;
            }
        }
        // intent is still null if the builder threw or nothing resolved; in that case the tap does
        // nothing beyond the log entry.
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded after the parent's own handling, so the manager sees every permission result
        // this activity receives.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results for other request codes are ignored here.
        if (requestCode == PROFILE_PHOTO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // This is null when no photo file came back; in that case no upload and no dialog
            // start.
            Uri fileUri = CameraHandler.handleActivityResult(this, resultCode, data);
            if (fileUri != null) {
                // The uploader dismisses the dialog by this tag when the upload ends.
                ThemedProgressDialogFragment progressDialogFragment = profilePhotoUploader.uploadPhotoForResult(fileUri, this);
                progressDialogFragment.show(getSupportFragmentManager(), "themed_progress_dialog_fragment");
            }
        }
    }

    // ====================================
    // Drawer settings rows
    // ====================================

    @Override
    public void logIn() {
        // Every drawer action closes the drawer before it acts, so the drawer is not left open
        // over the next screen or dialog.
        closeDrawer();
        if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            // A user who is already signed in stays where they are; without a network the user
            // gets the connectivity dialog instead of the login page.
            if (!AuthenticationHelper.isAuthenticated()) {
                AuthenticationHelper.redirectToLoginPage(this, false, false);
            }
        } else {
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(this);
        }
    }

    @Override
    public void logOut() {
        closeDrawer();
        // The delegate is called once the logout cleanup has finished, which is when the menu can
        // be rebuilt.
        AuthenticationHelper.logOut(this, new CleanupLogoutTaskDelegate() {
            @Override
            public void cleanupFinished() {
                // The menu shows log in again.
                supportInvalidateOptionsMenu();
            }
        });
    }

    @Override
    public void showProfileSettings() {
        closeDrawer();
        new IntentBuilder().showProfileSettings(null, null, this);
    }

    @Override
    public void showAccountSettings() {
        closeDrawer();
        new IntentBuilder().showAccountSettings(this);
    }

    @Override
    public void showSettings() {
        closeDrawer();
        Intent intent = new Intent(this, SettingsActivity.class);
        // Bundles this screen's event into the extras, so the settings screen can read it the same
        // way onCreate reads its own.
        intent.putExtras(ActiveEventHelper.bundleActiveEvent(this, null));
        startActivity(intent);
    }

    @Override
    public void editProfilePhoto() {
        closeDrawer();
        // The camera intent arrives through the listener, so the request code is attached only
        // there.
        CameraHandler.openCamera(this, new CameraHandler.CameraIntentListener() {
            @Override
            public void onIntentResolved(Intent intent) {
                // No intent means no camera app could be found.
                if (intent != null) {
                    // The photo comes back to onActivityResult under this code.
                    startActivityForResult(intent, PROFILE_PHOTO_REQUEST_CODE);
                }
            }
        });
    }

    @Override
    public void showMyBadge() {
        closeDrawer();
        new MyBadgeDialogFragment().show(getSupportFragmentManager(), "myBadgeDialog");
    }

    @Override
    public void showDiagnosticTool() {
        closeDrawer();
        startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(this, "nx://debug"));
    }

    @Override
    public void backToAllEvents() {
        closeDrawer();
        startActivity(new IntentBuilder().buildEventDirectoryIntent(this));
        // finish removes this screen, so pressing back from the event directory does not return to
        // it.
        finish();
    }

    // ====================================
    // Progress of access dialogs' network actions
    // ====================================

    private void registerNetworkActionReceiver() {
        // The receiver is built once per activity and reused across start and stop cycles.
        if (networkActionReceiver == null) {
            networkActionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any other action is ignored, although the filter lets only these two through
                    // anyway.
                    if (ACTION_NETWORK_ACTION_STARTED.equals(intent.getAction())) {
                        showNetworkActionProgress();
                    } else if (ACTION_NETWORK_ACTION_FINISHED.equals(intent.getAction())) {
                        dismissNetworkActionProgress();
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter(ACTION_NETWORK_ACTION_STARTED);
        filter.addAction(ACTION_NETWORK_ACTION_FINISHED);
        // LocalBroadcastManager is a single instance per process, so broadcasts sent from anywhere
        // in the app reach this receiver, and none from other apps do.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(networkActionReceiver, filter);
    }

    private void unregisterNetworkActionReceiver() {
        if (networkActionReceiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(networkActionReceiver);
        }
        // A dialog left open would have no one to close it.
        dismissNetworkActionProgress();
    }

    private void showNetworkActionProgress() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // No dialog is shown for a screen that is finishing, and no second one while one is
        // showing, so repeated start broadcasts still give a single dialog.
        if (!isFinishing() && fragmentManager.findFragmentByTag(NETWORK_ACTION_PROGRESS_TAG) == null) {
            ThemedProgressDialogFragment dialog = new ThemedProgressDialogFragment();
            // The dialog is not cancelable, so only the finished broadcast or onStop closes it.
            dialog.setCancelable(false);
            // commitAllowingStateLoss is used because a broadcast can arrive after
            // onSaveInstanceState, when commit would throw; onStop dismisses the dialog anyway.
            fragmentManager.beginTransaction().add(dialog, NETWORK_ACTION_PROGRESS_TAG).commitAllowingStateLoss();
        }
    }

    private void dismissNetworkActionProgress() {
        Fragment dialog = getSupportFragmentManager().findFragmentByTag(NETWORK_ACTION_PROGRESS_TAG);
        // The instanceof check also covers the case of no dialog, since null is never an instance.
        if (dialog instanceof ThemedProgressDialogFragment) {
            ((ThemedProgressDialogFragment) dialog).dismissAllowingStateLoss();
        }
    }
}
