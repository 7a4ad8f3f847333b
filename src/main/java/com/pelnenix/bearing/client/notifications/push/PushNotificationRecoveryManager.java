/*
 * Compares the selected event's newest notification with the stored last push. When that
 * notification counts as missed, it is recorded as the new last push and displayed through
 * PushNotificationService.showNotification. The comparison goes by oid first, then by creation
 * time against the last push's arrival time.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.util.CCLogger;

import java.util.Date;

/**
 * Recovers push messages the device did not get. After each notification sync of the selected
 * event, the newest stored notification is compared with the last push received for the event:
 * a newer notification that never arrived as a push is shown now, as the push would have been,
 * and becomes the last push. Nothing is shown while the user has push notifications turned off.
 */
public class PushNotificationRecoveryManager {

    private static final String TAG = PushNotificationRecoveryManager.class.getSimpleName();

    /**
     * @param latestNotification the newest notification of the selected event, or null when it
     *                           has none
     */
    public void checkForMissingPushNotifications(EventNotification latestNotification) {
        String eventOid = Event.getSelectedEventOid();
        // A notification without an oid could not be compared with the last push, so it is
        // ignored.
        if (latestNotification == null || TextUtils.isEmpty(eventOid) || TextUtils.isEmpty(latestNotification.getOid())) {
            return;
        }
        if (!NotificationSyncHelper.isPushEnabled()) {
            return;
        }

        PushNotification lastPush = PreferencesHelper.getLastPushNotification(eventOid);
        // Built with the current time as its arrival, so later notifications are measured against
        // the moment of this check.
        PushNotification latest = toPush(latestNotification, eventOid);

        if (lastPush == null) {
            // First check for this event: what is already there counts as delivered, so the user
            // is not flooded with old messages.
            PreferencesHelper.setLastPushNotification(eventOid, latest);
            return;
        }

        if (!isMissed(latestNotification, lastPush)) {
            return;
        }

        CCLogger.log(TAG, "checkForMissingPushNotifications", "Recovering missed push " + latestNotification.getOid() + " of event " + eventOid);
        // Stored before showing, so a push that showNotification drops (for an event that is not
        // downloaded) still counts as delivered and is not tried again.
        PreferencesHelper.setLastPushNotification(eventOid, latest);
        PushNotificationService.showNotification(ApplicationDelegate.getContext(), latest);
    }

    /**
     * A notification is missed when it is not the last push and was created after that push
     * arrived; an older one was either pushed or is older than the pushes.
     */
    private boolean isMissed(EventNotification notification, PushNotification lastPush) {
        if (notification.getOid().equals(lastPush.getOid())) {
            return false;
        }
        Date createdAt = notification.getCreatedAt();
        // Example: the last push arrived at 1000 ms; a notification created at 1500 is missed, one
        // created at 800 is not. A notification with no creation date counts as missed. A last
        // push without received_at reads as 0, so any dated notification is newer.
        return createdAt == null || createdAt.getTime() > lastPush.getReceivedAt();
    }

    private PushNotification toPush(EventNotification notification, String eventOid) {
        String message = notification.getEventMessage();
        return new PushNotification(notification.getOid(), eventOid, message, notification.getNotificationUrl());
    }
}
