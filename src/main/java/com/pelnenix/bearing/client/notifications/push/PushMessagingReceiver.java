/*
 * Receives the push-choice broadcast and turns the push process on or off to match it, passing all
 * the work to NotificationSyncHelper.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;

/**
 * Carries out the user's push choice, which NotificationSyncHelper.enablePushNotifications
 * broadcasts (action "actionEnablePushMessages", extra "pushMessagingEnabled"): allowed, the push
 * process starts and subscribes the downloaded events with the push token; refused, the downloaded
 * events are unsubscribed and the process stops.
 */
public class PushMessagingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as false, so a broadcast without it is handled as a refusal.
        if (intent.getBooleanExtra("pushMessagingEnabled", false)) {
            NotificationSyncHelper.startPushNotificationProcess(context);
        } else {
            // Each downloaded event is unsubscribed, one call per event, before the process stops,
            // so none keeps receiving pushes.
            for (Event event : Event.getDownloadedEvents()) {
                NotificationSyncHelper.unsubscribeFromNotifications(event.getOid());
            }
            NotificationSyncHelper.stopPushNotificationProcess(context);
        }
    }
}
