/*
 * Downloads notifications for the selected event from the push-notification service and stores new
 * ones locally, as a sync task that a shared interrupt flag can stop. sync builds the subscribe
 * URL from the stored device token, the event oid, an optional ident and a since date kept in
 * event settings, then blocks up to eight seconds on a Volley RequestFuture. The response is
 * deserialized, notifications whose oid is not yet stored are saved as unread, and the since date
 * moves to one second past the newest stored notification. After a successful save, the recovery
 * manager checks the newest stored EventNotification for missing pushes. The finally block sends
 * the done message whether the sync succeeded, failed or returned early.
 */
package com.pelnenix.bearing.client.notifications;

import android.net.Uri;
import android.os.Messenger;
import android.text.TextUtils;

import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTaskCallback;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.ObjectJSONSerializer;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.notifications.push.PushNotificationRecoveryManager;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class NotificationSync implements ISyncTask {

    private static final String TAG = NotificationSync.class.getSimpleName();

    /**
     * interrupt() sets this and checkInterrupt() polls it, so the sync stops at its next check
     * rather than at once; nothing here resets it, so after it is set every later sync stops at
     * its first check.
     */
    private final AtomicBoolean interrupt;


    private PushNotificationRecoveryManager recoveryManager;

    public NotificationSync(ISyncTaskCallback callback, AtomicBoolean interrupt) {
        this.interrupt = interrupt;
        recoveryManager = new PushNotificationRecoveryManager();
    }

    /**
     * Passes a null reply target through to SyncTaskHelper.sendDoneMessage.
     */
    public void sync() {
        sync(null);
    }

    public void sync(Messenger replyTo) {
        // Grab the current value for the device Token
        String deviceToken = AppSetting.settingValueForName("apid");
        // Without a stored token a placeholder such as "anonDevice-0.4271..." is built from a
        // fresh Math.random() value, so two calls without a token send different device tokens.
        if (TextUtils.isEmpty(deviceToken))
            deviceToken = "anonDevice-" + Math.random();

        String eventOid = Event.getSelectedEventOid();
        String urlCurrentlyDoingNotificationSync = null;
        try {
            // Returning here still runs the finally block, so the caller gets its done message
            // even when no event is selected.
            if (eventOid == null || eventOid.length() < 1)
                return;

            // Grab the identity ID
            String ident = User.getInstance().getIdent();

            // From the event setting for the last sync date, grab the setting value, or get the default value
            String lastSyncDate = EventSetting.settingValueForName("notificationLastSyncDate");
            // On the first sync the setting is absent, so since becomes the formatted epoch and
            // every notification is requested.
            if (lastSyncDate == null) {
                lastSyncDate = DateUtility.formatDatetimeForRESTURL(new Date(0));  //Get all if we have never synced
            }

            // Build the URL
            CompassUriBuilder builder = NotificationSyncHelper.buildSubscribeNotificationUri(deviceToken, eventOid, "Event");
            builder.appendQueryParameter("since", lastSyncDate);
            if (!TextUtils.isEmpty(ident)) {
                builder.appendQueryParameter("ident", ident);
            }
            final Uri uri = builder.build();
            // Declared before the try so the catch blocks can include the URL in their log
            // messages.
            urlCurrentlyDoingNotificationSync = uri.toString();

            // Do the actual network service call
            RequestFuture<String> future = RequestFuture.newFuture();
            StringRequest request = new NetworkQueue.CCStringRequest(urlCurrentlyDoingNotificationSync, future, future);
            NetworkQueue.getInstance().addToRequestQueue(request);

            // Blocks the calling thread for up to 8 seconds. A failed request surfaces as
            // ExecutionException and a slow one as TimeoutException; both are logged below, and
            // the since setting keeps its old value, so the next sync asks from the same point.
            String response = future.get(8, TimeUnit.SECONDS);


            // Check if interrupted
            checkInterrupt();

            // Save the objects retrieved from service
            saveObjectsUsingOldMethod(response, eventOid);

            // Set the last sync date from the retrieved date
            String lastNotificationSyncDate = getLastNotificationSyncDate();
            // The new since value comes from the newest locally stored notification, not from the
            // server response.
            EventSetting.saveSettingValueForName(lastNotificationSyncDate, "notificationLastSyncDate", true);

            // Reached only after a successful download and save; the value passed is null when no
            // EventNotification is stored.
            recoveryManager.checkForMissingPushNotifications(getLatestEventMessage());
        } catch (InterruptedException ignored) {
            // Swallow the interrupted exception, it is expected when the sync gets interrupted
        } catch (ExecutionException e) {
            CCLogger.error(TAG, "syncNotifications",
                    String.format("Error trying to get notifications from server . Url = %s, Error message = %s",
                            urlCurrentlyDoingNotificationSync, e.getMessage()));
        } catch (InstantiationException | JSONException | IllegalAccessException | TimeoutException e) {
            CCLogger.error(TAG, "syncNotifications",
                    String.format("Error trying to get notifications from server . Url = %s, Error message = %s",
                            urlCurrentlyDoingNotificationSync, e.getLocalizedMessage()), e);
        } finally {
            // notify the caller that the sync is now complete.
            SyncTaskHelper.sendDoneMessage(this, replyTo);
        }
    }

    /**
     * Polled after the download and before each notification is saved, so an interrupt keeps
     * notifications already saved but skips the UI change notification and the since-date update.
     */
    public void checkInterrupt() throws InterruptedException {
        if (interrupt.get()) {
            throw new InterruptedException();
        }
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    /**
     * Save the notification to the DB
     *
     * @param notification
     */
    private static boolean saveNotification(Notification notification) {
        // Every synced notification is stored as unread with updater "C", whatever state the
        // server sent; the result is true only when saveWithUpdatedAt returns an id other than -1.
        notification.setNotificationState(Notification.NotificationState.UNREAD);
        notification.setUpdatedBy("C");
        long id = notification.saveWithUpdatedAt(new Date());
        return id != -1;
    }

    /**
     * Example: if the newest notification was created at time T, the result is T plus one second
     * formatted for a REST URL. It falls back to the epoch when the count is zero, no latest
     * notification is found, or formatting yields an empty string.
     */
    private static String getLastNotificationSyncDate() {
        String response = null;
        if (getEventMessagesCount() > 0) {
            EventNotification latestNotification = getLatestEventMessage();
            if (latestNotification != null) {
                Date createdAt = latestNotification.getCreatedAt();
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.setTime(createdAt);
                cal.add(Calendar.SECOND, 1);
                response = DateUtility.formatDatetimeForRESTURL(cal.getTime());
            }
        }
        if (StringUtility.isNullOrEmpty(response)) {
            response = DateUtility.formatDatetimeForRESTURL(new Date(0)); //If we were unable to find a latest created at (or count is 0), sync since epoch
        }
        return response;
    }

    private static long getEventMessagesCount() {
        return SyncObject.getCount(Notification.class);
    }

    public static EventNotification getLatestEventMessage() {
        // Newest first by received_at, so element 0 is the most recent; the full list is loaded to
        // take that one row.
        String orderByClause = String.format("%s DESC", "received_at");
        Class theClass = EventNotification.class;
        List<EventNotification> notificationList = EventNotification.findByCriteria(theClass, null, orderByClause);
        EventNotification latestNotification = null;
        if (!notificationList.isEmpty()) {
            latestNotification = notificationList.get(0);
        }
        return latestNotification;
    }

    /**
     * The first element's type decides how the whole list is handled, and an empty list is ignored
     * without saving anything or notifying observers.
     */
    private void saveObjectsUsingOldMethod(String response, String eventOid) throws JSONException, IllegalAccessException, InstantiationException, InterruptedException {
        // Parse the notifications string response using the ObjectJSONSerializer
        Object notifications = ObjectJSONSerializer.deserializeJSONObject(JSONArrayInstrumentation.init(response));

        // Based on the type of notifications (can be a list of Notification objects or a single object),
        // store the notifications into the DB.
        if (notifications instanceof List) {
            if (!((List) notifications).isEmpty()) {
                if (((List) notifications).get(0) instanceof Notification) {
                    List<Notification> notificationsList = (List<Notification>) notifications;
                    // Starts true and is ANDed with each save result. For example, with three
                    // items where the second save returns -1, the flag ends false and no change is
                    // broadcast, though the other rows stay saved. If every item already exists,
                    // it stays true and observers are still notified.
                    boolean needToNotifyUI = true;
                    for (Notification notification : notificationsList) {
                        // Checked before each item, so an interrupt mid-list stops before the next
                        // save.
                        checkInterrupt();
                        try {
                            // Check if the notification already exists.
                            if (!notificationExists(notification)) {
                                boolean success = saveNotification(notification);
                                needToNotifyUI &= success;
                            }
                        } catch (Exception e) {
                            // A per-item error is logged and the loop continues with the next
                            // notification instead of aborting the batch.
                            CCLogger.error(TAG, "syncNotifications",
                                    String.format("Error in saving notification from response. Response = %s, Error message = %s", notifications, e.getLocalizedMessage()), e);
                            needToNotifyUI = false;
                        }
                    }// end for

                    if (needToNotifyUI) {
                        // Notify that the notifications have changed.
                        final Uri uri = EventContentProvider.buildEntityUri(eventOid, "notifications").build();
                        // Only the list path reaches this; a single-object response is saved
                        // without notifying observers of the event's notifications URI.
                        ApplicationDelegate.getContext().getContentResolver().notifyChange(uri, null);
                    }
                }
            }
        } else if (notifications instanceof Notification) {
            try {
                // Check if the notification already exists.
                if (!notificationExists((Notification) notifications)) {
                    saveNotification((Notification) notifications);
                }
            } catch (Exception e) {
                CCLogger.error(TAG, "syncNotifications",
                        String.format("Error in saving notification from response. Response = %s, Error message = %s", notifications, e.getLocalizedMessage()), e);
            }
        } else {
            // Also reached when the serializer returns null, since null matches neither instanceof
            // check.
            CCLogger.error(TAG, "syncNotifications",
                    String.format("Unknown type of notification response. response = %s", notifications));
        }
    }

    private boolean notificationExists(Notification notification) {
        // Existence is decided by oid alone, so a server copy with the same oid but different
        // content never overwrites the local row.
        Notification existingNotification = SyncObject.findFirstByOid(Notification.class, notification.getOid());
        return existingNotification != null;
    }

}
