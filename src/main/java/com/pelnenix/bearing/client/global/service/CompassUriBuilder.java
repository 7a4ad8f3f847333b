/*
 * Builds request URLs for the app's server endpoints. A static map from UrlType to a base URL
 * string is filled at class load with account and hub URLs built from string resources, and
 * refreshEventSpecificUrlMapping later adds or removes the URLs that embed the selected event's
 * oid. Each instance wraps an Android Uri.Builder started from a mapped type or a raw string;
 * callers then append path segments, query parameters and the access token before calling build or
 * toString. Event-specific types resolve only after an event has been selected and the mapping
 * refreshed; before that, init logs an error and leaves the instance uninitialized. Every constant
 * reads the application context while the class loads, so that context must exist before this
 * class is first touched.
 */
package com.pelnenix.bearing.client.global.service;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.util.testing.CalabashHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Builds a URI based on a URL's type. Uses this same structure to build the URL based off of a parameterized set of
 * base info.
 */
public final class CompassUriBuilder {

    //Base Url Paths
    public static final String HUB_URL = ApplicationDelegate.getContext().getString(R.string.cc_hub_basesync);

    /**
     * Like the hub value above, these are authority strings from resources (host, possibly with a
     * port), not full URLs; buildUrl adds the scheme and path around them.
     */
    public static final String ACCOUNTS_URL = ApplicationDelegate.getContext().getString(R.string.cc_hub_accounts);

    public static final String EVENT_CENTER_URL = ApplicationDelegate.getContext().
            getString(R.string.cc_event_center_basesync);

    public static final String EVENT_GUIDE_URL = ApplicationDelegate.getContext().
            getString(R.string.cc_online_event_guide);

    /**
     * Holds a custom URL scheme, not a host; it is passed to buildUrl as the scheme for the two
     * callback types.
     */
    private static final String NX_URL = ApplicationDelegate.getContext().
            getString(R.string.cc_url_scheme);

    private static final String CHAT_URL = ApplicationDelegate.getContext().
            getString(R.string.cc_chat);

    private static final String ATTENDEE_DIRECTORY_URL = ApplicationDelegate.getContext().
            getString(R.string.cc_attendee_directory_basesync);

    private static final String AUTHENTICATION_SERVICE_URL = ApplicationDelegate.getContext().
            getString(R.string.cc_authentication_service);

    private static final String LIVE_QA_URL = ApplicationDelegate.getContext().
            getString(R.string.cc_live_qa_basesync);

    public static final String TAG = CompassUriBuilder.class.getSimpleName();

    /**
     * Keys into urlMapper. Types added by getHubSpecificUrls resolve from class load onward; the
     * rest resolve only while an event's URLs are mapped.
     */
    public enum UrlType {
        NX_AUTHENTICATE_CALLBACK,
        NX_WEBVIEWDONE_CALLBACK,

