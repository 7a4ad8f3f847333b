package com.pelnenix.bearing.client.account;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRemovalTask;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpsyncCache;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.user.MyBadgeCache;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper class which does all the cleanup tasks on logging out.
 */
class LogOutCleanupManager {

    private static final String TAG = LogOutCleanupManager.class.getSimpleName();

    private static final String[] USER_DATA_TABLES = {
        "bookmarks", "compass_items", "ratings", "contacts",
        "reminders", "schedule_items", "schedule_item_invitees",
        "notifications", "user_groups", "attendees",
        "deleted_items", "attachments", "http_retry" };

    /**
     * Logs out of the selected event, or of the app-level account when no event is selected, then
     * clears app-wide state if no user profiles remain. The first two steps run before anything
     * that may close the event database.
     */
    protected void clean() {
        //Delete the "notificationLastSyncDate" EventSetting before clearEventData, which may close the current database.
        EventSetting.deleteSettingForName("notificationLastSyncDate");

        //remove the queued upsyncs, regardless if in preview or not
        UpsyncCache.clearUpsyncQueue();

        String currentEventOid = Event.getSelectedEventOid();

        // Only one branch runs. With a selected event, the app-level user data is not cleared
        // here. Without one, event data is left untouched.
        if (!TextUtils.isEmpty(currentEventOid)) {
            NotificationSyncHelper.unsubscribeFromNotificationsWithoutQueueing(currentEventOid);
            //first, clear the user data associated w/ the current event.
            clearSelectedEventUserData();
            // This runs after clearSelectedEventUserData, so the player is reloaded for the event
            // whose user data has just been removed.
            clearPlayerData(currentEventOid);
            //notify that the user changed
            User.broadcastUserChanged(true, currentEventOid);
        } else if (User.getInstance().isAuthenticatedAsAppUser()) {
            //even though there is no selected event, there is still valid user CC info which needs to be cleared.
            clearCCUserData();
            //notify that the user changed
            User.broadcastUserChanged();
        }

        // if after signing out the user has no more user profiles, clear additional user data
        if (!User.getInstance().hasUserProfiles()) {
            // This is checked after the profile has been cleared above, so signing out of the last
            // profile also removes cached downloads and resets the app settings.
            onNoMoreUserProfiles();
        }

        clearHasHiddenEventsInPreview();
    }

    /**
     * Logs out of a single event given by oid without touching the selected event or broadcasting
     * a user change. An empty or null oid only deletes the two settings.
     */
    protected void clean(String eventOid) {
        EventSetting.deleteSettingForName("notificationLastSyncDate");

        if (!TextUtils.isEmpty(eventOid)) {
            NotificationSyncHelper.unsubscribeFromNotificationsWithoutQueueing(eventOid);
            clearEventUserData(eventOid);
        }

        clearHasHiddenEventsInPreview();
    }

    private void onNoMoreUserProfiles() {
        clearCachedDownloads();
        cleanAppSettings();
    }

    /**
     * Logs out the app level user: clears the access token, cookies and preview events.
     */
    private void clearCCUserData() {
        // The access token is cleared before CompassHttpClient is reinitialized, so the new client
        // starts without it.
        clearUserInfo();
        clearCookies();

        // Runs after the user info is cleared. Every preview event is deleted, and downloaded ones
        // also lose their files and profile.
        clearPreviewEvents();

        onLogout();

        CompassHttpClient.reinitialize();
    }

    /**
     * Clear the user data associated with the currently selected event.
     */
    private void clearSelectedEventUserData() {
        // With no selected event nothing is cleared, including cookies and the pending
        // notification count.
        if (Event.getSelectedEvent() != null) {
            // delete profile
            clearCurrentProfile(Event.getSelectedEventOid());

            clearCookies();

            // A null oid makes clearEventData fall back to the selected event's oid.
            clearEventData(null, Event.getSelectedEvent());

            onLogout();

            CompassHttpClient.reinitialize();

            PendingNotificationsCount.getInstance().clear();
        }
    }

