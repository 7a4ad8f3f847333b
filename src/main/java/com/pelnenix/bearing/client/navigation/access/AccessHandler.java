/*
 * Gates each navigation and syncable action of an event screen behind an access decision, and
 * keeps at most one pending URL that survives configuration changes and saved-state restores.
 * handleAccessToView turns the verdict of NavigationAccessController into either navigate or an
 * access dialog. Every dialog goes through showDialog, which allows only one under DIALOG_TAG at a
 * time. Login buttons set performLastAction only when a URL was saved, so the completeLastAction
 * run from onResume checks that URL again once the login screen returns. Between onStart and
 * onStop a local broadcast receiver checks access again on each user update, and the
 * SHOW_RIGHTS_CHANGE_DIALOG setting makes the loss notice appear once.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.NavigationType;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Headless fragment, added to an event screen under the tag "access_handler", that guards
 * navigation and user actions with the access rules of the event.
 * <p/>
 * {@link #handleAccessToView(String, LaunchItem)} asks {@link NavigationAccessController} what the
 * user may do with a URL: it opens the URL when access is granted, and otherwise shows the dialog
 * that leads to access (log in, join the attendee list, ask for an invitation). A URL that needs a
 * login is kept as the "last action": once the user comes back logged in,
 * {@link #completeLastAction()} (called by the guide, and by this fragment when its activity
 * resumes) checks the URL again and opens it.
 * <p/>
 * While started it also watches user updates, and tells the user once when an update took away
 * their access to the event (the "rights change" dialog).
 */
public class AccessHandler extends Fragment {

    private static final String TAG = AccessHandler.class.getSimpleName();

    /**
     * One tag shared by every dialog this fragment shows; showDialog uses it to refuse a new
     * dialog while an earlier one is still attached.
     */
    private static final String DIALOG_TAG = "access_dialog";

    /**
     * Event setting: "true" while the user has access to the event, so losing it shows the rights
     * change dialog once.
     */
    private static final String SHOW_RIGHTS_CHANGE_DIALOG = "showRightsChangeDialog";

    /**
     * Sync key used by an optional login that names none.
     */
    private static final String DEFAULT_SYNC_KEY = "loginToSync";

    /**
     * Bundle keys for the pending action; onCreate reads them back only when the fragment's own
     * fields were not kept.
     */
    private static final String STATE_LAST_URL = "access_handler_last_url";
    private static final String STATE_LAST_ITEM = "access_handler_last_item";
    private static final String STATE_PERFORM_LAST_ACTION = "access_handler_perform_last_action";

    /**
     * The pending URL and its launch item; a non-null lastUrl is what makes an action pending, and
     * lastItem may stay null, as with account settings.
     */
    private String lastUrl;
    private LaunchItem lastItem;

    /**
     * Set when the user chose to log in for the last URL; the URL is tried again once the user
     * is back.
     */
    private boolean performLastAction;

