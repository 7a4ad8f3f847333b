/*
 * An Android service that does its work on one background thread. Each start command is checked
 * against the push setting, then queued to the worker, which either handles a push message or
 * registers the device, depending on the extras. Pushes received here and pushes recovered by
 * PushNotificationRecoveryManager both end up in showNotification, which builds the system
 * notification and its tap intent. The last push per event and the push token are kept in
 * PreferencesHelper.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.notifications.NotificationManagerWrapper;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.util.CCLogger;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The push process, running while the user allows push notifications (started and stopped by
 * NotificationSyncHelper.start/stopPushNotificationProcess).
 * <p/>
 * Started plainly, it makes sure the device has a push token and subscribes every downloaded
 * event with it at the event center. This build carries no push provider library, so the token is
 * an installation token made here, and messages the server could not push are recovered by the
 * notification sync (see {@link PushNotificationRecoveryManager}).
 * <p/>
 * Started with a push message as extras ("oid", "event_oid", "message", "nx"), it records it as
 * the event's last push and shows it as a system notification that opens the event guide at the
 * message's page.
 */
public class PushNotificationService extends Service {

    private static final String TAG = PushNotificationService.class.getSimpleName();

    /**
     * Created in onCreate and shut down in onDestroy; being single-threaded, it runs start
     * commands one at a time, in the order they came.
     */
    private ExecutorService worker;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!NotificationSyncHelper.isPushEnabled()) {
            CCLogger.log(TAG, "onStartCommand", "Push notifications are turned off, stopping.");
            stopSelf();
            // Returning START_NOT_STICKY keeps the system from recreating the service while push
            // is off.
            return START_NOT_STICKY;
        }

        // A sticky restart delivers a null intent; its null extras take the registration path.
        final Bundle extras = (intent != null) ? intent.getExtras() : null;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (isPushMessage(extras)) {
                    onPushReceived(extras);
                } else {
                    registerDevice();
                }
            }
        });
        // Restarted after being killed, the service registers again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    private static boolean isPushMessage(Bundle extras) {
        // Both ids are needed; a start that carries only some push fields is treated as a plain
        // start and registers the device.
        return extras != null && extras.containsKey(PushNotification.OID) && extras.containsKey(PushNotification.EVENT_OID);
    }

    /**
     * Makes the push token once per installation and subscribes the downloaded events with it.
     */
    private void registerDevice() {
        String token = PreferencesHelper.getPushToken();
        // Only an empty stored token is replaced, so the same token is reused for every later
        // registration.
        if (TextUtils.isEmpty(token)) {
            token = UUID.randomUUID().toString();
            PreferencesHelper.setPushToken(token);
        }
        NotificationSyncHelper.registerForEventNotifications();
    }

    private void onPushReceived(Bundle extras) {
        // The notification model checks the message the way every push is checked.
        com.pelnenix.bearing.client.model.Notification notification = com.pelnenix.bearing.client.model.Notification.fromBundle(extras);
        // When fromBundle returns null the message is rejected, and nothing is stored or shown.
        if (notification == null) {
            return;
        }
        PushNotification push = new PushNotification(notification.getOid(), notification.getEventOid(),
                notification.getMessage(), notification.getNxUrl());
        // Stored before showing, so the recovery check treats this message as delivered even if
        // showNotification drops it.
        PreferencesHelper.setLastPushNotification(push.getEventOid(), push);
        showNotification(this, push);
    }

    /**
     * Shows a push as a system notification. Tapping it opens the event guide of its event, then
     * the message's nx page. Pushes for events not on the device are dropped.
     */
    static void showNotification(Context context, PushNotification push) {
        String eventOid = push.getEventOid();
        if (TextUtils.isEmpty(eventOid) || TextUtils.isEmpty(push.getMessage())) {
            return;
        }
        Event event = SyncObject.findFirstByOid(Event.class, eventOid);
        // isDownloaded may be null; only an explicit TRUE lets the push through.
        if (event == null || !Boolean.TRUE.equals(event.isDownloaded())) {
            CCLogger.warn(TAG, "showNotification", "Event " + eventOid + " is not downloaded, push dropped.");
            return;
        }

        Intent open = new Intent(Intent.ACTION_MAIN);
        open.setClass(context, EventGuideController.class);
        // These flags start the guide in a new task after clearing any existing one, so a tap
        // always lands on a fresh event guide.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        open.putExtra("eventOid", eventOid);
        open.putExtra("com.pelnenix.activeEvent", event);
        open.putExtra("fromUnreadNotification", true);
        if (!TextUtils.isEmpty(push.getNxUrl())) {
            open.putExtra("nx_url_to_open_next", push.getNxUrl());
        }

        // One id per message, so showing it again replaces the first.
        int id = (push.getOid() != null) ? push.getOid().hashCode() : eventOid.hashCode();
        // The same id is the request code, so each message gets its own pending intent, and
        // FLAG_UPDATE_CURRENT refreshes the extras when one message is shown again.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManagerWrapper.ExtendedNotificationBuilder builder = new NotificationManagerWrapper.ExtendedNotificationBuilder(context);
        builder.setSmallIcon(com.pelnenix.appRlu4oSX2JZ.R.drawable.ic_stat_notify_pelnenix);
        builder.setContentTitle(event.getName());
        builder.setContentText(push.getMessage());
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(push.getMessage()));
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        // DEFAULT_ALL turns on the default sound, vibration and lights.
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        NotificationManagerWrapper.showNotification(id, context, builder);
    }
}