    private void clearEventUserData(String eventOid) {
        if (eventOid != null) {
            // The empty string marks the event as having no last user.
            PreferencesHelper.setLastUser("", eventOid);

            // delete profile
            clearCurrentProfile(eventOid);

            clearCookies();

            clearEventData(eventOid, null);

            onLogout();

            CompassHttpClient.reinitialize();
        }
    }

    private void cleanAppSettings() {
        //if user is no longer logged in to any event, clear the login to sync settings
        AppSetting.saveSettingValueForName(Boolean.FALSE.toString(), "loginToSyncBookmarks");
        AppSetting.saveSettingValueForName(Boolean.FALSE.toString(), "loginToSyncRatings");
        AppSetting.saveSettingValueForName(Boolean.FALSE.toString(), "loginToSyncSchedule");

        //reset the hasUserCheckedInToSessionOnce setting when logging out.
        AppSetting.saveSettingValueForName(Boolean.FALSE.toString(), "hasUserCheckedInToSessionOnce");

        //remove my badge when logout
        AppSetting.deleteSettingForName("my_badge_cache");
    }

    private void clearPreviewEvents() {
        // Every preview event is deleted, whether or not it was downloaded. The event files and
        // profile are removed only when it was downloaded.
        List<Event> events = Event.getEvents(null, true);
        if (!events.isEmpty()) {
            Event event;
            for (Iterator<Event> eventIt = events.iterator(); eventIt.hasNext();) {

                event = eventIt.next();
                if (event.isPreview()) {
                    if (event.isDownloaded()) {
                        // Remove the survey participant ID from memory for preview events.
                        SurveyRespondentAccessToken.clearRespondentForEvent(event.getOid());
                        // Remove downloaded preview events.
                        EventRemovalTask eventRemovalTask = new EventRemovalTask(event.getOid());
                        eventRemovalTask.removeEvent();
                        User.getInstance().clearEventProfile(event.getOid());
                    }
                    // delete the preview event.
                    event.delete();
                }
            }
        }
    }

    /**
     * Clears the user specific data of an event. Falls back to the selected event when no oid is given.
     */
    private void clearEventData(String eventOid, Event selectedEvent) {
        // Needs either a non-empty oid or a selected event, otherwise nothing is done.
        if (!TextUtils.isEmpty(eventOid) || selectedEvent != null) {
            if (TextUtils.isEmpty(eventOid)) {
                eventOid = Event.getSelectedEventOid();
            }

            // Stop attendee sync and clear attendee urls when logging out of an event
            clearAttendeeSyncData();
            
            //reset current survey user to anonymous user
            SurveyRespondentAccessToken.resetRespondentAsAnonymousUserForEvent(eventOid);

            // if the given event is not the one identified by eventOid, close its database and select it.
            if (selectedEvent != null && (eventOid == null || eventOid.compareTo(selectedEvent.getOid()) != 0)) {
                // When the oid names a different event than the one passed in, that event's
                // database is closed and the event is selected again. The deletes below then act
                // on the database set up by setEventDatabaseOid.
                StorageManager.getInstance().closeEventDatabase(selectedEvent.getOid());
                Event.setSelectedEvent(selectedEvent);
            }

            if (!TextUtils.isEmpty(eventOid)) {
                // reset the event database oid
                StorageManager.setEventDatabaseOid(eventOid);
            }

            // Remove all the existing reminders from the database and remove alarms.
            ReminderManager mgr = new ReminderManager(ApplicationDelegate.getContext());
            mgr.removeAllAlarmsForLogOut();

            // Remove all the cached user data.
            DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();

            // Tables missing from this event database are skipped, so older schemas do not fail
            // here.
            for (String table : USER_DATA_TABLES) {
                if (helper.isTableExists(table, DBContext.DBContextType.EVENT)) {
                    helper.deleteAll(DBContext.DBContextType.EVENT, table);
                }
            }

            // Remove users from all unfiltered feed likes and flags
            FeedItem.clearLikesIncludesYouInUnfilteredFeeds();
            FeedItem.clearFlagsIncludesYouInUnfilteredFeeds();

            // Clear event settings on log out.
            EventSetting.cleanupOnLogout();

            AccessHandler.setShowRightsChangeDialogSetting(false);
        }
    }