    /**
     * Non-null only between onStart and onStop; the null checks around it keep the receiver from
     * being registered twice or unregistered twice.
     */
    private BroadcastReceiver userUpdatedReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pending action survives configuration changes with the fragment itself.
        setRetainInstance(true);
        // A retained instance keeps its fields, so the bundle is read only when lastUrl is null,
        // which is the case when the fragment was created anew after its state was saved.
        if (savedInstanceState != null && lastUrl == null) {
            lastUrl = savedInstanceState.getString(STATE_LAST_URL);
            lastItem = savedInstanceState.getParcelable(STATE_LAST_ITEM);
            performLastAction = savedInstanceState.getBoolean(STATE_PERFORM_LAST_ACTION, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null values are saved too, so a recreated fragment starts with exactly the same pending
        // state, including "nothing pending".
        outState.putString(STATE_LAST_URL, lastUrl);
        outState.putParcelable(STATE_LAST_ITEM, lastItem);
        outState.putBoolean(STATE_PERFORM_LAST_ACTION, performLastAction);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering also runs checkRightsChange at once, so an update that happened while the
        // screen was stopped is still caught.
        registerUserUpdatedReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screens that do not complete the last action themselves get it done here; after the
        // guide has done it, nothing is left to do.
        completeLastAction();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterUserUpdatedReceiver();
    }

    //region Navigation

    /**
     * Opens the URL if the user may see it, otherwise shows the dialog that leads to access.
     *
     * @param url        the destination
     * @param launchItem the launch item the URL comes from, or null
     * @return the access decision, or null when the URL is not one the app can open
     */
    public NavigationAccessController.AuthenticationAction handleAccessToView(final String url, final LaunchItem launchItem) {
        // Empty and INVALID URLs return null before any access check, so callers can tell "cannot
        // be opened" apart from a real decision.
        if (TextUtils.isEmpty(url) || NavigationType.typeForUrl(url) == NavigationType.INVALID) {
            CCLogger.warn(TAG, "handleAccessToView", "Unsupported url: " + url);
            return null;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            CCLogger.warn(TAG, "handleAccessToView", "Not attached, ignoring " + url);
            return null;
        }

        // A new controller for every call: the decision is based on the URL, the activity and the
        // launch item passed in, not on anything stored in this fragment.
        NavigationAccessController controller = new NavigationAccessController();
        NavigationAccessController.AuthenticationAction action = controller.getAuthenticationAction(url, activity, launchItem);

        switch (action) {
            case PROCEED_TO_CONTENT:
                navigate(url);
                break;

            // The URL is saved before the dialog is shown, so the login button can match it
            // against lastUrl and set performLastAction.
            case MUST_LOGIN_TO_PROCEED:
                saveLastItem(url, launchItem);
                showLoginDialog(url);
                break;

            case MUST_REGISTER_TO_PROCEED:
                // Saved while the user joins the list; registeredFinishAction clears it and opens
                // the URL when joining succeeds, and leaves it in place when joining fails.
                saveLastItem(url, launchItem);
                showDialog(new MustRegisterAsAttendeeBuilder(url, activity, registeredFinishAction(url)).build());
                break;

            case OPTIONALLY_REGISTER_TO_PROCEED:
                // The user is asked once per event; after that the URL simply opens.
                if (EventSetting.settingEnabledForKey("didAskUserToJoinAttendee")) {
                    navigate(url);
                } else {
                    AlertDialogFragment dialog = new OptionallyRegisterAsAttendeeBuilder(url, true, null, registeredFinishAction(url)).build();
                    if (dialog == null) {
                        // Login is disabled for the event, so there is no list to join.
                        navigate(url);
                    } else {
                        saveLastItem(url, launchItem);
                        showDialog(dialog);
                    }
                }
                break;

            case MUST_BE_INVITED_TO_PROCEED:
                saveLastItem(url, launchItem);
                showIWasInvitedOrRequestAccessDialog();
                break;

            case SIGN_UP_TO_PROCEED:
                saveLastItem(url, launchItem);
                showSignUpOrLoginDialog();
                break;

            case REMOVED_FROM_EVENT:
                // No URL is saved in this case, so no later login reopens it.
                showDialog(new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.ACCESS_REVOKED_RESTRICTED_ACCESS).build());
                break;

            default:
                break;
        }

        // The action is returned for every case, including the default one, so callers see the
        // decision even when nothing was shown.
        return action;
    }

    /**
     * Opens the account settings page once the user is logged in. Without a selected event the
     * caller has already opened it.
     */
    public void handleAccessToAccountSettings(String url, Context context) {
        if (Event.getSelectedEvent() == null) {
            return;
        }
        if (AuthenticationHelper.isAuthenticated()) {
            navigate(url);
        } else {
            // Saved with no launch item, so completeLastAction later sends the URL back through
            // handleAccessToView, which runs the access check again before opening it.
            saveLastItem(url, null);
            showLoginDialog(url);
        }
    }

    /**
     * Forgets the last action.
     */
    public void clear() {
        // Only the pending state is reset; a dialog that is already showing stays open.
        lastUrl = null;
        lastItem = null;
        performLastAction = false;
    }