        V3_CLIENT,
        V3_BASE_URL,
        V3_EVENT_FETCH_SCOPED_URL,
        V3_EVENT_FETCH_URL,
        V3_ASSOCIATED_EVENT_URL,
        V3_OAUTH_AUTHENTICATE_URL,
        V3_OAUTH_LOGOUT_URL,
        V3_OAUTH_TOKEN_FETCH_URL,
        V3_OAUTH_USER_FETCH_URL,
        V3_EVENT_REQUEST_ATTENDANCE,
        V3_OAUTH_AUTHENTICATE_EVENT_URL,
        V3_COMPASS_USER_ACCOUNT_URL,
        V3_COMPASS_USER_PROFILE_URL,
        V3_REG_CODE_USER_PROFILE_URL,
        V3_USER_AVATAR_URL,
        V3_USER_HIDE_ON_ATTENDEE_LIST_URL,
        V3_CONTACT_SHARING_URL,
        V3_CONTACT_SHARING_LIST_RECIEVED_URL,
        V3_CONTACT_SHARING_LIST_RECIEVED_ALL_URL,
        V3_CONTACT_SHARING_LIST_SHARED_URL,
        V3_CONTACT_SHARING_ACCEPT_URL,
        V3_CONTACT_SHARING_IGNORE_URL,
        V3_CONTACT_SHARING_SHARE_CONTACT_URL,
        V3_CONTACT_SHARING_UNSHARE_CONTACT_URL,
        V3_MY_SCHEDULE_LIST_ITEMS_URL,
        V3_MY_SCHEDULE_ADD_ITEM_URL,
        V3_MY_SCHEDULE_UPDATE_ITEM_URL,
        V3_MY_SCHEDULE_DELETE_ITEM_URL,
        V3_SESSION_UNREGISTRATION_URL,
        V3_MY_SCHEDULE_ADD_INVITEE_URL,
        V3_MY_SCHEDULE_UPDATE_INVITEE_URL,
        V3_SESSION_REGISTRATION_URL,
        V3_SYNC_NEW_UPDATED,
        V3_SYNC_DELETED,
        V3_SYNC_USER_AGGREGATE,
        V3_USER_DOWNLOADS,
        V3_CHECK_EVENT_ACCESS,
        V3_BOOKMARK_URL,
        V3_RATING_URL,
        V3_DOCUMENT_VIEWER_URL,
        V3_NOTES_URL,
        V3_CHECKIN_URL,
        V3_SHARES_URL,
        V3_ATTENDEE_DIRECTORY_URL,
        V3_EVENT_THEME,
        V3_EVENT_SURVEYS,
        V3_PUSH_NOTIFICATIONS,
        V3_ACTIVITIY_FETCH_EXTRAS,
        V3_ONLINE_EVENT_GUIDE,
        V3_ONLINE_EVENT_GUIDE_POST,
        V3_PHOTO_UPLOAD_URL,
        V3_GALLERY_URL,
        V3_CHECK_CREDENTIALS,
        V3_SOCIAL_FEED,
        V3_MESSAGING_CHANNELS,
        V3_MESSAGING_SUBSCRIPTIONS,
        V3_MESSAGING_BLOCK,
        V3_MESSAGING_CARBON_COPY,
        V3_LIVE_QA_STATE,
        V3_LIVE_QA_MODERATOR_WEBVIEW,
        V3_SOCIAL_FEED_COMMENT_POST,
        V3_EXTERNAL_APPOINTMENT,
        V3_ATTENDEE_PROFILE
    }

    /**
     * Shared by all instances. Static fields initialize in textual order, so this map and the URL
     * constants above must stay declared before the static block that fills it, or
     * refreshUrlMapping would see a null map or null authorities.
     */
    private static HashMap<UrlType, String> urlMapper = new HashMap<UrlType, String>();

    static {
        refreshUrlMapping();
    }

    private Uri.Builder builder;
    /**
     * False when no base URL could be resolved. The builder is then an empty Uri.Builder, so
     * appends still work but produce a relative URI; callers can check isInitialized first.
     */
    private boolean initialized;

    /**
     * Starts with an empty builder and initialized false; the caller supplies the path, for
     * example through encodedPath.
     */
    public CompassUriBuilder() {
        this.builder = new Uri.Builder();
    }

    /**
     * Resolution depends on the current contents of urlMapper, so an event-specific type gives
     * different URLs before and after an event refresh.
     */
    public CompassUriBuilder(UrlType type) {
        this.builder = new Uri.Builder();
        init(type);
    }

    /**
     * Takes a complete URL string, not a mapped type; null or empty leaves the instance
     * uninitialized.
     */
    public CompassUriBuilder(String url) {
        builder = new Uri.Builder();
        init(url);
    }

