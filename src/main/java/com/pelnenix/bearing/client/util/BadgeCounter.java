package com.pelnenix.bearing.client.util;

import android.content.Context;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.ContactsModel;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.util.CCLogger;

public class BadgeCounter {

    private static final String TAG = BadgeCounter.class.getSimpleName();

    /**
     * Turns a count into badge text: 0 or less gives "", 1 to 99 are shown as they are, and 100 or
     * more gives "99+".
     */
    public static String getCountString(int initialCount) {

        int finalCount = 99;
        String badgeString = "";

        if (initialCount <= 0) {
            badgeString = "";
        } else if (initialCount <= finalCount) {
            badgeString = Integer.toString(initialCount);
        } else {
            badgeString = finalCount + "+";
        }

        return badgeString;
    }

    /**
     * The count of the drawer badge: everything the side navigation badges for the context's event
     * added up, plus its unread notifications. For a logged in user that is the pending contact
     * requests, the pending invitations (when the event has attendee appointments) and the unread
     * messages (when it has messaging). 0 without an event. It reads the event database, so it
     * must not run on the main thread.
     */
    public static int getTotalCount(Context context) {
        Event event = ActiveEventHelper.getActiveEvent(context);
        if (event == null) {
            return 0;
        }

        int total = 0;
        try {
            if (AuthenticationHelper.isAuthenticated()) {
                total += new ContactsModel().getPendingContactsCount();
                if (event.featureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS)) {
                    total += Invitation.getBadgeCount();
                }
                if (event.featureEnabled(Event.Feature.MESSAGING)) {
                    total += (int) PendingNotificationsCount.getInstance().aggregate();
                }
            }
            total += Notification.NotificationState.UNREAD.getCount();
        } catch (RuntimeException e) {
            // An event database that cannot be read leaves the counts read so far.
            CCLogger.warn(TAG, "getTotalCount", "Unable to count badges: " + e.getMessage());
        }
        return total;
    }
}
