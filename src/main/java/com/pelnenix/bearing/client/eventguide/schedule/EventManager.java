/*
 * Gives the schedule screens the badge count of unanswered invitations, counted only for the
 * selected event.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation;
import com.pelnenix.bearing.client.model.Event;

/**
 * Counts about an event's schedule that the schedule screens show.
 */
public class EventManager {

    /**
     * Reads the event database, so it must not run on the main thread.
     *
     * @param event the event, which must be the selected (open) one
     * @return how many invitations to appointments the user has not answered yet; 0 for another
     *         event or none
     */
    public static int getUnrespondedInvitationsAndAppointmentInvitesCount(Event event) {
        // Invitation.getBadgeCount takes no event, so any event other than the selected one gets 0
        // instead of that count. This includes an event with no oid.
        if (event == null || event.getOid() == null || !event.getOid().equals(Event.getSelectedEventOid())) {
            return 0;
        }
        return Invitation.getBadgeCount();
    }
}
