/*
 * Exposes app state to Calabash UI tests and reroutes service URLs through a test proxy. The
 * static mapUrl(String) detects the protocol and a known host inside a URL and strips both. It
 * then hands the host and the remaining path to mapUrl(String, String), which joins the proxy
 * server resource, the short segment from mapPath and the path. An instance wraps a
 * CCSyncTimeStampStore and reports its last sync times, next to the current UTC time, as JSON.
 * getSyncTask turns a test argument string into a sync task.
 */
package com.pelnenix.util.testing;

import android.os.Messenger;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.DatabaseSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.usersync.UserAggregateSync;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper methods used to expose information to Calabash
 * so that Calabash can make intelligent decisions.
 */
public class CalabashHelper {
    /**
     * Determines if we are testing integration
     */
    public static final boolean TESTING_INTEGRATION = ApplicationDelegate.getContext().getResources().getInteger(R.integer.integration_testing) == 1;

    /**
     * String constants shared by getSyncTimestamps, as JSON field names, and getSyncTask, as
     * accepted arguments; SYNC_USER_AGGREGATE and SYNC_ATTENDEE serve as both, while
     * SYNC_AGGREGATE is only an argument.
     */
    public static String LAST_SYNC_TIMESTAMPS = "last_sync_timestamps";
    public static String CURRENT_TIMESTAMP = "current_timestamp";
    public static String SYNC_AGGREGATE = "sync_aggregate";
    public static String TAG = CalabashHelper.class.getSimpleName();
    public static String SYNC_USER_AGGREGATE = "user_aggregate";
    public static String SYNC_AGGREGATE_BIG = "sync_aggregate_big_sync";
    public static String SYNC_AGGREGATE_INCREMENTAL = "sync_aggregate_incremental";
    public static String SYNC_ATTENDEE = "attendee_sync";

    /**
     * Source of the stored last-sync times, read again on every getSyncTimestamps call.
     */
    private final CCSyncTimeStampStore ccSyncTimeStampStore;

    public CalabashHelper(CCSyncTimeStampStore ccSyncTimeStampStore) {
        this.ccSyncTimeStampStore = ccSyncTimeStampStore;
    }

    /**
     * Returns a new helper on every call rather than a shared instance.
     */
    public static CalabashHelper getInstance(CCSyncTimeStampStore ccSyncTimeStampStore) {
        return new CalabashHelper(ccSyncTimeStampStore);
    }

    /**
     * Map the URL based on whether it needs to be forwarded through the proxy
     *
     * @return Return the mapped url or the original if no mapping required
     */
    public static String mapUrl(String url) {
        // protocol and host stay null unless recognised, and both must be found for the URL to be
        // rewritten; otherwise it is returned unchanged. path stays empty when the URL ends at the
        // host.
        String protocol = null;
        String host = null;
        String path = "";

        // https is tested first because every https URL also starts with http.
        if (url.startsWith("https")) {
            protocol = "https";
        } else if (url.startsWith("http")) {
            protocol = "http";
        }

        // Hosts are matched as substrings anywhere in the URL, and the first match in this order
        // wins.
        if (url.contains(CompassUriBuilder.ACCOUNTS_URL)) {
            host = CompassUriBuilder.ACCOUNTS_URL;
        } else if (url.contains(CompassUriBuilder.EVENT_CENTER_URL)) {
            host = CompassUriBuilder.EVENT_CENTER_URL;
        } else if (url.contains(CompassUriBuilder.EVENT_GUIDE_URL)) {
            host = CompassUriBuilder.EVENT_GUIDE_URL;
        } else if (url.contains(CompassUriBuilder.HUB_URL)) {
            host = CompassUriBuilder.HUB_URL;
        } else if (url.contains("s3.amazonaws.com")) {
            host = "s3.amazonaws.com";
        }

        if (protocol != null && host != null) {
            //we have a url that needs to proxy
            if (url.length() > protocol.length() + host.length() + 3) {
                path = url.substring(url.indexOf(host) + host.length() + 1);
            }
            url = mapUrl(host, path);
        }
        return url;
    }

    /**
     * Build the url that forwards the given host and path through the proxy
     *
     * @return Return the proxied url
     */
    public static String mapUrl(String host, String path) {
        // The proxy host comes from a string resource, so the app context must be available. A
        // host unknown to mapPath gives an empty segment, so the result has a double slash before
        // the path.
        String proxyHost = ApplicationDelegate.getContext().getResources().getString(com.pelnenix.bearing.R.string.proxy_server);
        String[] urlFormatArgs = {proxyHost, mapPath(host), path};
        return String.format("http://%s/%s/%s", urlFormatArgs);
    }

