package com.pelnenix.bearing.client.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.client.notifications.push.PushNotificationService;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSyncHelper {
    public static final String TAG = NotificationSyncHelper.class.getSimpleName();

    // For queueing unsubscription requests
    private static final Set<String> unsubscribeQueue = new LinkedHashSet<>();
    private static final Object lock = new Object();

    /**
     * Platform which we will get the push token
     */
    public enum NotificationPlatform {
        ANDROID,
        GENERIC;
    }

    /**
     * NotificationSyncHelper
     * <p>
     * Register for network changes via a Local Broadcast receiver to know when the network is available.
     * If the unsubscribeQueue is not empty, we'll process the event_oids located in it
     */
    public NotificationSyncHelper() {
        //Register for network changes
        registerForNetworkChanges();
    }

    /**
     * ANDROID uses the stored push token and GENERIC the device UDID. Either may be null.
     */
    public static String getDeviceToken(NotificationPlatform platform) {
        String deviceToken = null;
        switch (platform) {
            case ANDROID:
                deviceToken = PreferencesHelper.getPushToken();
                break;
            case GENERIC:
                deviceToken = WebServiceClientHelper.getInstance().getDeviceUdid();
                break;
        }

        return deviceToken;
    }

    /**
     * Has the user ever set their preference for push notifications.  Does not necessarily mean they are registered
     * for push, but that they made a decision to either allow (value 1) push or disallow (value 0) push.
     *
     * @return True if the push setting exists in AppSettings
     */
    public static boolean hasRegisteredForPush() {
        boolean hasRegistered = false;
        AppSetting wantsPushSetting = AppSetting.settingForName("enablePushNotifs");
        if (wantsPushSetting != null) {
            hasRegistered = true;
        }
        return hasRegistered;
    }

    /**
     * Does the user want push?
     *
     * @return True or false depending on setting in AppSettings
     */
    public static boolean isPushEnabled() {
        // Read the value of the AppSettings to determine if the user wants push.
        return AppSetting.settingEnabledForKey("enablePushNotifs");
    }

    public static void startPushNotificationProcess(Context context) {
        if (context != null) {
            context.startService(new Intent(context, PushNotificationService.class));
        }
    }

    public static void stopPushNotificationProcess(Context context) {
        if (context != null) {
            context.stopService(new Intent(context, PushNotificationService.class));
        }
    }


    /**
     * We are subscribing to push Messages.
     *
     * @param pushLevel
     * @param eventOid
     * @param deviceToken
     * @param ident
     */
    private static void subscribeToNotificationsAsPlatform(final NotificationPlatform pushLevel, final String eventOid, final String deviceToken, String ident) {
        // A subscribe cancels any queued unsubscribe for the same event, so a later network change
        // cannot undo it.
        synchronized (lock) {
            if (unsubscribeQueue.contains(eventOid)) {
                unsubscribeQueue.remove(eventOid);
            }
        }

        final JSONObject jsonToPost = new JSONObject();
        try {
            jsonToPost.put("format", "js");
            // The platform goes in lower case, for example "android". The unsubscribe path sends
            // upper case.
            jsonToPost.put("platform", pushLevel.name().toLowerCase(Locale.US));
            jsonToPost.put("app_oid", CompassUriBuilder.getAppOid());
            jsonToPost.put("resource_type", "Event");
            jsonToPost.put("resource_oid", eventOid);
            jsonToPost.put("device_token", deviceToken);
            if (!TextUtils.isEmpty(ident)) {
                jsonToPost.put("ident", ident);
            }

        } catch (JSONException e) {
            CCLogger.error(TAG, "subscribeToNotificationsAsPlatform",
                    String.format("AsyncTask.doInBackground : Error on registering device with event center. platform %s, jsonToPost = %s, Error Message = %s",
                            pushLevel, jsonToPost, e.getMessage()), e);
            return;
        }

        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PUSH_NOTIFICATIONS);
        final String url = builder.build().toString();
        Request<?> request = new NetworkQueue.CCJsonObjectRequest(Request.Method.POST, url, jsonToPost, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Store the device token into the AppSettings DB
                String apidValue = AppSetting.settingValueForName("apid");
                // The token is stored as apid only after the server accepts it, so unsubscribe and
                // sync use a token that has been registered.
                if (TextUtils.isEmpty(apidValue) || !apidValue.equalsIgnoreCase(deviceToken)) {
                    AppSetting.saveSettingValueForName(deviceToken, "apid");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    // Log the error message and the status code of the response
                    CCLogger.error(TAG, "subscribeToNotificationsAsPlatform",
                            String.format("onErrorResponse : Error on registering device with event center. platform %s, jsonToPost = %s, StatusCode = %s, Error Message = %s",
                                    pushLevel, jsonToPost, error.networkResponse.statusCode, error.getMessage()));
                } else {
                    // Log the error message
                    CCLogger.error(TAG, "subscribeToNotificationsAsPlatform",
                            String.format("onErrorResponse : Error connecting to server. platform %s, jsonToPost = %s, Error Message = %s",
                                    pushLevel, jsonToPost, error.getMessage()));
                }
            }
        });

        NetworkQueue.getInstance().addToRequestQueue(request);
    }


    /**
     * Subscribe everything for notifications.
     * Fetch downloaded events and subscribe all of their ids
     */
    public static void registerForEventNotifications() {
        // Fetch the downloaded events
        List<Event> eventList = Event.getDownloadedEvents();
        if (!eventList.isEmpty()) {
            for (Event event : eventList) {
                // Register each event for notifications
                registerForEventNotifications(event.getOid());
            }
        }
    }


    /**
     * Register a given Event ID for notifications.
     */
    public static void registerForEventNotifications(String eventOid) {
        boolean pushEnabled = isPushEnabled();

        // Depending on whether push is enabled, retrieve the device token.
        final String deviceToken = getDeviceToken(pushEnabled ? NotificationPlatform.ANDROID : NotificationPlatform.GENERIC);

        // Retrieve the identity ID for the event.
        String ident = fetchIdent(eventOid);

        // If there exists a device token, subscribe to notifications.
        if (deviceToken != null) {
            if (pushEnabled) {
                subscribeToNotificationsAsPlatform(NotificationPlatform.ANDROID, eventOid, deviceToken, ident);
            } else {
                subscribeToNotificationsAsPlatform(NotificationPlatform.GENERIC, eventOid, deviceToken, ident);
            }
        }
    }

    /**
     * An authenticated app user's ident comes first, then the event's profile ident, otherwise
     * null.
     */
    static String fetchIdent(String eventOid) {
        String ident;
        if (User.getInstance().isAuthenticatedAsAppUser()) {
            ident = User.getInstance().getIdent();
        } else if (UserProfile.hasProfileForEvent(eventOid)) {
            UserProfile uProfile = UserProfile.getEventProfile(eventOid);
            ident = uProfile.getIdent();
        } else {
            ident = null;
        }
        return ident;
    }


    /**
     * Enables or disables the application from receiving push notifications and broadcasts the change.
     */
    public static void enablePushNotifications(boolean enabled) {
        // The setting is saved as "1" or "0". After it is saved, hasRegisteredForPush returns true
        // either way.
        AppSetting.saveSettingValueForName(enabled ? "1" : "0", "enablePushNotifs", true);

        Intent pushIntent = new Intent();
        pushIntent.setAction("actionEnablePushMessages");
        pushIntent.putExtra("pushMessagingEnabled", enabled);
        pushIntent.addCategory("com.pelnenix.appRlu4oSX2JZ");

        Context context = ApplicationDelegate.getContext();
        if (context != null) {
            context.sendBroadcast(pushIntent);
        }
    }

