/*
 * Builds a SessionRegistrationState for one session by finding the session by oid and, when it
 * exists, its schedule item. A state object always comes back, holding null for any part that was
 * not found.
 */
package com.pelnenix.bearing.client.eventguide.sessions;

import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * Reads a session's registration state from the event database: the session row and its schedule
 * item that is not deleted.
 */
public class SessionRegistrationDataProvider {

    private final String eventOid;

    private SessionRegistrationDataProvider(String eventOid) {
        this.eventOid = eventOid;
    }

    /**
     * @param eventOid the event whose database is read (the open event's)
     */
    public static SessionRegistrationDataProvider getProvider(String eventOid) {
        return new SessionRegistrationDataProvider(eventOid);
    }

    /**
     * @return the registration state of the session; never null
     */
    public SessionRegistrationState getSessionRegistrationState(String sessionOid) {
        Session session = SyncObject.findFirstByOid(Session.class, sessionOid);
        // The schedule item is looked up only when the session exists, so an unknown oid gives a
        // state with both parts null.
        ScheduleItem scheduleItem = session == null ? null : ScheduleItem.scheduleItemForActivity(session);
        return new SessionRegistrationState(session, scheduleItem);
    }
}
