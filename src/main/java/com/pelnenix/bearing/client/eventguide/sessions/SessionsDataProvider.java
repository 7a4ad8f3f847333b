/*
 * Finds which of the user's scheduled sessions count together with a given session. SQL fragments
 * select the sessions whose schedule item is not deleted, and the sessions that share an
 * associated-session policy with the given one. getRegisteredSessions combines the two and falls
 * back to every scheduled session when the given one belongs to no such policy.
 */
package com.pelnenix.bearing.client.eventguide.sessions;

import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads sessions of an event from its database.
 */
public class SessionsDataProvider {

    private static final String ASSOCIATED_SESSION_POLICY = "https://platform.pelnenix.com/v1/policies/types/associated_session/v1";

    /** Sessions on the user's schedule (schedule item not deleted). */
    private static final String SCHEDULED = "oid IN (SELECT entity_record_oid FROM schedule_items"
            + " WHERE entity_table_name = 'activities' AND ifnull(status, '') != ?)";

    /** Sessions that are members of an associated-session policy the given session is a member of. */
    private static final String COUNTED_TOGETHER = " AND oid IN (SELECT other.entity_oid"
            + " FROM entity_policy_memberships own"
            + " JOIN entity_policies p ON p.oid = own.entity_policy_oid"
            + " JOIN entity_policy_memberships other ON other.entity_policy_oid = p.oid"
            + " WHERE own.entity_type = 'activities' AND own.entity_oid = ?"
            + " AND other.entity_type = 'activities' AND p.policy_type = ?)";

    /** The given session, if it is a member of an associated-session policy. */
    private static final String IN_ASSOCIATED_POLICY = "oid IN (SELECT own.entity_oid"
            + " FROM entity_policy_memberships own"
            + " JOIN entity_policies p ON p.oid = own.entity_policy_oid"
            + " WHERE own.entity_type = 'activities' AND own.entity_oid = ? AND p.policy_type = ?)";

    private final String eventOid;

    private SessionsDataProvider(String eventOid) {
        this.eventOid = eventOid;
    }

    /**
     * @param eventOid the event whose database is read (the open event's)
     */
    public static SessionsDataProvider getProvider(String eventOid) {
        return new SessionsDataProvider(eventOid);
    }

    /**
     * @return the sessions on the user's schedule that an associated-session policy counts together
     *         with the given session (entity_policy_memberships); never null
     */
    public List<Session> getRegisteredSessions(String sessionOid) {
        String deleted = ScheduleItem.Status.deleted.name();
        // Placeholders bind in text order: the deleted status for SCHEDULED, then the session oid
        // and policy type for COUNTED_TOGETHER. For example, if A, B and C share one policy and
        // only B is scheduled, asking for A gives [B].
        List<Session> sessions = SyncObject.findByCriteria(Session.class, SCHEDULED + COUNTED_TOGETHER,
                new String[] { deleted, sessionOid == null ? "" : sessionOid, ASSOCIATED_SESSION_POLICY });
        if (sessions == null || sessions.isEmpty()) {
            List<Session> member = SyncObject.findByCriteria(Session.class, IN_ASSOCIATED_POLICY,
                    new String[] { sessionOid == null ? "" : sessionOid, ASSOCIATED_SESSION_POLICY });
            // An empty result alone does not mean there is no policy. When the session is in a
            // policy but nothing in it is scheduled, the empty list stands.
            if (member == null || member.isEmpty()) {
                // No associated-session policy counts this session: every scheduled session counts together.
                sessions = SyncObject.findByCriteria(Session.class, SCHEDULED, new String[] { deleted });
            }
        }
        // A null from any lookup becomes an empty list.
        return sessions == null ? new ArrayList<Session>() : sessions;
    }
}