// ====================================
// Unsubscribing from notifications, taking care of network queueing if we have no network available
// ====================================

    private void registerForNetworkChanges() {
        BroadcastReceiver networkChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // The queue is retried whenever the network changes or the app comes to the
                // foreground, as long as the network is available.
                if ("com.pelnenix.networkChanged".equals(action) || "com.pelnenix.foregroundApplication".equals(action)) {
                    boolean isOnline = NetworkAvailabilityCheck.isNetworkAvailable();
                    if (isOnline) {
                        processUnsubscribeQueue();
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("com.pelnenix.networkChanged");
        intentFilter.addAction("com.pelnenix.foregroundApplication");

        // Each instance registers its own receiver, and it is never unregistered here.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(networkChangedReceiver, intentFilter);
    }

    private void processUnsubscribeQueue() {
        synchronized (lock) {
            // Remove through the iterator so the set can be changed while walking it
            Iterator<String> iterator = unsubscribeQueue.iterator();
            while (iterator.hasNext()) {
                String eventOid = iterator.next();
                // A true result only means the request was queued on the network. A later failure
                // puts the oid back through onError.
                boolean result = unsubscribeFromNotifications(eventOid);
                if (result) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Unsubscribe the given event_oid, queueing it if no network is available
     *
     * @return true if the request was sent to the server, false if it was queued or skipped
     */
    public static boolean unsubscribeFromNotifications(final String eventOid) {
        boolean unsubscribeNotSubmitToServiceYet = false;

        final String deviceToken = AppSetting.settingValueForName("apid");
        if (StringUtility.isNullOrEmpty(deviceToken) || StringUtility.isNullOrEmpty(eventOid)) {
            return unsubscribeNotSubmitToServiceYet;
        }

        if (NetworkAvailabilityCheck.isNetworkAvailable() == false) {
            //queue it, we'll process on network activity
            synchronized (lock) {
                unsubscribeQueue.add(eventOid);
            }
        } else {
            unsubscribeFromNotificationsWithoutQueueing(eventOid);
            unsubscribeNotSubmitToServiceYet = true;
        }

        return unsubscribeNotSubmitToServiceYet;
    }

    public static void unsubscribeFromNotificationsWithoutQueueing(final String eventOid) {
        final String deviceToken = AppSetting.settingValueForName("apid");
        String platform;

        if (NotificationSyncHelper.isPushEnabled()) {
            platform = "android";
        } else {
            // The platform goes in upper case, for example "GENERIC", while subscribe sends it in
            // lower case.
            platform = "generic"; //same value as NotificationSyncHelper.NotificationPlatform.GENERIC
        }

        CompassUriBuilder builder = NotificationSyncHelper.buildUnsubscribeNotificationUri(deviceToken, eventOid, "Event");
        builder.appendQueryParameter("platform", platform.toUpperCase(Locale.US));
        builder.appendQueryParameter("app_oid", CompassUriBuilder.getAppOid());

        // Get the ident ID of the user if any.
        String ident = User.getInstance().getIdent();
        if (!TextUtils.isEmpty(ident)) {
            builder.appendQueryParameter("ident", ident);
        }

        Response.Listener<String> onSuccess = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Nothing to do on success
            }
        };

        Response.ErrorListener onError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // We had an error, so we need to queue it for later so we can try again
                CCLogger.error(TAG, "unsubscribeFromNotifications", String.format("delegate.didFinishWithError: Error error = %s", error));
                // This runs on the response callback without taking lock, unlike the other changes
                // to the queue.
                unsubscribeQueue.add(eventOid);
            }
        };

        final String url = builder.build().toString();
        Request<?> request = new NetworkQueue.CCStringRequest(Request.Method.DELETE, url, onSuccess, onError);
        NetworkQueue.getInstance().addToRequestQueue(request);
    }

    /**
     * Build the URI for registering push
     *
     * @return a builder for push notification subscription
     */
    protected static CompassUriBuilder buildSubscribeNotificationUri(String deviceToken, String eventOid, String resourceType) {
        return buildNotificationUri(deviceToken, eventOid, resourceType, true);
    }

    /**
     * Build the URI for un-registering push
     *
     * @return a builder for push notification unsubscription
     */
    protected static CompassUriBuilder buildUnsubscribeNotificationUri(String deviceToken, String eventOid, String resourceType) {
        return buildNotificationUri(deviceToken, eventOid, resourceType, false);
    }

    // builds the uri necessary to subscribe or unsubscribe to push notifications for given event_oid.
    private static CompassUriBuilder buildNotificationUri(String deviceToken, String eventOid, String resourceType, boolean isSubscribe) {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PUSH_NOTIFICATIONS);

        if (isSubscribe) {
            builder.appendQueryParameter("device_token", deviceToken);
        } else {
            builder.appendEncodedPath(deviceToken);
        }

        builder.appendQueryParameter("resource_oid", eventOid);
        builder.appendQueryParameter("resource_type", resourceType);
        builder.appendQueryParameter("format", "js");

        return builder;
    }
}
