package com.pelnenix.bearing.client.eventguide.myschedule;

/**
 * The schedule action a session detail screen offers to the user.
 */
public enum AvailableAction {
    NO_AVAILABLE_ACTION,
    ADD_TO_SCHEDULE,
    REMOVE_FROM_SCHEDULE,
    CHECKIN,
    CHECKED_IN
}
