package com.pelnenix.bearing.client.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.game.GameState;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.service.PlayerActions;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationHelper {

    private static final String TAG = AuthenticationHelper.class.getSimpleName();

    /**
     * Consumed and reset to "" by the next redirectToLoginPage call, so a destination set here
     * applies to one login screen only.
     */
    private static String destinationUrl;

    /**
     * Use the OAuth code and event oid passed in the uri to authenticate the user.
     * This method will also handle the registration of the current player should the current event
     * be a game enabled event.
     *
     * @param uri the uri containing necessary information to authenticate
     * @return True if the authentication was successful, false otherwise.
     */
    public boolean authenticateWithHubResponseUri(Uri uri) {
        String code = parseHubCodeFromUri(uri);
        String eventOid = parseEventOidFromUri(uri); // Could be null.
        // A null code skips the token fetch, so a URI without response_type=code yields a null
        // token and false.
        String token = authenticateWithHubCodeAndEventOid(code, eventOid);

        return !TextUtils.isEmpty(token);
    }

    /**
     * Use the code and event oid to authenticate(fetch access token) the user via the hub.
     * This method will also handle the registration of the current player should the current event
     * be a game enabled event.
     *
     * @param code     An secret code used to retrieve an access token
     * @param eventOid The event oid.  Possibly null (app level authentication).
     * @return The access token if authenticated, otherwise null.
     */
    public String authenticateWithHubCodeAndEventOid(String code, String eventOid) {
        // Without the inactivity timeout feature, always log out of the event up front. Otherwise this is
        // done after the token has been fetched and the user is found to have changed.
        if (!ApplicationSettings.isFeatureEnabled("login_inactivity_timeout")) {
            // Must run before the fetch so event data from a previous session never survives into
            // the new one when the user check below is unavailable.
            logOutOfEvent(eventOid);
        }

        String accessToken = null;

        // Fetch the access token using the code provided under the hub flow.
        if (code != null) {
            String result = fetchAccessTokenWithHubCode(code);
            if (!TextUtils.isEmpty(result)) {
                // If a user ident is stored and it doesn't match the one in the response,
                // event specific data has to be deleted.
                if (!TextUtils.isEmpty(User.getInstance().getIdent()) && !loggedInAsSameUser(result)) {
                    logOutOfEvent(eventOid);
                }

                // Saves the raw response body as the user's token info; the returned value is only
                // the "access_token" field, or null if the JSON lacks it.
                accessToken = parseAccessToken(result, true);
            }
        }

        // Authenticate failed if accessToken is still null.
        if (accessToken != null) {
            // Only reached with a parsed token, so player registration never runs for a failed
            // login.
            registerPlayer(eventOid, accessToken);
        } else {
            CCLogger.error(TAG, "authenticateWithHubResponseUri", String.format("authenticateWithHubResponseUri : Failed to Authenticate with hub. eventOid = %s", eventOid));
            accessToken = null;
        }

        return accessToken;
    }

    /*
     * Returns true if the user ident in the given server response body matches the one
     * currently stored on device. Only checked when the login inactivity timeout feature
     * is enabled; otherwise false is returned.
     */
    private boolean loggedInAsSameUser(String serverResponseBody) {
        // Stays false on malformed JSON or a missing "user_ident", which the caller treats as a
        // different user and logs out.
        boolean userMatch = false;

        if (ApplicationSettings.isFeatureEnabled("login_inactivity_timeout")) {
            try {
                JSONObject userObj = JSONObjectInstrumentation.init(serverResponseBody);
                String ident = userObj.getString("user_ident");
                // Callers check the stored ident is non-empty first, so getIdent is expected to be
                // non-null here.
                userMatch = User.getInstance().getIdent().equals(ident);
            } catch (JSONException e) {
                CCLogger.error("loggedInAsSameUser: failed converting to json " + e.getMessage());
            }
        }

        return userMatch;
    }

    private void registerPlayer(String eventOid, String accessToken) {
        // Register current anonymous player if the event is game enabled and the anonymous
        // player is available.

        GameState gameState = new GameState();
        if (gameState.isGameEnabled()) {

            // An empty event oid means app-level login, where no event player exists to merge.
            if (TextUtils.isEmpty(eventOid)) {
                CCLogger.warn(TAG, "registerPlayer", "Skipping anonymous player merge - logging in at app level.");
            } else {

                // Clear the current player when its anonymous access token is missing.
                Player anonPlayer = Player.loadCurrentPlayer(ApplicationDelegate.getContext().getContentResolver(), eventOid);

                // A player without an anonymous token cannot have its stored actions replayed, so
                // it is cleared and reloaded before merging.
                if (anonPlayer != null && TextUtils.isEmpty(anonPlayer.getAnonymousAccessToken())) {
                    Player.clearCurrentPlayer(ApplicationDelegate.getContext().getContentResolver());

                    // load the player again since the previous one has been cleared.
                    anonPlayer = Player.loadCurrentPlayer(ApplicationDelegate.getContext().getContentResolver(), eventOid);
                }

                if (anonPlayer != null) {  // we have a player to merge

                    // Create the player manager to handle the action processing.
                    PlayerActions playerActions = new PlayerActions(eventOid, anonPlayer.getUUID(), anonPlayer.getAnonymousAccessToken());
                    // Stored actions are sent under the anonymous identity before the merge
                    // replaces it with the account token.
                    playerActions.processStoredPlayerActions();

                    Player player = anonPlayer.merge(ApplicationDelegate.getContext().getContentResolver(), accessToken, eventOid);
                    if (player == null) {
                        CCLogger.error(TAG, "authenticateWithHubResponseUri", "Failed to merge anonymous player");
                    }
                } else {
                    CCLogger.warn(TAG, "Unable to merge anonymous player - current player is not available.");
                }
            }
        }
    }

    /**
     * With an event oid the login-portal or event OAuth URL is used; without one the app-level
     * OAuth URL. Query parameters follow in a fixed order: redirect_uri, device, time, then the
     * optional choice, logout and merge_token.
     */
    public static String buildAuthorizationUrl(String authChoice, String eventOid, boolean isTimeout) {
        CompassUriBuilder uriBuilder;

        if (!TextUtils.isEmpty(eventOid)) {
            if (ApplicationSettings.isFeatureEnabled("login_update")) {
                String baseUrl = ApplicationDelegate.getContext().getString(R.string.cc_login_portal);
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("https").authority(baseUrl).appendPath("login")
                        .appendQueryParameter("event_oid", eventOid);
                uriBuilder = new CompassUriBuilder(builder.toString());
            } else {
                uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_AUTHENTICATE_EVENT_URL);
            }
            if (ApplicationSettings.isFeatureEnabled("attendee_set_up")) {
                uriBuilder.appendQueryParameter("authentication-agent", "android");
                uriBuilder.appendQueryParameter("style-context", "android");
            }
        } else {
            uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_AUTHENTICATE_URL);
        }

        String redirectUrl = buildRedirectUrl();
        String deviceId = PreferencesHelper.getDeviceId();

        uriBuilder.appendQueryParameter("redirect_uri", redirectUrl);
        uriBuilder.appendQueryParameter("device", deviceId);

        // Current epoch milliseconds, e.g. "1700000000000", so each generated URL differs.
        long nowMs = System.currentTimeMillis();
        uriBuilder.appendQueryParameter("time", Long.toString(nowMs));

        boolean isAuthenticated = isAuthenticated();

        // Ask for the "switch" choice when requested, or when a logged in user has user profiles.
        if ((authChoice != null && authChoice.compareTo("switch") == 0) || (isAuthenticated && User.getInstance().hasUserProfiles())) {
            uriBuilder.appendQueryParameter("choice", "switch");
        }

        // The logout marker is sent only when the feature is on; a timeout flag alone adds
        // nothing.
        if (ApplicationSettings.isFeatureEnabled("login_inactivity_timeout") && isTimeout) {
            uriBuilder.appendQueryParameter("logout", "inactivity");
        }

        addRegCodeUserInfo(uriBuilder);

        return uriBuilder.toString();
    }

    public static String buildAuthConfirmationUrl(String eventOid, String confirmationCode) {
        String baseUrl = ApplicationDelegate.getContext().getString(R.string.cc_login_portal);
        Uri.Builder builder = new Uri.Builder();

        builder.scheme("https").authority(baseUrl).appendPath(eventOid).appendPath("confirm")
                .appendPath(confirmationCode);

        String redirectUrl = buildRedirectUrl();
        String deviceId = PreferencesHelper.getDeviceId();

        builder.appendQueryParameter("redirect_uri", redirectUrl);
        builder.appendQueryParameter("device", deviceId);
        if (ApplicationSettings.isFeatureEnabled("attendee_set_up")) {
            builder.appendQueryParameter("authentication-agent", "android");
            builder.appendQueryParameter("style-context", "android");
        }

        return builder.toString();
    }

    /**
     * The merge token is the current local access token, letting the server link the new login to
     * the signed-in user.
     */
    private static void addRegCodeUserInfo(CompassUriBuilder uriBuilder) {
        // Only pass this info if the user is logged in and has user profiles
        boolean isAuthenticated = isAuthenticated();
        if (isAuthenticated && User.getInstance().hasUserProfiles()) {
            String mergeToken = getLocalAccessToken();
            uriBuilder.appendQueryParameter("merge_token", mergeToken);
        }
    }

    public static String buildSignUpUrl() {
        // if no selected event use v3/oauth/authenticate?choice=sign-up&redirect_uri=...
        // if there is event context then v3/oauth/authenticate?event_oid=zzz&choice=sign-up&redirect_uri=...

        String eventOid = Event.getSelectedEventOid();

        CompassUriBuilder uriBuilder;
        // Unlike buildAuthorizationUrl, only null selects the app-level URL; an empty oid still
        // uses the event URL.
        if (eventOid == null) {
            uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_AUTHENTICATE_URL);
        } else {
            uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_AUTHENTICATE_EVENT_URL);
        }

        uriBuilder.appendQueryParameter("choice", "sign-up");
        uriBuilder.appendQueryParameter("redirect_uri", buildRedirectUrl());

        if (eventOid != null) {
            uriBuilder.appendQueryParameter("event_oid", eventOid);
        }

        long nowMs = System.currentTimeMillis();
        uriBuilder.appendQueryParameter("time", Long.toString(nowMs));

        if (ApplicationSettings.isFeatureEnabled("attendee_set_up")) {
            uriBuilder.appendQueryParameter("authentication-agent", "android");
            uriBuilder.appendQueryParameter("style-context", "android");
        }

        addRegCodeUserInfo(uriBuilder);

        return uriBuilder.toString();
    }

    /*
    ** buildLogOutUrl: Creates the logOutUrl for the app
    ** Returns the logOutUrl
     */
    public String buildLogOutUrl() {
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_LOGOUT_URL);

        String currentToken = getLocalAccessToken();
        // Without a stored token the logout URL carries no access_token parameter.
        if (currentToken != null) {
            uriBuilder.appendQueryParameter("access_token", currentToken);
        }

        return uriBuilder.toString();
    }

    /*
    **buildRedirectUrl: Creates redirect uri for the hub
     */
    protected static String buildRedirectUrl() {
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.NX_AUTHENTICATE_CALLBACK);
        return uriBuilder.toString();
    }

    /*
    **buildAccessTokenUrlWithHubCode: Creates access token url
     */
    protected String buildAccessTokenUrlWithHubCode(String hubCode) {

        String tokenUrl = null;

        // Returns null for a null code, which fetchAccessTokenWithHubCode treats as nothing to
        // fetch.
        if (hubCode != null) {
            CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_TOKEN_FETCH_URL);

            uriBuilder.appendQueryParameter("code", hubCode);

            // OAuth client credentials
            uriBuilder.appendQueryParameter("client_id", "YOUR_CLIENT_ID");
            uriBuilder.appendQueryParameter("client_secret", "YOUR_CLIENT_SECRET");

            uriBuilder.appendQueryParameter("metric_id", AnalyticsEngine.getMetricId());

            tokenUrl = uriBuilder.toString();
        }

        return tokenUrl;
    }

    /*
    **fetchAccessTokenWithHubCode: Fetches the access token with hub code
     */
    protected String fetchAccessTokenWithHubCode(String hubCode) {

        String accessToken = null;

        String tokenUrl = buildAccessTokenUrlWithHubCode(hubCode);
        if (tokenUrl != null) {

            CompassHttpClient httpClient = CompassHttpClient.getInstance();

            // Blocking network call; callers must not run this on the UI thread.
            CompassHttpResult scimResult = httpClient.synchronousGet(tokenUrl);
            if ((scimResult != null) && (scimResult.getResult() != null)) {
                accessToken = scimResult.getResult().toString();
            }
        }

        return accessToken;
    }

    protected String parseHubCodeFromUri(Uri responseUri) {

        if (responseUri == null) {
            return null;
        }

        String code = null;
        String responseType = responseUri.getQueryParameter("response_type");
        // The code is read only when response_type is "code", compared without case.
        if (responseType != null && responseType.equalsIgnoreCase("code")) {
            code = responseUri.getQueryParameter("code");
        }

        return code;
    }

    protected String parseEventOidFromUri(Uri responseUri) {

        if (responseUri == null) {
            return null;
        }

        return responseUri.getQueryParameter("event");
    }

    protected String parseAccessToken(String responseBody, boolean saveToken) {

        String accessToken = null;

        // With saveToken false the body is returned unchanged as the token.
        if (responseBody != null) {
            if (saveToken) {
                try {
                    saveAccessToken(responseBody);

                    User.getInstance().updateAppAccessTokenInfo();

                    // Populate with value access token.
                    JSONObject responseJsonObject = JSONObjectInstrumentation.init(responseBody);
                    accessToken = responseJsonObject.getString("access_token");
                } catch (JSONException e) {
                    CCLogger.error("AuthenticationHelper: parseAccessToken failed " + e.getMessage());
                }
            } else {
                accessToken = responseBody;
            }
        }

        return accessToken;
    }

    /**
     * Persists the specified access token and associated information.
     */
    public static void saveAccessToken(String aAccessToken) {
        User.getInstance().setAccessToken(aAccessToken);
    }

    /**
     * Clears the access token and associated information.
     */
    public static void clearAccessToken() {

        // Remove the user's token info.
        AppSetting tokenInfo = AppSetting.settingForName("tokenInfo");
        if (tokenInfo != null) {
            tokenInfo.delete();
        }
    }

    /**
     * Reads the locally stored access token.
     *
     * @return The locally stored access token or null if not found.
     */
    public static String getLocalAccessToken() {
        return User.getInstance().getAccessToken();
    }

    /**
     * An empty stored token counts as logged out, same as null.
     */
    public static boolean isAuthenticated() {
        String token = getLocalAccessToken();
        return !TextUtils.isEmpty(token);
    }

    /**
     * Logged in for the given event: as an app user, or with a profile of that event.
     */
    public static boolean isAuthenticated(String eventOid) {
        return User.getInstance().isAuthenticatedAsAppUser() || User.getInstance().hasProfileForEvent(eventOid);
    }

    /**
     * Perform any tasks that must be done only after the logout operation has finished
     * processing, and can be done in the background.  For operations that must be done on
     * the UI thread, like displaying a Dialog, use CleanupLogoutTask.
     */
    public static void cleanupLogout() {
        LogOutCleanupManager cleanupManager = new LogOutCleanupManager();
        cleanupManager.clean();
    }

    /**
     * Perform the logout cleanup for logging out of a specific event.
     */
    public void logOutOfEvent(String eventOid) {
        LogOutCleanupManager cleanupManager = new LogOutCleanupManager();
        cleanupManager.clean(eventOid);
    }

    /**
     * Logs out of the current session.  The logout request and the cleanup run on an AsyncTask;
     * the delegate is called on the UI thread once the task has finished.
     */
    public static void logOut(FragmentActivity activity, CleanupLogoutTaskDelegate delegate) {

        AnalyticsEngine.logAuthMetrics(TrackedParameterValue.AUTH_ACTION_LOGOUT);

        CleanupLogoutTask cleanupLogoutTask = new CleanupLogoutTask(activity, delegate);
        Void[] params = {};
        // The task always is an AsyncTask, so the instrumented execute path is the one taken.
        if (!(cleanupLogoutTask instanceof AsyncTask)) {
            cleanupLogoutTask.execute(params);
        } else {
            AsyncTaskInstrumentation.execute((AsyncTask) cleanupLogoutTask, params);
        }
    }

    public static void redirectToLoginPage(Context context, String urlToOpenNext) {
        destinationUrl = urlToOpenNext;
        redirectToLoginPage(context, false, false);
    }

    /**
     * Opens the AuthenticationController for login or sign up.
     * <p>
     * Shows a connectivity dialog instead if there is no network,
     * unless this is an inactivity timeout.
     */
    public static void redirectToLoginPage(Context context, boolean signUp, boolean isTimeout) {

        /* Do not present OAuth Workflow if a user is not connected to the network */
        if (context != null) {
            // A timeout still opens the login screen offline so the inactive session is not left
            // visible.
            if (!NetworkAvailabilityCheck.isNetworkAvailable() && !isTimeout) {
                SimpleAlertDialogBuilder.showCheckConnectivityDialog(context);
            } else {
                // If available set the event oid.
                String eventOid = Event.getSelectedEventOid();

                // The context must be an Activity; any other Context throws ClassCastException.
                Activity rootActivity = (Activity) context;

                Intent loginIntent = new Intent(rootActivity, AuthenticationController.class);

                Bundle bundle = new Bundle();

                String authAction = (signUp ? "signup" : "login");
                bundle.putString("auth_action", authAction);
                bundle.putBoolean("inactivityTimeout", isTimeout);

                if (eventOid != null) {
                    bundle.putString("event_oid", eventOid);
                    ActiveEventHelper.bundleActiveEvent(rootActivity, bundle);
                }

                // Open up destination after the user is logged in.
                bundle.putString("nx_url_to_open_next", destinationUrl);

                loginIntent.putExtras(bundle);

                loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                // Request code 200 identifies this login result in onActivityResult.
                rootActivity.startActivityForResult(loginIntent, 200);

                // Cleared after launch so a later login without a destination does not reuse this
                // one.
                destinationUrl = "";
            }
        }
    }

    /**
     * @param activity If inactive limit has been exceeded, this activity will be used to pop the login screen.
     *                 <p/>
     *                 Called to determine if the current user has been inactive for too long and will launch the login controller if this is the case.
     */
    public static void checkUserInactivity(Activity activity) {
        if (ApplicationSettings.isFeatureEnabled("login_inactivity_timeout")) {
            Event event = ActiveEventHelper.getActiveEvent(activity);
            boolean isLoggedIn = AuthenticationHelper.isAuthenticated();
            if (event != null && isLoggedIn) {
                String eventOid = event.getOid();
                long inactivityTimestamp = PreferencesHelper.getInactivityTimestampForEvent(eventOid);
                // Zero is the "nothing recorded" marker and is also what is written back after
                // each check.
                if (inactivityTimestamp == 0L) {
                    // no inactivity timestamp recorded
                    return;
                } else {
                    Long inactivityLimit = event.getInactiveLimitSeconds();
                    if (inactivityLimit != null) {
                        // reset the stored timestamp
                        PreferencesHelper.setInactivityTimestampForEvent(eventOid, 0L);
                        long userInactivityTime = System.currentTimeMillis() - inactivityTimestamp;
                        // The limit is in seconds; e.g. 900 s becomes 900000 ms, and only a
                        // strictly longer gap forces login.
                        long maxInactivityTime = inactivityLimit * 1000L;
                        if (userInactivityTime > maxInactivityTime) {
                            redirectToLoginPage(activity, false, true);
                        }
                    }
                }
            }
        }
    }

}
