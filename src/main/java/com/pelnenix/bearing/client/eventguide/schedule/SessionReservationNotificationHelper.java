/*
 * Looks up the session's name and picks a message from the operation and error code. It then
 * builds a notification styled by the event through NotificationHelper. The notification's tap
 * intent opens EventGuideController with the session's nx detail URL to open next. It is posted
 * under an id from the session oid's hash, so each session keeps at most one such notification.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.helper.NotificationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * Tells the user, with a notification titled by the event, that the server did not apply a seat
 * reservation change for a session. Tapping it opens the session's detail in that event.
 */
public class SessionReservationNotificationHelper {

    /**
     * @param operation  "register" or "unregister"
     * @param eventOid   the event of the session
     * @param sessionOid the session whose reservation change failed
     * @param errorCode  the first error code of the answer, e.g. "session_full",
     *                   "already_registered" or "error_connecting"
     */
    public static void showSessionReservationNotification(String operation, String eventOid, String sessionOid, String errorCode) {
        Context context = ApplicationDelegate.getContext();
        // Without a session oid there is no notification id or request code to derive below.
        if (context == null || TextUtils.isEmpty(sessionOid)) {
            return;
        }

        Session session = SyncObject.findFirstByOid(Session.class, sessionOid);
        // If the session is not found or has no name, a generic phrase is used in its place.
        String sessionName = session != null && !TextUtils.isEmpty(session.getName())
                ? session.getName()
                : context.getString(R.string.session_capacity_reservation_this_session);

        int messageId;
        // Any operation other than "register", including null, takes the unregister messages. For
        // example, ("unregister", "session_full") gives unreservation_failed, because session_full
        // is only checked when registering.
        if ("register".equals(operation)) {
            if ("session_full".equals(errorCode)) {
                messageId = R.string.session_capacity_reservation_session_full;
            } else if ("already_registered".equals(errorCode)) {
                messageId = R.string.session_capacity_reservation_already_registered;
            } else if ("error_connecting".equals(errorCode)) {
                messageId = R.string.session_capacity_reservation_connection_failed;
            } else {
                messageId = R.string.session_capacity_reservation_failed;
            }
        } else {
            if ("error_connecting".equals(errorCode)) {
                messageId = R.string.session_capacity_unreservation_connection_failed;
            } else {
                messageId = R.string.session_capacity_unreservation_failed;
            }
        }
        // The chosen string is formatted with the session name as its argument.
        String message = context.getString(messageId, sessionName);

        // The event is null when its oid is empty or unknown; it is still passed to
        // NotificationHelper, and the intent then carries only the event oid.
        Event event = TextUtils.isEmpty(eventOid) ? null : SyncObject.findFirstByOid(Event.class, eventOid);
        NotificationCompat.Builder builder = NotificationHelper.buildNotification(event, context);
        builder.setContentText(message);
        NotificationHelper.buildBigNotification(event, builder, message, null);
        builder.setAutoCancel(true);

        // Opens the session in its event, the way the guide opens other notifications.
        Intent intent = new Intent(context, EventGuideController.class);
        // NEW_TASK is needed to start an activity from a non-activity context; SINGLE_TOP reuses
        // the controller if it is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("eventOid", eventOid);
        if (event != null) {
            intent.putExtra("com.pelnenix.activeEvent", event);
        }
        CompassUriBuilder uriBuilder = new CompassUriBuilder();
        uriBuilder.encodedPath("nx://detail");
        uriBuilder.appendQueryParameter("tableName", Session.TABLE_NAME);
        uriBuilder.appendQueryParameter("oid", sessionOid);
        // The detail URL carries the session table name and the session oid.
        intent.putExtra("nx_url_to_open_next", uriBuilder.toString());
        // Using the hash as request code gives each session its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one; two oids with the same hash
        // share one intent.
        builder.setContentIntent(PendingIntent.getActivity(context, sessionOid.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // One notification per session: a later failure replaces the earlier one.
            notificationManager.notify(sessionOid.hashCode(), builder.build());
        }
    }
}