    /**
     * The caller's URL must contain the literal ":time" marker; if it is absent the date is
     * silently not used. A null URL skips the substitution and ends uninitialized in init.
     */
    public CompassUriBuilder(String url, Date lastModifiedDate) {
        builder = new Uri.Builder();
        if(url != null){
            //substitute the encoded date for the :time placeholder in the url
            url = url.replace(":time", Uri.encode(DateUtility.formatDatetimeForRESTURL(lastModifiedDate)));
        }
        init(url);
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so either leaves the fresh empty builder from
     * the constructor in place.
     */
    private void init(String url){
        if(!TextUtils.isEmpty(url)){
            builder = Uri.parse(url).buildUpon();
            initialized = true;
        }
        else{
            initialized = false;
        }
    }

    /**
     * This creates a url builder from the url mapped to the given {@link UrlType}.
     */
    private void init(UrlType type) {
        // Fails for event-specific types when no event has been mapped, or after
        // clearEventSpecificUrls removed them.
        if(urlMapper.containsKey(type)) {
            Uri uri = Uri.parse(urlMapper.get(type));
            builder = uri.buildUpon();
            initialized = true;
        } else {
            CCLogger.error(TAG, "CompassUriBuilder", String.format("could not resolve URL from type. type = %s", type));
            initialized = false;
        }
    }

    public boolean isInitialized(){
        return initialized;
    }

    /**
     * The eventOid is used only for V3_CHECK_EVENT_ACCESS; for any other type it is ignored.
     * Example: the mapped <hub>/client/v3/events becomes
     * <hub>/client/v3/events/<eventOid>/check_access.
     */
    public CompassUriBuilder(UrlType type, String eventOid) {
        this(type);

        //The check access url needs the event oid and action appended
        if(type == UrlType.V3_CHECK_EVENT_ACCESS){
            builder.appendPath(eventOid);
            builder.appendPath("check_access");
        }
    }

    /**
     * Builds a sync url. For instance if you are doing a sync call for updated items it would then call
     * [BASE_URL]/[TABLE]/new_and_updated/[EFFECTIVE_DATE].js
     * @param type type of operation (sync?)
     * @param table activity, event, etc.
     * @param effectiveDateUtc Usually the last sync date....
     */
    public CompassUriBuilder(UrlType type, String table, Date effectiveDateUtc) {
        // With an unmapped type the early return leaves an uninitialized, empty builder instead of
        // appending segments to nothing. Example for V3_SYNC_NEW_UPDATED:
        // <eventCenter>/e/<eventOid> gains <table>/new_and_updated/<timestamp>.js.
        this(type);
        if (!urlMapper.containsKey(type)) {
            return;
        }

        builder.appendPath(table);

        String action = null;
        // Only the two sync types choose an action segment; the other types are not meant for this
        // constructor.
        switch (type) {
            case V3_SYNC_NEW_UPDATED:
                action = "new_and_updated";
                break;
            case V3_SYNC_DELETED:
                action = "deleted";
                break;
        }

        builder.appendPath(action);

        // Locale.US keeps the digits ASCII on any device locale. Because 'Z' is a quoted literal,
        // the formatter itself does not convert zones; the UTC zone passed below does that.
        SimpleDateFormat endpointFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

        // The timestamp becomes one path segment, so appendPath percent-encodes its colons.
        String date = DateUtility.localDateStringForDateAndFormat(effectiveDateUtc, endpointFormatter, DateFormatterConstants.UTC_TZ) + ".js";
        builder.appendPath(date);
    }

    /**
     * Reads the resource on each call rather than caching it.
     */
    public static String getAppOid(){
        return ApplicationDelegate.getContext().getResources().getString(R.string.cc_application_oid);
    }

    /**
     * putAll only adds or overwrites keys; it never removes any, so calling this again cannot drop
     * event-specific entries.
     */
    private static void refreshUrlMapping() {
        HashMap<UrlType, String> map = getHubSpecificUrls();
        urlMapper.putAll(map);
    }

    private static HashMap<UrlType, String> getHubSpecificUrls() {
        HashMap<UrlType, String> map = new HashMap<UrlType, String>();

        // Produces <scheme>://<host> with an empty path, the form the app's own intent filters
        // receive.
        map.put(UrlType.NX_AUTHENTICATE_CALLBACK, buildUrl(getNxAppOidBaseUrl(), ApplicationDelegate.getContext().getString(R.string.cc_intent_filter_authentication_host), ""));
        map.put(UrlType.NX_WEBVIEWDONE_CALLBACK, buildUrl(getNxAppOidBaseUrl(), "nxwebviewdone", ""));

        map.put(UrlType.V3_BASE_URL, buildUrl("https", getHubBaseUrl(), ""));
        map.put(UrlType.V3_CLIENT, buildUrl("https", getHubBaseUrl(), "client/v3/"));
        map.put(UrlType.V3_EVENT_FETCH_URL, buildUrl("https", getHubBaseUrl(), "client/v3/events"));
        map.put(UrlType.V3_EVENT_FETCH_SCOPED_URL, buildUrl("https", getHubBaseUrl(), String.format("client/v3/apps/%s/events", getAppOid())));
        map.put(UrlType.V3_OAUTH_AUTHENTICATE_URL, buildUrl("https", getAccountAuthBaseUrl(), "oauth/event_site/authorize"));
        map.put(UrlType.V3_EVENT_REQUEST_ATTENDANCE, buildUrl("https", getHubBaseUrl(), "client/v3/user/request_attendance"));
        map.put(UrlType.V3_OAUTH_LOGOUT_URL, buildUrl("https", getAccountAuthBaseUrl(), "oauth/logout"));
        map.put(UrlType.V3_OAUTH_TOKEN_FETCH_URL, buildUrl("https", getAccountAuthBaseUrl(), "oauth/access_token"));
        map.put(UrlType.V3_OAUTH_USER_FETCH_URL, buildUrl("https", getAccountAuthBaseUrl(), "oauth/user.json"));
        map.put(UrlType.V3_COMPASS_USER_ACCOUNT_URL, buildUrl("https", getAccountAuthBaseUrl(), "user/edit"));
        map.put(UrlType.V3_COMPASS_USER_PROFILE_URL, buildUrl("https", getAccountAuthBaseUrl(), "user/profile"));
        map.put(UrlType.V3_USER_AVATAR_URL, buildUrl("https", getAccountAuthBaseUrl(), "client/v3/user/avatar"));
        map.put(UrlType.V3_USER_DOWNLOADS, buildUrl("https", getHubBaseUrl(), String.format("/client/v3/user/apps/%s/event_downloads", getAppOid())));
        map.put(UrlType.V3_CHECK_EVENT_ACCESS, buildUrl("https", getHubBaseUrl(), "/client/v3/events"));
        map.put(UrlType.V3_ASSOCIATED_EVENT_URL, buildUrl("https", getHubBaseUrl(), "client/v3/user/event_associations"));
        map.put(UrlType.V3_PUSH_NOTIFICATIONS, buildUrl("https", getEventCenterBaseUrl(), "notifications"));

        return map;
    }

    /**
     * In integration testing, a proxied authority is replaced by whatever full base
     * CalabashHelper.mapUrl returns for it; the scheme argument is then ignored. A null mapping
     * falls through to the normal build.
     */
    private static String buildUrl(String scheme, String authority, String path){
        Uri.Builder builder = null;
        if (CalabashHelper.TESTING_INTEGRATION && CalabashHelper.isProxied(authority)) {
            String host = CalabashHelper.mapUrl(authority, path);
            if (host != null) {
                builder = Uri.parse(host).buildUpon();
            }
        }

        if (builder == null) {
            builder = new Uri.Builder();
            builder.scheme(scheme);
            // encodedAuthority keeps the resource value as written, so a host:port value is not
            // re-encoded.
            builder.encodedAuthority(authority);
            builder.path(path);
        }

        return builder.build().toString();
    }

    /**
     * Call after the selected event changes. Selecting a new event overwrites the same keys with
     * its oid; selecting none removes them, so later lookups for those types fail in init.
     */
    public static void refreshEventSpecificUrlMapping(){
        Event theEvent = Event.getSelectedEvent();
        if (theEvent == null) {
            clearEventSpecificUrls();
        } else {
            String eventOid = theEvent.getOid();

            HashMap<UrlType, String> map = generateEventSpecficUrls(eventOid);
            urlMapper.putAll(map);
        }
    }

    /**
     * Key-set view of the most recently generated event map. It is null until the first event
     * refresh, so clearEventSpecificUrls does nothing before then.
     */
    private static Set<UrlType> eventSpecificUrls;

    private static HashMap<UrlType, String> generateEventSpecficUrls(String eventOid){
        HashMap<UrlType, String> map = new HashMap<UrlType, String>();

        map.put(UrlType.V3_CONTACT_SHARING_URL, buildUrl("https", getHubBaseUrl(), String.format("/%s/contacts/", eventOid)));
        map.put(UrlType.V3_OAUTH_AUTHENTICATE_EVENT_URL, buildUrl("https", getAccountAuthBaseUrl(), String.format("oauth/event_site/%s/authorize", eventOid)));

        // All these user-event URLs share the form
        // <hub>/client/v3/user/events/<eventOid>/<resource>.
        map.put(UrlType.V3_CONTACT_SHARING_LIST_RECIEVED_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/contacts/list_received", "client/v3/user/events", eventOid)));
        map.put(UrlType.V3_CONTACT_SHARING_LIST_RECIEVED_ALL_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/contacts/list_received/all", "client/v3/user/events", eventOid)));
        map.put(UrlType.V3_CONTACT_SHARING_LIST_SHARED_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/contacts/list_shared", "client/v3/user/events", eventOid)));
        map.put(UrlType.V3_CONTACT_SHARING_ACCEPT_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/contacts/accept", "client/v3/user/events", eventOid)));
        map.put(UrlType.V3_CONTACT_SHARING_IGNORE_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/contacts/ignore", "client/v3/user/events", eventOid)));
        map.put(UrlType.V3_CONTACT_SHARING_SHARE_CONTACT_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/contacts/share_contact", "client/v3/user/events", eventOid)));
        map.put(UrlType.V3_CONTACT_SHARING_UNSHARE_CONTACT_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/contacts/unshare_contact", "client/v3/user/events", eventOid)));

        // Several schedule and registration types map to the identical URL, so the type alone does
        // not vary the address here.
        map.put(UrlType.V3_MY_SCHEDULE_LIST_ITEMS_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/schedule_items", "client/v3/user/events", eventOid)));
        map.put(UrlType.V3_MY_SCHEDULE_ADD_ITEM_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/schedule_items", "client/v3/user/events", eventOid)));
        map.put(UrlType.V3_SESSION_REGISTRATION_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/scheduled_activities", "client/v3/user/events", eventOid)));
        map.put(UrlType.V3_MY_SCHEDULE_UPDATE_ITEM_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/schedule_items", "client/v3/user/events", eventOid)));
        map.put(UrlType.V3_MY_SCHEDULE_ADD_INVITEE_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/schedule_items", "client/v3/user/events", eventOid)));
        map.put(UrlType.V3_MY_SCHEDULE_DELETE_ITEM_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/schedule_items", "client/v3/user/events", eventOid)));
        map.put(UrlType.V3_SESSION_UNREGISTRATION_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/scheduled_activities", "client/v3/user/events", eventOid)));
        map.put(UrlType.V3_MY_SCHEDULE_UPDATE_INVITEE_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/schedule_items", "client/v3/user/events", eventOid)));

        map.put(UrlType.V3_NOTES_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/notes", "client/v3/user/events", eventOid)));
        map.put(UrlType.V3_CHECKIN_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/checkins", "client/v3/user/events", eventOid)));
        map.put(UrlType.V3_SHARES_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/shares", "client/v3/user/events", eventOid)));

        map.put(UrlType.V3_ATTENDEE_DIRECTORY_URL, buildUrl("https", getAttendeeDirectoryBaseUrl(), String.format("attendee_directory/%s/sync", eventOid)));

        map.put(UrlType.V3_EVENT_THEME, buildUrl("https", getEventCenterBaseUrl(), String.format("api/client/events/%s/theme", eventOid)));
        map.put(UrlType.V3_EVENT_SURVEYS, buildUrl("https", getEventCenterBaseUrl(), String.format("api/client/events/%s/surveys", eventOid)));

        map.put(UrlType.V3_BOOKMARK_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/bookmarks", "client/v3/user/events", eventOid)));
        map.put(UrlType.V3_RATING_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/ratings", "client/v3/user/events", eventOid)));

        map.put(UrlType.V3_SYNC_USER_AGGREGATE, buildUrl("https", getHubBaseUrl(), String.format("client/v3/user/event/%s/aggregate", eventOid)));

        map.put(UrlType.V3_DOCUMENT_VIEWER_URL, buildUrl("https", getEventCenterBaseUrl(), String.format("e/%s/documents/named", eventOid)));

        // Both sync types map to the event root; the sync constructor appends table, action and
        // timestamp.
        map.put(UrlType.V3_SYNC_NEW_UPDATED, buildUrl("https", getEventCenterBaseUrl(), String.format("e/%s", eventOid)));
        map.put(UrlType.V3_SYNC_DELETED, buildUrl("https", getEventCenterBaseUrl(), String.format("e/%s", eventOid)));

        map.put(UrlType.V3_ACTIVITIY_FETCH_EXTRAS, buildUrl("https", getHubBaseUrl(), String.format("client/v3/events/%s/activities.json", eventOid)));

        // The guide URLs use the event's short name rather than the passed oid. With no selected
        // event the name is empty, giving a base path of "/" and "/post/".
        Event event = Event.getSelectedEvent();
        String eventShortName = "";
        if(event != null){
            eventShortName = event.getShortName();
        }
        map.put(UrlType.V3_ONLINE_EVENT_GUIDE, buildUrl("https", getOnlineEventGuideBaseUrl(), String.format("/%s", eventShortName)));
        map.put(UrlType.V3_ONLINE_EVENT_GUIDE_POST, buildUrl("https", getOnlineEventGuideBaseUrl(), String.format("/%s/post/", eventShortName)));

        map.put(UrlType.V3_PHOTO_UPLOAD_URL, buildUrl("https", getHubBaseUrl(), String.format("client/v3/user/events/%s/photos", eventOid))); //to upload a photo
        map.put(UrlType.V3_GALLERY_URL, buildUrl("https", getHubBaseUrl(), String.format("client/v3/user/events/%s/photos/for_entity/Activity/", eventOid)));

        map.put(UrlType.V3_CHECK_CREDENTIALS, buildUrl("https", getHubBaseUrl(), String.format("oauth/%s/check.json", eventOid)));
        map.put(UrlType.V3_REG_CODE_USER_PROFILE_URL, buildUrl("https", getAccountAuthBaseUrl(), String.format("registrations/%s/profile", eventOid)));

        map.put(UrlType.V3_SOCIAL_FEED, buildUrl("https", getHubBaseUrl(), String.format("/client/v3/user/events/%s/social_connections", eventOid)));
        map.put(UrlType.V3_MESSAGING_CHANNELS, buildUrl("https", getChatBaseUrl(), String.format("/api/e/%s/chat/channels", eventOid)));
        map.put(UrlType.V3_MESSAGING_SUBSCRIPTIONS, buildUrl("https", getChatBaseUrl(), String.format("/api/e/%s/chat/subscriptions", eventOid)));
        map.put(UrlType.V3_MESSAGING_BLOCK, buildUrl("https", getChatBaseUrl(), String.format("/api/e/%s/chat/block", eventOid)));
        map.put(UrlType.V3_MESSAGING_CARBON_COPY, buildUrl("https", getChatBaseUrl(), String.format("/api/e/%s/chat/publish", eventOid)));

        map.put(UrlType.V3_USER_HIDE_ON_ATTENDEE_LIST_URL, buildUrl("https", getHubBaseUrl(), String.format("client/v3/events/%s/attendee_directory", eventOid)));

        map.put(UrlType.V3_LIVE_QA_STATE, buildUrl("https", getAuthenticationServiceUrl(), String.format("questions/events/%s/periods", eventOid)));
        map.put(UrlType.V3_LIVE_QA_MODERATOR_WEBVIEW, buildUrl("https", getLiveQaUrl(), String.format("%s/questions",eventOid)));

        map.put(UrlType.V3_SOCIAL_FEED_COMMENT_POST, buildUrl("https", getAccountAuthBaseUrl(), String.format("client/v3/user/events/%s/shares/", eventOid)));

        // These two hosts come straight from resources instead of from the cached base-URL
        // constants.
        map.put(UrlType.V3_EXTERNAL_APPOINTMENT, buildUrl("https", ApplicationDelegate.getContext().getString(R.string.cc_events_host), String.format("%s/%s/external_appointments", "client/v3/user/events", eventOid)));
        map.put(UrlType.V3_ATTENDEE_PROFILE, buildUrl("https", ApplicationDelegate.getContext().getString(R.string.cc_profile_host), String.format("%s/%s", "events", eventOid)));

        // putAll at the caller copies entries into urlMapper, so later clearing this view empties
        // only the generated map, not urlMapper.
        eventSpecificUrls = map.keySet();
        return map;
    }

    /**
     * Each recorded key is removed from urlMapper before the set is cleared; clearing first would
     * lose the keys to remove. The set is left empty rather than null, so a second call removes
     * nothing.
     */
    static void clearEventSpecificUrls(){
        if(eventSpecificUrls != null){
            for (UrlType urlType : eventSpecificUrls) {
                urlMapper.remove(urlType);
            }
            eventSpecificUrls.clear();
        }
    }

    public static String getEventCenterBaseUrl(){
        return EVENT_CENTER_URL;
    }

    private static String getNxAppOidBaseUrl(){
        return NX_URL;
    }

    public static String getHubBaseUrl(){
        return HUB_URL;
    }

    public static String getAccountAuthBaseUrl(){
        return ACCOUNTS_URL;
    }

    public static String getOnlineEventGuideBaseUrl(){
        return EVENT_GUIDE_URL;
    }

    private static String getChatBaseUrl(){
        return CHAT_URL;
    }

    private static String getAttendeeDirectoryBaseUrl(){
        return ATTENDEE_DIRECTORY_URL;
    }

    private static String getAuthenticationServiceUrl(){
        return AUTHENTICATION_SERVICE_URL;
    }

    private static String getLiveQaUrl(){
        return LIVE_QA_URL;
    }

    //<editor-fold desc="Wrapper functions (to hide implementation) and convenience methods">
    public CompassUriBuilder appendEncodedPath(String newSegment) {
        // The segment is added as already encoded and may contain slashes, unlike appendPath,
        // which encodes it as a single segment.
        builder.appendEncodedPath(newSegment);
        return this;
    }

    public CompassUriBuilder appendPath(String newSegment) {
        builder.appendPath(newSegment);
        return this;
    }

    public CompassUriBuilder appendQueryParameter(String key, String value) {
        builder.appendQueryParameter(key, value);
        return this;
    }

    public CompassUriBuilder appendAccessToken() {
        // Adds the token only when AuthenticationHelper reports a session; otherwise the builder
        // is returned unchanged without a token.
        return AuthenticationHelper.isAuthenticated() ? appendQueryParameter("access_token",AuthenticationHelper.getLocalAccessToken()) : this;
    }

    public Uri build() {
        // Each call builds a new Uri from the current state, so the instance can keep being
        // extended afterward.
        return builder.build();
    }

    public String toString() {
        return builder.build().toString();
    }

    //</editor-fold>

    public void encodedPath(String path){
        // Replaces the whole path, discarding any path that came from the mapped base URL.
        builder.encodedPath(path);
    }

    /**
     * Takes the key as this table name and links the correct OEG page.
     * EX: buildOEGDetailPageUrl(Activity.TABLE_NAME, "activityoid") ==> [base_oeg]/activity/[activityoid]
     */
    public static String buildOEGDetailPageUrl(String tableName, String oid){
        // A table with no known model class yields null.
        String nameOfModel = EntityMetadata.modelClassNameForTableName(tableName);
        if(nameOfModel == null)
            return null;
        else{
            // V3_ONLINE_EVENT_GUIDE is event-specific, so without an event refresh this builds on
            // an empty builder and returns a relative path.
            CompassUriBuilder builder = new CompassUriBuilder(UrlType.V3_ONLINE_EVENT_GUIDE);
            // Lowercasing with Locale.US keeps the model name stable on locales with special case
            // rules, such as Turkish.
            return builder.appendPath(nameOfModel.toLowerCase(Locale.US)).appendPath(oid).toString();
        }
    }

    public static String getSurveyRespondentUrl(String eventOid) {
        String url;
        // Null or empty oid returns null rather than a URL missing its event segment. Otherwise
        // the result is <hub>/client/v3/events/<eventOid>/respondents.
        if (TextUtils.isEmpty(eventOid)) {
            url = null;
        }else {
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL);
            builder.appendPath(eventOid).appendPath("respondents");
            url = builder.toString();
        }
        return url;
    }

    public static String getSocialShareUrl(String postId) {
        // Relies on the event-specific guide post URL, giving <guide>/<shortName>/post/ plus the
        // encoded postId.
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ONLINE_EVENT_GUIDE_POST);
        builder.appendPath(postId);
        return builder.toString();
    }
}
