/*
 * Keeps one process-wide record of the signed-in user and answers questions about it (names,
 * roles, admin and organizer rights, event links, tokens) from a cached user JSON whose "extra"
 * and "info" objects hold the fields. The cached JSON and the access token come from one of two
 * stores. With no event selected they come from app-level settings ("userInfo", "tokenInfo"). With
 * an event selected they come from that event's UserProfile, when the token is limited to an
 * event. update and updateSynchronously fetch the user from the server and pass it to
 * handleUserUpdate, which compares md5 values, saves a changed profile to the right store, calls
 * reload so the getters see it, refreshes respondent tokens and group restrictions, and broadcasts
 * "com.pelnenix.userUpdated". The fields cachedUser, appAccessTokenInfo, hasUserProfiles and
 * credentialStatus are shared state; reload must run after the stores change, or the getters keep
 * returning the old values.
 */
package com.pelnenix.bearing.client.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRemovalTask;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.BaseLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadableListener;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {

    /**
     * Lazily created singleton; getInstance is synchronized, and volatile makes the assigned
     * instance visible to other threads.
     */
    private static volatile User instance = null;

    /**
     * True while a user fetch is in flight; update's didStartRequest or updateSynchronously sets
     * it, and didFinishWithError or the end of handleUserUpdate clears it.
     */
    private final AtomicBoolean isUpdating = new AtomicBoolean(false);

    /**
     * Last status parsed by checkUserCredentials; it stays null until a check parses a known
     * status, and it keeps its old value when a request fails or the server sends an unknown
     * status.
     */
    private Status credentialStatus;

    /**
     * Only updateAppAccessTokenInfo writes this, and only while no event is selected, so during an
     * event it keeps whatever was loaded before the selection.
     */
    private AccessTokenInfo appAccessTokenInfo;

    /**
     * Cached answer to whether any UserProfile rows exist; it is refreshed only by
     * updateUserProfiles, so it can lag behind the database until that runs.
     */
    private boolean hasUserProfiles;

    /**
     * Whole user JSON as stored, or null when none is stored or it has been cleared; getExtras and
     * getInfo fall back to empty objects when it is null.
     */
    private JSONObject cachedUser;

    private static boolean DEBUG = false;
    private static final String TAG = User.class.getSimpleName();

    /**
     * The constant names equal their server strings, so checkUserCredentials can turn the server's
     * "status" text straight into a constant with Status.valueOf.
     */
    public enum Status {
        invalid ("invalid"),
        ok ("ok"),
        pending ("pending");

        private final String text;

        Status(String text) { this.text = text; }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Loads stored state at once through reload, so the first getInstance call already reads the
     * database.
     */
    protected User() {
        reload();
    }

    public static synchronized User getInstance(){
        if (instance == null){
            instance = new User();
        }
        return instance;
    }

    public String getFirstName() {
        // The isNull check turns both a missing key and a JSON null into an empty string, so
        // callers never have to handle a null name.
        return getExtras().isNull("first_name") ? "" : getExtras().optString("first_name");
    }

    public String getDisplayName() {
        return getExtras().isNull("display_name") ? "" : getExtras().optString("display_name");
    }

    /**
     * Combines first, last and display name through FullName; each part is "" rather than null
     * when it is absent.
     */
    public String displayName() { return new FullName(getFirstName(), getLastName(), getDisplayName()).toString(); }

    public String getLastName() {
        return getExtras().isNull("last_name") ? "" : getExtras().optString("last_name");
    }

    /**
     * With no cached profile, the URL loadable stays null. Either way the result is a 100 by 100
     * SizedLoadable that pairs the URL loadable with the default round avatar resource.
     */
    public ILoadable getUserIcon(){
        ListLoadable listLoadable = null;
        if(null != cachedUser){
            listLoadable = new ListLoadable(null, getUserIconUrl(), DBContext.DBContextType.APP);
            listLoadable.setIcon(false);
        }

        ILoadable innerLoadable = new ResLoadable(R.drawable.default_avatar_round);
        return new SizedLoadable(listLoadable, innerLoadable, 100, 100);
    }

    private JSONObject getAdminAttributes(){
        return getExtras().optJSONObject("admin_attributes");
    }

    private JSONArray getBlockedEvents(){
        return getExtras().optJSONArray("blocked_event_oids");
    }

    private JSONArray getVisibleOnAttendeeListEventOids(){
        return getExtras().optJSONArray("visible_on_attendee_list_event_oids");
    }

    /**
     * Reads the stored app "userInfo" setting rather than cachedUser, so an admin flag held only
     * in an event profile is not seen. The result is true only when an app token exists and
     * extra.admin_attributes.admin is true. A missing "extra" throws a JSONException, which is
     * caught and leaves the result false.
     */
    public boolean isAdminAtAppLevel() {
        boolean result = false;

        if (getAppAccessTokenInfo() != null) {
            JSONObject userInfo = (JSONObject) SettingsHelper.settingJSONForName("userInfo", DBContext.DBContextType.APP);

            if (userInfo != null) {
                try {
                    JSONObject extras = userInfo.getJSONObject("extra");
                    JSONObject admin_attributes = extras.optJSONObject("admin_attributes");

                    if (admin_attributes != null) {
                        boolean tentativeResult = admin_attributes.optBoolean("admin");
                        if (tentativeResult) {
                            result = tentativeResult;
                        }
                    }
                } catch (JSONException e) {
                    // Do nothing
                }
            }
        }
        return result;
    }

    /**
     * True only when the selected user JSON lists this exact oid under
     * visible_on_attendee_list_event_oids; a null oid or a missing array gives false.
     */
    public boolean isVisibleOnAttendeeList(String eventOid) {
        JSONArray visibleOnAttendeeListEventOids = getVisibleOnAttendeeListEventOids();
        return arrayContainsValue(visibleOnAttendeeListEventOids, eventOid);
    }

    /**
     * Returns a JSONArray of the admin event oids populated from the "admin_event_oids" key if it exists, otherwise from the "event_oids" key.
     */
    private JSONArray getAdminEventOids(){
        // has() checks for the key, not its content. For example,
        // {"admin_event_oids":[],"event_oids":["e1"]} yields the empty array, and event_oids is
        // ignored.
        JSONObject admin_attributes = getAdminAttributes();
        return admin_attributes != null
                ? admin_attributes.has("admin_event_oids")
                ? admin_attributes.optJSONArray("admin_event_oids")
                : admin_attributes.optJSONArray("event_oids")
                : null;
    }

    public String getIdent(){
        return getExtras().optString("ident");
    }

    /**
     * An empty list counts the same as a missing one, so a user with "admin_event_oids":[] has no
     * admin events.
     */
    private boolean hasAdminEventOids() {
        JSONArray event_oids = getAdminEventOids();
        return event_oids != null && event_oids.length() > 0;
    }

    public boolean isUpdating() {
        return isUpdating.get();
    }

    /**
     * Scans every stored Event (null criteria) and removes each one the user may no longer
     * preview. Downloaded content is removed through EventRemovalTask first, and then the row
     * itself is deleted.
     */
    public void deleteDissociatedPreviewEvents() {
        List<Event> downloadedEvents = Event.findByCriteria(Event.class, null);
        if(!downloadedEvents.isEmpty()) {
            for(Event e : downloadedEvents) {
                if (!isUserAllowedToPreviewViewEvent(e)) {

                    if(DEBUG) CCLogger.log(TAG, "deleteDissociatedPreviewEvents", String.format("deleting previously associated and downloaded preview event" +
                            " : event = %s", e));

                    if (e.isDownloaded()) {
                        new EventRemovalTask(e.getOid()).removeEvent();
                    }
                    e.delete();
                }
            }
        }
    }

    /**
     * Uses the same test that deleteDissociatedPreviewEvents deletes by, so the count equals the
     * number of rows that call would remove at that moment.
     */
    public int getDissociatedPreviewEventsCount() {
        int count = 0;
        List<Event> downloadedEvents = Event.findByCriteria(Event.class, null);
        if(!downloadedEvents.isEmpty()) {
            for(Event e : downloadedEvents) {
                if (!isUserAllowedToPreviewViewEvent(e)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Access is allowed when any one of three holds: the event is not a preview, its oid is in the
     * admin event list, or the user is an app-level admin. For example, a preview event "e1" with
     * admin_event_oids ["e1"] passes.
     */
    private boolean isUserAllowedToPreviewViewEvent(Event event) {
        final boolean notPreviewEvent = !event.isPreview();
        final boolean isEventOrganizer = User.getInstance().isOrganizerForEvent(event.getOid());
        final boolean isUserAdminAtAppLevel = User.getInstance().isAdminAtAppLevel();
        return (notPreviewEvent || isEventOrganizer || isUserAdminAtAppLevel);
    }

    public boolean isImportant() {
        return isAdminAtAppLevel() || isOrganizer();
    }

    public boolean canPreviewEvents() {
        return User.getInstance().isImportant();
    }

    /**
     * Users are organizers if they are not admins, but have admin_event_oids
     * @return true if user is an organizer
     */
    @Deprecated
    public boolean isOrganizer(){
        boolean isOrganizer = false;
        JSONObject adminAttrs = getAdminAttributes();
        if (adminAttrs != null){
            final boolean isAdmin = adminAttrs.optBoolean("admin");
            if(!isAdmin){
                isOrganizer = hasAdminEventOids();
            }
        }
        return isOrganizer;
    }

    @Deprecated
    public boolean isOrganizerForEvent(String eventOid){
        JSONArray event_oids = getAdminEventOids();
        boolean isOrganizerForEvent = false;
        if (event_oids != null){
            for (int i =0; i < event_oids.length(); i++)
            {
                String currentOid = event_oids.optString(i);
                if (currentOid.equals(eventOid)) {
                    isOrganizerForEvent = true;
                    break;
                }
            }
        }
        return isOrganizerForEvent;
    }

    protected JSONObject getExtras(){
        // Logs the whole cached JSON only when DEBUG is on.
        if (DEBUG){
            CCLogger.log(TAG, "getExtras", String.format("cachedUser = %s", cachedUser));
        }

        // A missing profile or a missing "extra" key both give a new empty object, so callers
        // never get null. Anything written into that empty object is not kept.
        if (cachedUser != null){
            try {
                return cachedUser.getJSONObject("extra");
            } catch (JSONException e){
                // Do nothing
            }
        }
        return new JSONObject();
    }

    /**
     * Same fallback as getExtras, but for the "info" object that holds the email.
     */
    private JSONObject getInfo(){
        if (cachedUser != null){
            try {
                return cachedUser.getJSONObject("info");
            } catch (JSONException e){
                // Do nothing
            }
        }
        return new JSONObject();
    }

    public String getUserIconUrl() {
        return getExtras().optString("avatar_url");
    }

    public String getEmail() {
        return getInfo().optString("email");
    }

    public String getOid() { return getExtras().optString("oid"); }

    public JSONArray getAssociatedEventOids() {
        return getExtras().optJSONArray("event_oids");
    }

    public String getMetricId() {
        return getExtras().optString("metric_id");
    }

    /**
     * Unlike the name getters, a missing or JSON-null value gives null here rather than "".
     */
    public String getInvitationSource() {
        return getExtras().isNull("invitation_extsource") ? null : getExtras().optString("invitation_extsource");
    }

    public boolean hasProfileInfo() {
        return cachedUser != null;
    }

    /**
     * Always drops the in-memory copy. The stored app "userInfo" is deleted only when eventOid is
     * null or empty; event profiles are never touched here.
     */
    public void clearCachedProfile(String eventOid) {
        cachedUser = null;

        // If coming from event, just clear local cache.  Do not delete event specific
        // profile.
        if(TextUtils.isEmpty(eventOid)){
            AppSetting.deleteSettingForName("userInfo");
        }
    }

    public void reload() {

        // The profile flag and the app token must be refreshed before getCurrentUserInfo runs,
        // because it chooses its store through getAccessTokenInfo, which reads appAccessTokenInfo.
        updateUserProfiles();
        updateAppAccessTokenInfo();
        cachedUser = getCurrentUserInfo();

        if(DEBUG) CCLogger.log(TAG, "reload", String.format("Loaded user info from app settings. User name = %s %s, Email = %s", getFirstName(), getLastName(), getEmail()));
    }

    public String getAccessToken() {
        return getAccessToken(false);
    }

    /**
     * With an event selected, the token comes from that event's profile, and only when some
     * profile rows exist. With no event selected, the app token is used unless isRegCodeEnabled is
     * true; for example, no selected event and a true flag returns null. A profile token that
     * cannot be parsed is logged and gives null.
     */
    public String getAccessToken(boolean isRegCodeEnabled) {

        String accessToken = null;

        if (Event.getSelectedEvent() != null){
            boolean doesNotHaveUserProfiles = !hasUserProfiles();
            if (!doesNotHaveUserProfiles) {
                UserProfile profile = UserProfile.getSelectedEventProfile();
                if(null != profile){

                    AccessTokenInfo accessTokenInfo = null;
                    try {
                        accessTokenInfo = new AccessTokenInfo(profile.getAccessToken());
                    } catch (JSONException e) {
                        CCLogger.error(TAG, "getAccessToken", String.format("Error - unable to parse access token." +
                                " Error message = %s", e.getLocalizedMessage()), e);
                    }
                    if (accessTokenInfo != null) {
                        accessToken = accessTokenInfo.getAccessToken();
                    }
                }
            }
        }
        else if (!isRegCodeEnabled){
            final AccessTokenInfo tokenInfo = getAppAccessTokenInfo();
            if(null != tokenInfo) {
                accessToken = tokenInfo.getAccessToken();
            }
        }

        return accessToken;
    }

    /* Any authenticated user that has an active App Access Token.  */
    public boolean isAuthenticatedAsAppUser() {
        return getAppAccessTokenInfo() != null;
    }
    
    public boolean hasUserProfiles(){
        return hasUserProfiles;
    }

    public void updateUserProfiles(){
        // A count above zero counts as having profiles; any event's profile counts, not just the
        // selected one's.
        hasUserProfiles = (UserProfile.getCount(UserProfile.class) > 0);
    }

    public void updateAppAccessTokenInfo(){
        // Does nothing while an event is selected. Otherwise a missing "tokenInfo" setting clears
        // the field, so signing out at app level takes effect on the next call.
        if (Event.getSelectedEvent() == null){
            JSONObject tokenInfo = (JSONObject) SettingsHelper.settingJSONForName("tokenInfo", DBContext.DBContextType.APP);
            if (tokenInfo == null){
                appAccessTokenInfo = null;
            }
            else{
                appAccessTokenInfo = new AccessTokenInfo(tokenInfo);
            }
        }
    }

    public AccessTokenInfo getAppAccessTokenInfo() {
        return appAccessTokenInfo;
    }

    /**
     * Like the token choice in getAccessToken, but it returns the parsed info and ignores the
     * profile flag. A missing profile or an unparsable profile token gives null.
     */
    private AccessTokenInfo getAccessTokenInfo(){
        AccessTokenInfo accessTokenInfo = null;
        if (Event.getSelectedEvent() != null){
            UserProfile profile = UserProfile.getSelectedEventProfile();
            if(null != profile) {
                try {
                    accessTokenInfo = new AccessTokenInfo(profile.getAccessToken());
                } catch (JSONException e) {
                    // Do nothing
                }
            }
        }
        else{
            accessTokenInfo = getAppAccessTokenInfo();
        }

        return accessTokenInfo;
    }

    /**
     * Takes the token as JSON text; null is ignored, and text that cannot be parsed is logged with
     * nothing stored. A token with a non-empty limited_to is saved into that event's UserProfile.
     * Any other token becomes the app "tokenInfo" setting. Each write runs in an APP-context
     * transaction.
     */
    public void setAccessToken(String accessToken){
        if (accessToken != null){
            try {
                final AccessTokenInfo token = new AccessTokenInfo(accessToken);
                if(token.isRegCodeUser()){

                    final DatabaseQueryHelper dbHelper = StorageManager.getInstance().getDatabaseQueryHelper();
                    dbHelper.executeInTransaction(DBContext.DBContextType.APP, new DBTransaction() {
                        @Override
                        public boolean runWithDb(SQLiteDatabaseHolder db) {

                            // Reuses an existing profile for the event, so a fresh token replaces
                            // the old one instead of adding a second row.
                            UserProfile profile = UserProfile.getEventProfile(token.getLimitedTo());
                            if (profile == null){
                                profile = new UserProfile();
                            }

                            profile.setEventOid(token.getLimitedTo());
                            profile.setAssociatedEvents(token.getLimitedTo());
                            profile.setAccessToken(token.toString());
                            // The ident is reset to empty each time a reg-code token is stored.
                            profile.setIdent("");

                            profile.save();
                            // Refreshes the cached flag so hasUserProfiles reports the row just
                            // saved.
                            updateUserProfiles();

                            return true;
                        }
                    });

                }
                else{

                    final DatabaseQueryHelper dbHelper = StorageManager.getInstance().getDatabaseQueryHelper();
                    dbHelper.executeInTransaction(DBContext.DBContextType.APP, new DBTransaction() {
                        @Override
                        public boolean runWithDb(SQLiteDatabaseHolder db) {
                            AppSetting.saveSettingValueForName(token.toString(), "tokenInfo", true);
                            // This reload has no effect while an event is selected; the saved
                            // setting is picked up later, once no event is selected.
                            User.getInstance().updateAppAccessTokenInfo();
                            return true;
                        }
                    });
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "setAccessToken", String.format("Error saving access token. Error message = %s", e.getLocalizedMessage()), e);
            }
        }
    }

    public void clearEventProfile(String eventOid){
        UserProfile.deleteEventProfile(eventOid);
    }

    public boolean hasProfileForEvent(String eventOid){
        return UserProfile.hasProfileForEvent(eventOid);
    }

    /**
     * Invalidates the cached avatar before loading so the handler fetches the image again, then
     * broadcasts userUpdated so listeners redraw.
     */
    public void updateAvatar(BitmapHandler handler) {
        deleteAvatar();

        handler.load(getUserIcon(), null);

        Intent userUpdated = new Intent("com.pelnenix.userUpdated");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(userUpdated);
    }

    /**
     * Tells the listener each time the user is updated ("com.pelnenix.userUpdated"), until the
     * returned receiver is unregistered from the local broadcast manager.
     */
    public BroadcastReceiver addUserChangedListener(final ILoadableListener<User> listener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The listener receives null, not the User; it has to read the singleton itself.
                listener.didLoad(null);
            }
        };
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, new IntentFilter("com.pelnenix.userUpdated"));
        return receiver;
    }

    public void update() {
        if(DEBUG) CCLogger.verbose(TAG, "update", "Fetching Async");
        
        // When not authenticated, it returns without calling anything, so isUpdating stays as it
        // was.
        if (!AuthenticationHelper.isAuthenticated()){
            CCLogger.verbose(TAG, "update", "cannot update user.  not authenticated!");
            return;
        }
        
        String url = buildFetchUserRequestUrl();
        CompassHttpClient client = CompassHttpClient.getInstance();

        client.get(url, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
                // Marks the fetch as running; handleUserUpdate clears the flag once the response
                // has been processed.
                isUpdating.set(true);
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                if(result == null) {
                CCLogger.error(TAG, "Result was null");
                } else {
                    try {
                        // Parses the response text into a JSON object; a parse error is logged in
                        // the catch below and nothing is updated.
                        final JSONObject userObject = JSONObjectInstrumentation.init(result.toString());
                        // The answer comes on the main thread; with user profiles handleUserUpdate
                        // checks the credentials over a blocking request, so it runs in the background.
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                            @Override
                            public void run() {
                                handleUserUpdate(userObject);

                                // Sync profile
                                updateUserProfiles();
                            }
                        });

                    } catch (JSONException e) {
                        CCLogger.error(TAG, "Problem parsing JSON: " + e.getLocalizedMessage());
                    }
                }
            }
            
            @Override
            public void didFinishWithError(HubError hubError) {
                // Clears the running flag here because on error handleUserUpdate never runs.
                isUpdating.set(false);
                if (hubError != null) {
                    CCLogger.error(TAG, "didFinishWithError", "failed to get result. statusCode=" + hubError.getStatusCode() + "  hubError=" + hubError.getHubErrorMessage());
                } else {
                    CCLogger.error(TAG, "didFinishWithError: failed to get result.  no hub error generated.");
                }
            }
        });
    }

    /**
     * Blocking version of update: it queues a request and waits up to 8001 ms on the calling
     * thread. It does nothing when not authenticated.
     */
    public void updateSynchronously() {
        if(AuthenticationHelper.isAuthenticated()) {
            isUpdating.set(true);
            String url = buildFetchUserRequestUrl();
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            // The future serves as both the success listener and the error listener, so a failed
            // request comes out of get as an ExecutionException.
            JsonObjectRequest request = new NetworkQueue.CCJsonObjectRequest(url, null, future, future);
            NetworkQueue.getInstance().addToRequestQueue(request);
            JSONObject result = null;
            try {
                // A timeout, interrupt or request error is logged and leaves result null, so no
                // update is applied.
                result = future.get(8001, TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                CCLogger.error(TAG, "updateSynchronously: ", e.getMessage());
            }

            if(result != null) {
                handleUserUpdate(result);
            }
        }
    }

    /**
     * Runs the blocking credential check first, then processUserResult. Only when that reports a
     * saved change does it reload, refresh respondent tokens and group restrictions, clear the
     * notification sync date, and broadcast. isUpdating is cleared at the end in every case.
     */
    private void handleUserUpdate(JSONObject userObject) {
        // check if user profile is in approved or pending status
        if(hasUserProfiles()) {
            checkUserCredentials();
        }

        // update userInfo if there is a diff
        if(processUserResult(userObject)){

            // Must run before the steps below, so that getAccessToken, isAuthenticatedAsAppUser
            // and getUserGroupOids read the newly saved user.
            reload();

            if(DEBUG) CCLogger.log(TAG, "handleUserUpdate", "Sending BroadcastActions.ACTION_USER_UPDATED");

            isUpdating.set(false);
            //Refresh participant access token.
            if(AuthenticationHelper.isAuthenticated()) {
                // An app-level user gets fresh respondent tokens for every downloaded event; an
                // event-only user gets one just for the selected event.
                if (getInstance().isAuthenticatedAsAppUser()) {
                    // If app-level user is authenticated request token for downloaded events.
                    SurveyRespondentAccessToken.requestNewRespondentAccessTokenForDownloadedEvents();
                } else {
                    // if only event-level token exists fetches token for current event only.
                    SurveyRespondentAccessToken.requestNewRepondentAccessTokenForEvent(Event.getSelectedEventOid());
                }
            }

            // Content observers on the selected event's "group-restrictions" URI are told only
            // when updateUserGroupOids returns true.
            if(UserGroup.updateUserGroupOids(getUserGroupOids())) {
                Uri uri = EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "group-restrictions").build();
                EventContentProvider.notifyForUri(uri, Event.getSelectedEvent(), ApplicationDelegate.getContext().getContentResolver());
            }

            // Clears the stored notification sync date after a user change.
            EventSetting.deleteSettingForName("notificationLastSyncDate");

            // Broadcast user updated event
            Intent userUpdated = new Intent("com.pelnenix.userUpdated");
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(userUpdated);
        }
        isUpdating.set(false);
    }

    /**
     * Sends a blocking GET and returns null when no profiles exist or the body is not a JSON
     * object. A failed request is logged and returns the previous status unchanged.
     */
    public Status checkUserCredentials(){
        if(DEBUG) CCLogger.log(TAG, "checkUserCredentials", "Checking user credentials async");

        if(hasUserProfiles()) {
            String url = buildCheckCredentialsUrl();
            CompassHttpClient client = CompassHttpClient.getInstance();
            CompassHttpResult result = client.synchronousGet(url);

            //CompassHttpResult check
            if (result.getError() == null) {
                Object uncastResult;
                if (result.getResult() != null) {
                    uncastResult = result.getResult().getObject();
                } else {
                    uncastResult = null;
                }
                //Start parsing the result
                JSONObject userInfo;
                if (uncastResult instanceof JSONObject) {
                    userInfo = (JSONObject) uncastResult;
                } else {
                    userInfo = null;
                }
                if (userInfo == null) {
                    return null;
                }
                // A missing status counts as "invalid"; for example, {"status":"pending"} gives
                // Status.pending, while {} gives Status.invalid.
                String status = userInfo.optString("status", "invalid");
                if (DEBUG) CCLogger.log(TAG, "checkUserCredentials", String.format("updated user info = %s", userInfo));
                //Parse status and updates model
                try {
                    credentialStatus = Status.valueOf(status);
                } catch(IllegalArgumentException e) {
                    // An unknown status string is logged, and the earlier credentialStatus is kept
                    // and returned.
                    CCLogger.error(TAG, "checkUserCredentials: ", "invalid status for user. status=" + status);
                }
            } else {
                //Request failed
                HubError resultError = result.getError();
                CCLogger.error(TAG, "checkUserCredentials", "failed to get result. statusCode=" + resultError.getStatusCode() + " hubError=" + resultError.getHubErrorMessage());
            }
            return credentialStatus;
        }
        return null;
    }

    /**
     * Returns true only when the md5 differs from the stored user and the new JSON was saved. An
     * app-level token, meaning a token with no limited_to, saves to the "userInfo" setting.
     * Otherwise, with an event selected, it saves to that event's profile. With neither, it logs
     * an error and returns false.
     */
    protected boolean processUserResult(JSONObject updatedUserInfo) {
        boolean userInfoChanged = false;

        if (updatedUserInfo != null) {
            JSONObject currentUserInfo = getCurrentUserInfo();
            userInfoChanged = hasUserInfoChanged(currentUserInfo, updatedUserInfo);
            if(userInfoChanged){

                // The avatar is invalidated first because the new user JSON may carry a different
                // avatar_url.
                deleteAvatar();

                // App Level user
                AccessTokenInfo accessTokenInfo = getAccessTokenInfo();
                boolean isAppLevelUser = accessTokenInfo != null && !accessTokenInfo.isRegCodeUser();
                // Used only when the user is not app-level. For example, a reg-code token with
                // event "e1" selected goes to the profile branch, and no token at all with an
                // event selected goes there as well.
                boolean isRegCodeWorkflow = Event.getSelectedEventOid() != null;

                if(isAppLevelUser){
                    AppSetting.saveSettingValueForName( (updatedUserInfo instanceof JSONObject) ? JSONObjectInstrumentation.toString(updatedUserInfo) : updatedUserInfo.toString(), "userInfo", true);
                    broadcastUserChanged();
                }
                else if (isRegCodeWorkflow){
                    UserProfile profile = UserProfile.getSelectedEventProfile();
                    // Creates the profile for the selected event when none exists yet.
                    if(null == profile){
                        profile = new UserProfile();
                        profile.setEventOid(Event.getSelectedEventOid());
                    }
                    profile.setUserJson((updatedUserInfo instanceof JSONObject) ? JSONObjectInstrumentation.toString(updatedUserInfo) : updatedUserInfo.toString());

                    // Don't save null
                    if (null != currentUserInfo){
                        // Keeps the previous user JSON next to the new one on the profile; with no
                        // previous JSON, the earlier value is left as it was.
                        profile.setLastUserJson((currentUserInfo instanceof JSONObject) ? JSONObjectInstrumentation.toString(currentUserInfo) : currentUserInfo.toString());
                    }

                    long result = profile.save();

                    // A negative save result counts as failure; the method then returns false, so
                    // no reload or broadcast follows.
                    if(result < 0){
                        CCLogger.error(TAG, "processUserResult", "Error - unable to save updated user info.");
                        return false;
                    }

                    // Broadcast change for monitored event
                    broadcastUserChanged(true, Event.getSelectedEventOid());
                } else {
                    CCLogger.error(TAG, "processUserResult", "Error - Could not find token for app or event.");
                    return false;
                }
            }
        }

        return userInfoChanged;
    }

    private void deleteAvatar() {
        BaseLoadable avatar = (BaseLoadable) getUserIcon();
        avatar.invalidate();
    }

    /**
     * Treats the user as changed unless both md5 values are equal. For example, a null current
     * user gives true, md5 "a" against "b" gives true, and both lacking md5 compare "" to "" and
     * give false.
     */
    private boolean hasUserInfoChanged(JSONObject currentUserInfo, JSONObject updatedUserInfo){
        boolean userInfoChanged = false;
        if (updatedUserInfo != null){
            userInfoChanged = (currentUserInfo != null && currentUserInfo.optString("md5", "").compareTo(updatedUserInfo.optString("md5", "")) == 0) ? false : true;

            if(DEBUG) CCLogger.log(TAG, "hasUserInfoChanged", String.format("current user md5 = %s, new user md5 = %s", (currentUserInfo != null) ? currentUserInfo.optString("md5", "NULL") : "NULL", updatedUserInfo.optString("md5", "NULL")));
        }

        return userInfoChanged;
    }

    /**
     * An app-level token reads the app "userInfo" setting; a reg-code token reads the selected
     * event's profile JSON. No token, or a reg-code token with no selected event, gives null.
     */
    private JSONObject getCurrentUserInfo(){
        JSONObject currentUserInfo = null;

        AccessTokenInfo accessTokenInfo = getAccessTokenInfo();
        if (accessTokenInfo != null){
            if (!accessTokenInfo.isRegCodeUser()){
                currentUserInfo = (JSONObject) SettingsHelper.settingJSONForName("userInfo", DBContext.DBContextType.APP);
            }
            else{
                if (Event.getSelectedEvent() == null) return currentUserInfo;

                UserProfile userProfile = UserProfile.getSelectedEventProfile();
                if (userProfile != null) {
                    currentUserInfo = userProfile.getUserInfoJson();
                }
            }
        }

        return currentUserInfo;
    }

    protected static String buildFetchUserRequestUrl(){
        // Builds the user-fetch URL with an access token appended by CompassUriBuilder.
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_USER_FETCH_URL);
        builder.appendAccessToken();
        return builder.toString();
    }

    /**
     * Either parameter is left out of the query when it is null.
     */
    protected static String buildEventAssociationUrl(String eventOid, String accessToken){

        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ASSOCIATED_EVENT_URL);
        if (eventOid != null) {
            builder.appendQueryParameter("event_oid", eventOid);
        }

        if (accessToken != null) {
            builder.appendQueryParameter("access_token", accessToken);
        }

        return builder.toString();
    }

    private static String buildCheckCredentialsUrl(){
        // Builds the credential-check URL with an access token appended, like the user-fetch URL.
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CHECK_CREDENTIALS);
        builder.appendAccessToken();
        return builder.toString();
    }

    /**
     * Returns without calling the delegate when the oid is empty, the user is not authenticated,
     * or no local token exists; only the last case is logged.
     */
    public void associateEvent(String eventOid, final HttpClientResultCallback delegate) {

        if (TextUtils.isEmpty(eventOid) ||
                !AuthenticationHelper.isAuthenticated()) {
            return;
        }

        String token = AuthenticationHelper.getLocalAccessToken();
        if(TextUtils.isEmpty(token)) {
            CCLogger.warn(this.getClass().getSimpleName() + ":associateEvent cannot associate event without authenticated user token.  event oid = " + eventOid);
            return;
        }
        String url = buildEventAssociationUrl(eventOid, token);
        CompassHttpClient client = CompassHttpClient.getInstance();
        client.post(url, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
                delegate.didStartRequest();
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                // Only 200 and 202 are passed on to the delegate. The user refresh starts only
                // when a profile is already cached, so a user who was never loaded is not fetched
                // here.
                if (202 == statusCode || 200 == statusCode) {
                    // trigger an update to User.
                    User user = User.getInstance();

                    // make sure user has been populated
                    if (user.hasProfileInfo()){
                        user.update();
                    }

                    // pass through the event
                    delegate.didFinishRequest(statusCode, headers, result);
                }
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                delegate.didFinishWithError(hubError);
            }
        });
    }

    public boolean isAssociatedWithEvent(String eventOid) {
        return isAssociatedWithEvent(eventOid, getAssociatedEventOids());
    }

    /**
     * compareTo(...) == 0 is plain string equality; a null oid or a missing array gives false.
     */
    private boolean isAssociatedWithEvent(String eventOid, JSONArray event_oids) {
        boolean result = false;

        if (eventOid != null && event_oids != null) {
            for (int i =0; i < event_oids.length(); i++)
            {
                String currentOid = event_oids.optString(i);
                if (currentOid.compareTo(eventOid) == 0) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Compares the enum constant name, lower-cased in Locale.US, with each entry; for example, a
     * constant EXAMPLE matches "example" but not "Example".
     */
    public boolean isAuthenticated(SocialNetwork network){
        JSONArray authentications = getExtras().optJSONArray("authentications");
        boolean result = false;
        if(authentications != null && network != null){
            for (int i =0; i < authentications.length(); i++)
            {
                String value = authentications.optString(i);
                if (network.name().toLowerCase(Locale.US).compareTo(value) == 0) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public boolean isBlockedFromEvent(String eventOid) {
        JSONArray blockedEvents = getBlockedEvents();
        return arrayContainsValue(blockedEvents, eventOid);
    }

    /**
     * Elements for which getString throws are skipped rather than ending the scan; a null array or
     * value gives false.
     */
    private boolean arrayContainsValue(JSONArray array, String value) {
        boolean result = false;

        if (array != null && value != null) {
            for (int i =0; i < array.length(); i++) {
                try {
                    String currentValue = array.getString(i);
                    if (currentValue.equals(value)) {
                        result = true;
                        break;
                    }
                } catch (JSONException e) {
                    // do nothing
                }
            }
        }

        return result;
    }

    public Status getCredentialStatus() {
        return credentialStatus;
    }

    /**
     * A role counts only when it has all four keys, its type is "lead_gatherer", and its event_oid
     * equals the selected event. With no event selected, equals(null) is false, so the result is
     * false.
     */
    public boolean isLeadGathererForSelectedEvent(){
        String selectedEventOid = Event.getSelectedEventOid();
        JSONArray rolesJSONArray = getRoles();
        if(rolesJSONArray != null){
            for(int i = 0; i < rolesJSONArray.length(); i++){
                JSONObject role = rolesJSONArray.optJSONObject(i);
                if(role != null && role.has("type") && role.has("organization_oid") && role.has("event_oid") && role.has("submit_url")){
                    boolean isLeadGathererType =  role.optString("type").equals("lead_gatherer");
                    boolean eventOidMatches = role.optString("event_oid").equals(selectedEventOid);
                    if(isLeadGathererType && eventOidMatches){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Unlike isLeadGathererForSelectedEvent, a role here needs no organization_oid; the first
     * matching role's submit_url is returned.
     */
    public String getLeadSubmitUrl(){
        JSONArray rolesJSONArray = getRoles();
        if(rolesJSONArray != null){
            for(int i = 0; i < rolesJSONArray.length(); i++){
                JSONObject role = rolesJSONArray.optJSONObject(i);
                if(role != null && role.has("type") && role.has("event_oid") && role.has("submit_url")){
                    boolean isLeadGathererType =  role.optString("type").equals("lead_gatherer");
                    boolean eventOidMatches = role.optString("event_oid").equals(Event.getSelectedEventOid());
                    if(isLeadGathererType && eventOidMatches){
                        return role.optString("submit_url");
                    }
                }
            }
        }
        return null;
    }

    /**
     * For each matching role, it looks up the organization and then that organization's
     * lead-retrieval survey. When the organization is missing or has no survey oid, scanning goes
     * on to later roles.
     */
    public Survey getLeadRetrievalSimpleSurvey(){
        String selectedEventOid = Event.getSelectedEventOid();
        JSONArray rolesJSONArray = getRoles();
        if(rolesJSONArray != null){
            for(int i = 0; i < rolesJSONArray.length(); i++){
                JSONObject role = rolesJSONArray.optJSONObject(i);
                if(role != null && role.has("type") && role.has("organization_oid") && role.has("event_oid") && role.has("submit_url")){
                    boolean isLeadGathererType =  role.optString("type").equals("lead_gatherer");
                    boolean eventOidMatches = role.optString("event_oid").equals(selectedEventOid);
                    if(isLeadGathererType && eventOidMatches){
                        Organization leadRetrievalOrg = SyncObject.findFirstByOid(Organization.class, role.optString("organization_oid"));
                        if(leadRetrievalOrg != null && leadRetrievalOrg.getLeadRetrievalSurveyOid() != null){
                          return SyncObject.findFirstByOid(Survey.class, leadRetrievalOrg.getLeadRetrievalSurveyOid());
                        }
                    }
                }
            }
        }
        return null;
    }

    private JSONArray getRoles(){
        return getExtras().optJSONArray("roles");
    }

    /**
     * Reads extra.event_group_oids keyed by the selected event. For example,
     * {"event_group_oids":{"e1":["g1","g2"]}} with "e1" selected gives [g1, g2]. No selected
     * event, a missing key or a parse failure gives null, not an empty list.
     */
    public List<String> getUserGroupOids() {
        List<String> groupIdList;
        final String eventOID = Event.getSelectedEventOid();
        if (eventOID == null) {
            groupIdList = null;
        } else {
            try {
                JSONObject allEventsGroupOidsJSONObject = getExtras().getJSONObject("event_group_oids");

                JSONArray groupIdsJSONArray = allEventsGroupOidsJSONObject.getJSONArray(eventOID);

                ObjectMapper mapper = new ObjectMapper();
                TypeFactory typeFactory = TypeFactory.defaultInstance();
                // The array goes back to JSON text and is read by Jackson as List<String>, which
                // produces the typed list.
                groupIdList = mapper.readValue((groupIdsJSONArray instanceof JSONArray) ? JSONArrayInstrumentation.toString(groupIdsJSONArray) : groupIdsJSONArray.toString(),
                        typeFactory.constructCollectionType(List.class, String.class));
            } catch (JSONException | IOException ex) {
                groupIdList = null;
                CCLogger.warn(TAG, "getUserGroupOids", "Could not parse group oids for user - " + ex.getMessage());
            }
        }
        return groupIdList;
    }

    /**
     * Uses the given oid rather than the selected event. A role must match the event and be of the
     * lead-gatherer type, and submit_url is not required. A role that throws JSONException is
     * skipped.
     */
    public String getOrganizationOidForEvent(final String event_oid) {
        if(TextUtils.isEmpty(event_oid)) {
            return null;
        }

        final JSONArray roles = getRoles();
        if(roles != null){
            for(int i = 0; i < roles.length(); i++){
                final JSONObject role = roles.optJSONObject(i);
                if(role != null){
                    try {
                        if(role.has("event_oid") && event_oid.equals(role.getString("event_oid"))) {
                            if(role.has("type") && LEAD_GATHERER_TYPE.equals(role.getString("type"))) {
                                if(role.has("organization_oid")) {
                                    return role.getString("organization_oid");
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // Swallow.
                    }
                }
            }
        }
        return null;
    }

    private static final String LEAD_GATHERER_TYPE = "lead_gatherer";

    /**
     * Sends "com.pelnenix.userChanged" with the reg-user flag and event oid. Receivers registered
     * through addUserChangedListener listen for "com.pelnenix.userUpdated" and do not get this
     * broadcast.
     */
    public static void broadcastUserChanged(boolean isRegUser, String eventOid) {
        Intent bcast = new Intent("com.pelnenix.userChanged");
        bcast.putExtra("is_reg_user", isRegUser);
        bcast.putExtra("event_oid", eventOid);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(bcast);
    }

    public static void broadcastUserChanged() {
        // The app-level form: no reg-code user and no event oid.
        broadcastUserChanged(false, null);
    }

    /**
     * Wraps a token JSON object that may be null. With a null token, the getters return null and
     * isRegCodeUser is false.
     */
    public static class AccessTokenInfo {
        private JSONObject token;

        public AccessTokenInfo(String token) throws JSONException {
            // Null text gives a null token; text that is not a JSON object throws JSONException.
            this(token != null ? new JSONObject(token) : null);
        }

        public AccessTokenInfo(JSONObject token) {
            this.token = token;
        }

        public String getAccessToken() {
            return token == null ? null : token.optString("access_token");
        }

        public String getLimitedTo() {
            return token == null ? null : token.optString("limited_to");
        }

        public boolean isRegCodeUser(){
            // A non-empty limited_to marks a token bound to one event. For example,
            // {"access_token":"x","limited_to":"e1"} is true; without limited_to, optString gives
            // "" and the result is false.
            return (token != null && !TextUtils.isEmpty(getLimitedTo()));
        }

         /*
         * Returns the JSON text of the token, which can be parsed back into an AccessTokenInfo.
         */
        @Override
        public String toString() {
            return token == null ? null
                    : (token instanceof JSONObject)
                    ? JSONObjectInstrumentation.toString(token)
                    : token.toString();
        }

        @Override
        public boolean equals(Object o) {
            // Two infos are equal when the hash codes of their wrapped objects match; two null
            // tokens both hash to 0 and so compare equal.
            boolean result;
            if (o == null) {
                result = false;
            } else if (o == this) {
                result = true;
            } else if (!(o instanceof AccessTokenInfo)) {
                result = false;
            } else {
                AccessTokenInfo otherATI = (AccessTokenInfo) o;
                result = hashCode() == otherATI.hashCode();
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Defers to the wrapped JSON object's hashCode, and uses 0 for a null token.
            return token == null ? 0 : token.hashCode();
        }
    }

}