    /**
     * Remembers a URL the user could not open yet, to try it again after logging in.
     */
    public void saveLastItem(String url, LaunchItem item) {
        lastUrl = url;
        lastItem = item;
    }

    /**
     * @return true while a URL waits for the user to come back from logging in
     */
    public boolean getPerformLastAction() {
        // Both parts are needed: performLastAction is set by dialog buttons, while lastUrl may
        // already be gone. Example: performLastAction true but lastUrl null gives false.
        return performLastAction && lastUrl != null;
    }

    /**
     * Tries the last URL again if the user chose to log in for it and now is. A login that was
     * given up drops it.
     */
    public void completeLastAction() {
        if (!getPerformLastAction() || getActivity() == null) {
            return;
        }

        String url = lastUrl;
        LaunchItem item = lastItem;
        // Cleared before the retry, because handleAccessToView may save the same URL again (for
        // example when the user is still not invited), and that new state must survive; clearing
        // also stops a second onResume from repeating the retry.
        clear();

        // If the user came back without logging in, the URL is dropped without any message.
        if (AuthenticationHelper.isAuthenticated()) {
            handleAccessToView(url, item);
        }
    }

    //endregion

    //region Actions

    /**
     * Checks whether the user may perform a syncable action (like, note, message...) now.
     *
     * @param action   the action the user asked for
     * @param url      a URL to open after logging in, or null
     * @param listener told of the access dialog's buttons, or null
     * @return true if the user was sent to an access dialog instead, false if the action may go
     * ahead
     */
    public boolean handleAccess(SyncableAction action, String url, AlertDialogFragment.DialogOnClickListener listener) {
        // Starts true, so every branch except the last reports that the user was sent to a dialog.
        boolean redirected = true;
        Event event = ActiveEventHelper.getActiveEvent(getActivity());

        // The checks run in order: login, then block, then invite list, and the first that fails
        // picks the dialog. Example: a logged-out user of an invite-only event sees only the login
        // dialog.
        if (!AuthenticationHelper.isAuthenticated()) {
            CCLogger.log(TAG, "handleAccess", action + " needs a login");
            showDialog(buildLoginDialog(url, listener));
        } else if (event != null && User.getInstance().isBlockedFromEvent(event.getOid())) {
            showDialog(new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.ACCESS_REVOKED_RESTRICTED_ACCESS).build());
        } else if (NavigationAccessController.isEventInviteOnly() && !NavigationAccessController.isUserOnAttendeeList()) {
            showIWasInvitedOrRequestAccessDialog();
        } else {
            redirected = false;
        }
        return redirected;
    }

    /**
     * Asks a logged out user to log in.
     *
     * @param optional true for a login that only lets the user's data sync; that is asked once per
     *                 sync key, and declining carries on
     * @param syncKey  the app setting remembering that the optional login was offered
     * @param url      a URL to open after logging in, or null
     * @param listener told of the dialog's buttons, or null
     */
    @SuppressWarnings("deprecation")
    public void redirectToLoginPage(boolean optional, String syncKey, String url, AlertDialogFragment.DialogOnClickListener listener) {
        // A logged-in user gets no dialog and no callback at all.
        if (AuthenticationHelper.isAuthenticated()) {
            return;
        }

        AlertDialogFragment dialog;
        if (optional) {
            // A null or empty syncKey falls back to DEFAULT_SYNC_KEY, so every unnamed optional
            // login shares one "already asked" setting.
            String key = TextUtils.isEmpty(syncKey) ? DEFAULT_SYNC_KEY : syncKey;
            dialog = new AccessDialogBuilder.LoginToSync(key, url, loginDelegate(url, listener)).build();
        } else {
            dialog = buildLoginDialog(url, listener);
        }
        // The optional login gives no dialog once it has been asked.
        if (dialog != null) {
            showDialog(dialog);
        }
    }

    /**
     * Tells a user who is not on the attendee list of an invite-only event that they may log in
     * with the account they were invited with, or ask the organizer for access.
     */
    public void showIWasInvitedOrRequestAccessDialog() {
        AccessDialogBuilder.Simple builder = new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.WAS_INVITED_OR_REQUEST_ACCESS);
        builder.setOnClickDelegate(new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                // Logging in again offers to switch to another account.
                performLastAction = lastUrl != null;
                logIn(null);
            }

            @Override
            public void doNegativeClick(AlertDialogFragment dialog) {
                requestAccess();
            }
        });
        showDialog(builder.build());
    }

    //endregion

    //region Rights change

    /**
     * Turns the rights change dialog on or off for the selected event. Logging out turns it off,
     * so a logout is not reported as lost access.
     */
    public static void setShowRightsChangeDialogSetting(boolean show) {
        // Without a selected event nothing is stored, so the call does nothing.
        if (Event.getSelectedEvent() != null) {
            EventSetting.saveSettingValueForName(Boolean.toString(show), SHOW_RIGHTS_CHANGE_DIALOG, false);
        }
    }

    private static boolean getShowRightsChangeDialogSetting() {
        return EventSetting.settingEnabledForKey(SHOW_RIGHTS_CHANGE_DIALOG);
    }

    private void registerUserUpdatedReceiver() {
        if (userUpdatedReceiver == null) {
            // The receiver is registered with the application context's LocalBroadcastManager, so
            // it only hears broadcasts sent inside this app for this action.
            userUpdatedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    checkRightsChange();
                }
            };
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                    .registerReceiver(userUpdatedReceiver, new IntentFilter("com.pelnenix.userUpdated"));
        }
        // Runs even when the receiver already existed, so every start checks access again.
        checkRightsChange();
    }

    private void unregisterUserUpdatedReceiver() {
        if (userUpdatedReceiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(userUpdatedReceiver);
            userUpdatedReceiver = null;
        }
    }

    /**
     * Remembers that a logged in user has access to the event, and tells them once when an
     * update of their account took it away.
     */
    private void checkRightsChange() {
        Event event = ActiveEventHelper.getActiveEvent(getActivity());
        // Logged-out users and missing events leave the setting untouched; that is why a logout,
        // which turns the setting off, is never reported as lost access.
        if (event == null || !AuthenticationHelper.isAuthenticated()) {
            return;
        }

        boolean blocked = User.getInstance().isBlockedFromEvent(event.getOid());
        boolean inviteOnly = Boolean.TRUE.equals(event.isInviteOnly());
        // Access means not blocked and, for an invite-only event, being on the attendee list.
        // Example: not blocked, invite-only and not on the list gives hasAccess false.
        boolean hasAccess = !blocked && (!inviteOnly || NavigationAccessController.isUserOnAttendeeList());

        // The setting is turned on whenever access is seen and turned off when the loss is
        // reported, so each loss shows one dialog until access comes back.
        if (hasAccess) {
            if (!getShowRightsChangeDialogSetting()) {
                setShowRightsChangeDialogSetting(true);
            }
        } else if (getShowRightsChangeDialogSetting()) {
            // Turned off before the dialog is built, so another user update that arrives while the
            // dialog is open finds the setting off and shows nothing.
            setShowRightsChangeDialogSetting(false);

            final AccessDialogBuilder.Type type;
            // A block takes priority over preview: a blocked user of a preview event gets
            // ACCESS_REVOKED_RESTRICTED_ACCESS.
            if (blocked) {
                type = AccessDialogBuilder.Type.ACCESS_REVOKED_RESTRICTED_ACCESS;
            } else if (Boolean.TRUE.equals(event.isPreview())) {
                type = AccessDialogBuilder.Type.ACCESS_REVOKED_PREVIEW;
            } else {
                type = AccessDialogBuilder.Type.ACCESS_REVOKED;
            }

            AccessDialogBuilder.Simple builder = new AccessDialogBuilder.Simple(type);
            builder.setOnClickDelegate(new AlertDialogFragment.DialogOnClickListener() {
                @Override
                public void doPositiveClick(AlertDialogFragment dialog) {
                    onAccessRevokedConfirmed(type);
                }
            });
            showDialog(builder.build());
        }
    }

    /**
     * A preview event the user may no longer see is left for the event directory; otherwise the
     * user goes back to the event home, where the locked content is no longer offered.
     */
    private void onAccessRevokedConfirmed(AccessDialogBuilder.Type type) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        IntentBuilder builder = new IntentBuilder();
        // ACCESS_REVOKED_RESTRICTED_ACCESS matches neither branch, so confirming it starts no
        // screen.
        if (type == AccessDialogBuilder.Type.ACCESS_REVOKED_PREVIEW) {
            activity.startActivity(builder.buildEventDirectoryIntent(activity));
        } else if (type == AccessDialogBuilder.Type.ACCESS_REVOKED) {
            Intent home = builder.buildBaseActivityIntentFromNxUrl(activity, "nx://home");
            // CLEAR_TOP removes the screens above an existing home screen in the task, so Back
            // cannot return to the locked content.
            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startSafely(home);
        }
    }

    //endregion

    //region Helpers

    /**
     * Opens a URL the user has access to: nx URLs as the screen the manifest maps their host to,
     * anything else (web, PDF, phone, mail) through the matching app.
     */
    private void navigate(String url) {
        FragmentActivity activity = getActivity();
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        IntentBuilder intentBuilder = new IntentBuilder();
        if (NavigationType.isNXUrl(url)) {
            // nx URLs are turned into an in-app screen; every other scheme goes through
            // buildIntentFromUrl, which may throw NullIntentException.
            startSafely(intentBuilder.buildBaseActivityIntentFromNxUrl(activity, url));
        } else {
            try {
                startSafely(intentBuilder.buildIntentFromUrl(activity, url));
            } catch (NullIntentException e) {
                // Nothing to start: no app handles the URL, or it is a PDF being opened.
                CCLogger.log(TAG, "navigate", "No intent started for " + url);
            }
        }
    }

    /**
     * Catches ActivityNotFoundException, so an intent no installed app can handle only logs an
     * error; a null intent or a detached fragment starts nothing.
     */
    private void startSafely(Intent intent) {
        FragmentActivity activity = getActivity();
        if (activity == null || intent == null) {
            return;
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CCLogger.error(TAG, "startSafely", "No activity for " + intent.getData(), e);
        }
    }

    private void showLoginDialog(String url) {
        // Shown without a caller listener, so only the login behaviour of loginDelegate runs.
        showDialog(buildLoginDialog(url, null));
    }

    private AlertDialogFragment buildLoginDialog(String url, AlertDialogFragment.DialogOnClickListener listener) {
        AccessDialogBuilder.Login builder = new AccessDialogBuilder.Login(url);
        builder.setOnClickDelegate(loginDelegate(url, listener));
        return builder.build();
    }

    /**
     * The positive button logs in; the caller's listener hears every button first.
     */
    private AlertDialogFragment.DialogOnClickListener loginDelegate(final String url, final AlertDialogFragment.DialogOnClickListener listener) {
        return new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                if (listener != null) {
                    listener.doPositiveClick(dialog);
                }
                // A URL saved by the access check is opened by completeLastAction after the
                // login; any other URL goes to the login screen as its next page.
                if (url != null && url.equals(lastUrl)) {
                    performLastAction = true;
                    logIn(null);
                } else {
                    logIn(url);
                }
            }

            @Override
            public void doNegativeClick(AlertDialogFragment dialog) {
                if (listener != null) {
                    listener.doNegativeClick(dialog);
                }
            }

            @Override
            public void doNeutralClick(AlertDialogFragment dialog) {
                if (listener != null) {
                    listener.doNeutralClick(dialog);
                }
            }
        };
    }

    private void showSignUpOrLoginDialog() {
        AccessDialogBuilder.Simple builder = new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.SIGN_UP_OR_LOGIN_WITH_CC_USER);
        // Both buttons mark the pending URL for completeLastAction; they differ only in how the
        // login screen is opened.
        builder.setOnClickDelegate(new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                performLastAction = lastUrl != null;
                if (getActivity() != null) {
                    AuthenticationHelper.redirectToLoginPage(getActivity(), true, false);
                }
            }

            @Override
            public void doNegativeClick(AlertDialogFragment dialog) {
                performLastAction = lastUrl != null;
                logIn(null);
            }
        });
        showDialog(builder.build());
    }

    private void logIn(String urlToOpenNext) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // An empty URL opens the login screen without a next page; otherwise the URL is passed on
        // to the login screen.
        if (TextUtils.isEmpty(urlToOpenNext)) {
            AuthenticationHelper.redirectToLoginPage(activity, false, false);
        } else {
            AuthenticationHelper.redirectToLoginPage(activity, urlToOpenNext);
        }
    }

    /**
     * After joining the attendee list the URL opens; a failure is told in a toast.
     */
    private FinishAction registeredFinishAction(final String url) {
        return new FinishAction() {
            @Override
            public void finishedWithSuccess() {
                // Clearing before navigating means no later completeLastAction opens the URL a
                // second time.
                clear();
                showToast(R.string.attendee_directory_joined_attendee_list_toast);
                navigate(url);
            }

            @Override
            public void finishedWithFailure(HubError error) {
                CCLogger.warn(TAG, "registeredFinishAction", "Joining the attendee list failed: " + (error != null ? error.getMessage() : null));
                showToast(R.string.attendee_directory_join_list_dialog_error_message);
            }
        };
    }

    /**
     * Asks the organizer of the selected event to let the logged in user attend; a logged out
     * user logs in first.
     */
    private void requestAccess() {
        // Uses the selected event, not the active event used by handleAccess and
        // checkRightsChange.
        String eventOid = Event.getSelectedEventOid();
        if (TextUtils.isEmpty(eventOid)) {
            return;
        }
        // A logged-out user is sent to log in and no request is sent; they have to ask again after
        // logging in.
        if (!AuthenticationHelper.isAuthenticated()) {
            logIn(null);
            return;
        }

        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_REQUEST_ATTENDANCE);
        // The request carries the user's access token, which is why a login is needed first.
        builder.appendAccessToken();
        JSONObject body = new JSONObject();
        try {
            body.put("event_oid", eventOid);
        } catch (JSONException e) {
            CCLogger.error(TAG, "requestAccess", "Unable to build the request", e);
            return;
        }

        CompassHttpClient.getInstance().post(builder.toString(), body, new HttpClientResultCallback<Object>() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                // Any finished request shows the "sent" toast; the status code and the result are
                // not read.
                showToast(R.string.access_request_sent_toast);
            }

            @Override
            public void didFinishWithError(HubError error) {
                CCLogger.warn(TAG, "requestAccess", "Request for access failed: " + (error != null ? error.getMessage() : null));
                showToast(R.string.access_request_failed_toast);
            }
        });
    }

    private void showToast(int messageId) {
        // Uses the application context, so the toast still shows after this fragment has left its
        // activity.
        Toast.makeText(ApplicationDelegate.getContext(), messageId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the dialog over this fragment's activity unless another access dialog is showing, or
     * the activity can no longer take fragments.
     */
    private void showDialog(DialogFragment dialog) {
        FragmentManager manager = getFragmentManager();
        // A null dialog (for example an optional login that was already offered) or a detached
        // fragment shows nothing.
        if (dialog == null || manager == null || !isAdded()) {
            return;
        }
        // Only one access dialog at a time: a dialog requested while another is attached is
        // dropped, not queued.
        if (manager.findFragmentByTag(DIALOG_TAG) != null) {
            return;
        }
        try {
            dialog.show(manager, DIALOG_TAG);
        } catch (IllegalStateException e) {
            CCLogger.warn(TAG, "showDialog", "Activity state already saved, access dialog not shown.");
        }
    }

    //endregion
}