    private void clearAttendeeSyncData() {
        AttendeeSync attendeeSync = new AttendeeSync();
        attendeeSync.stopAttendeeSync();
        EventSetting.deleteSettingForName("attendeeNextSync");
        EventSetting.deleteSettingForName("attendeeRemainingUrls");
    }

    private void clearPlayerData(String eventOid) {
        if (ApplicationSettings.isFeatureEnabled("game")) {
            Player.clearCurrentPlayer(ApplicationDelegate.getContext().getContentResolver());
            Player.loadCurrentPlayer(ApplicationDelegate.getContext().getContentResolver(), eventOid);
        }
    }

    /**
     * Broadcast that the user was updated.
     */
    private void onLogout() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.userUpdated"));
    }

    /**
     * Remove the downloads recorded in the cached download info app setting, then delete that setting.
     */
    private void clearCachedDownloads() {
        // The setting holds either a single event object or an array of them. A value starting
        // with "{" is treated as a single object and is skipped when it has no oid.
        AppSetting pausedEvents = AppSetting.settingForName("cachedDownloadInfo");

        if (pausedEvents != null && !TextUtils.isEmpty(pausedEvents.getAttributeValue())) {
            try {
                JSONArray json;

                if (pausedEvents.getAttributeValue().startsWith("{")) {
                    JSONObject eventJson = JSONObjectInstrumentation.init(pausedEvents.getAttributeValue());
                    Event event = Event.fromJSON(eventJson);

                    json = new JSONArray();
                    if (event.getOid() != null) {
                        json.put(eventJson);
                    }
                } else {
                    json = JSONArrayInstrumentation.init(pausedEvents.getAttributeValue());
                }

                for (int i = 0; i < json.length(); i++) {
                    JSONObject event = json.getJSONObject(i);

                    // Delete the downloaded event completely.
                    EventRemovalTask task = new EventRemovalTask(event.optString("oid"));
                    task.removeEvent();
                }
            } catch (Exception e) {
                // Don't throw exception if there is an error.
                CCLogger.error(TAG, "clearCachedDownloads", String.format("Error - failed to parse json for paused events = %s. Error message = %s", pausedEvents, e.getLocalizedMessage()), e);
            }

            // delete the app setting, also when parsing the json failed
            pausedEvents.delete();

        }
    }

    /**
     * Remove all web view cookies.
     */
    private void clearCookies() {
        // The sync manager instance is created before CookieManager is used.
        CookieSyncManager.createInstance(ApplicationDelegate.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    /** Clear the access token when logged out. */
    private void clearUserInfo() {
        AuthenticationHelper.clearAccessToken();

        String ident = User.getInstance().getIdent();
        MyBadgeCache helper = new MyBadgeCache();
        // The badge entry for the current ident is removed and the cache is saved at once.
        helper.remove(ident).save();

        // A null oid targets the global profile, not an event profile.
        User.getInstance().clearCachedProfile(null); // clear global profile.
        User.getInstance().updateAppAccessTokenInfo();
    }

    private void clearCurrentProfile(String eventOid) {
        User.getInstance().clearEventProfile(eventOid);
        User.getInstance().clearCachedProfile(eventOid);
        User.getInstance().updateUserProfiles();
    }

    private void clearHasHiddenEventsInPreview() {
        AppSetting.deleteSettingForName("has_hidden_events_in_preview");
    }

}