    /**
     * Determine if this is a url to be proxied
     */
    public static boolean isProxied(String host) {
        // Compares exactly against the configured base URLs, but only by substring for the S3
        // host.
        return host.equals(CompassUriBuilder.getHubBaseUrl()) ||
                host.equals(CompassUriBuilder.getAccountAuthBaseUrl()) ||
                host.equals(CompassUriBuilder.getEventCenterBaseUrl()) ||
                host.equals(CompassUriBuilder.getOnlineEventGuideBaseUrl()) ||
                host.contains("s3.amazonaws.com");
    }

    /**
     * Map the host of a url to a proxy url path
     *
     * @return String representation of the path
     */
    public static String mapPath(String host) {
        // Stays empty when the host matches none of the base URLs or the S3 host.
        String path = "";
        if (host.equals(CompassUriBuilder.getHubBaseUrl())) {
            path = "hub";
        } else if (host.equals(CompassUriBuilder.getAccountAuthBaseUrl())) {
            path = "accounts";
        } else if (host.equals(CompassUriBuilder.getEventCenterBaseUrl())) {
            path = "ec";
        } else if (host.equals(CompassUriBuilder.getOnlineEventGuideBaseUrl())) {
            path = "eg";
        } else if (host.equals("s3.amazonaws.com")) {
            path = "s3";
        }
        return path;
    }

    /**
     * Get the sync timestamps
     */
    public JSONObject getSyncTimestamps() {
        // The current time is formatted in UTC with the hub date format and reported alongside the
        // stored sync times.
        Date currentTime = new Date(System.currentTimeMillis());
        String currentTimeString = DateUtility.localDateStringForDateAndFormat(currentTime, DateUtility.HUB_DATE_FORMATTER, DateFormatterConstants.UTC_TZ);
        // A null timestamp leaves its key out of the JSON, because org.json's put removes the
        // mapping for a null value.
        String aggregateIncrementalSync = ccSyncTimeStampStore.getAggregateIncrementalSyncTimeStamp();

        String attendeeSyncTime = ccSyncTimeStampStore.getAttendeeSyncTimeStamp();
        String userAggregateSyncTime = ccSyncTimeStampStore.getUserAggregateSyncTimeStamp();
        String bigSyncTimestamp = ccSyncTimeStampStore.getBigSyncTimeStamp();

        JSONObject json = new JSONObject();
        // On JSONException a warning is logged and the partly built object is still returned,
        // never null.
        try {
            json.put(CURRENT_TIMESTAMP, currentTimeString);

            JSONObject timestamp = new JSONObject();
            timestamp.put(SYNC_AGGREGATE_INCREMENTAL, aggregateIncrementalSync);
            timestamp.put(SYNC_AGGREGATE_BIG, bigSyncTimestamp);
            timestamp.put(SYNC_USER_AGGREGATE, userAggregateSyncTime);
            timestamp.put(SYNC_ATTENDEE, attendeeSyncTime);
            json.put(LAST_SYNC_TIMESTAMPS, timestamp);
        } catch (JSONException e) {
            CCLogger.warn(TAG, "Error creating sync timestamp json " + e.getMessage());
        }
        return json;
    }

    /**
     * Get a sync task
     *
     * @return A sync task or a no op task if the input argument didn't match any task
     */
    public static ISyncTask getSyncTask(String arg) {
        // arg must be non-null, since equals is called on it.
        ISyncTask syncTask = null;

        if (arg.equals(SYNC_USER_AGGREGATE)) {
            // Each task gets its own AtomicBoolean starting at false, so tasks from separate calls
            // share no flag.
            syncTask = new UserAggregateSync(new AtomicBoolean(false));

        } else if (arg.equals(SYNC_ATTENDEE)) {
            syncTask = new AttendeeSync(new AtomicBoolean(false));

        } else if (arg.equals(CalabashHelper.SYNC_AGGREGATE)) {
            syncTask = new DatabaseSync(null, new AtomicBoolean(false));
        } else {
            // Unknown arguments get an anonymous task whose three methods do nothing, so callers
            // can run the result without a null check.
            syncTask = new ISyncTask() {
                @Override
                public void sync() {

                }

                @Override
                public void sync(Messenger messenger) {

                }

                @Override
                public void interrupt() {

                }
            };
        }
        return syncTask;
    }
}
