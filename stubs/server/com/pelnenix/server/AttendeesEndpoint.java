/*
 * Replacement server: a stand-in for the app's servers, not the real one. Joining an event's attendee
 * list (server-api.md H3), the contact-share requests between two attendees (H12, H13) and the leads
 * that lead gatherers scan from attendees' badges (11).
 */
package com.pelnenix.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each call with the user's access token (401 without); a token {@code token-of-NAME} is the user of
 * ident NAME. An attendee's contact is known by the {@code contact_id} of its entry in the event file
 * ({@code cid-IDENT} for one who joined).
 * <ul>
 * <li>{@code POST /hub/client/v3/user/event_associations?event_oid=E}: puts the user on the event's
 *     attendee list (EventCatalog.SampleEvent.join), so the directory and the user's {@code event_oids}
 *     hold it; kept as "event_associations" {@code {event_oid, ident}} (200).</li>
 * <li>{@code POST /hub/client/v3/user/events/{E}/contacts/share_contact/{contact_id}}: the user shares
 *     their contact with that attendee; kept as "contact_shares" {@code {from, to, status: "pending"}}
 *     (from and to are idents; 404 for an unknown contact id). {@code PUT .../contacts/accept/{oid}}
 *     and {@code .../contacts/ignore/{oid}}: the receiver answers the share of the attendee whose
 *     contact id is oid; the status becomes "accepted" or "ignored" (404 when there is none).</li>
 * <li>{@code GET .../contacts/list_received/all}: the contacts shared with the user, with the share's
 *     status; {@code GET .../contacts/list_shared}: the attendees the user shared with, public
 *     ({@code is_public}) once the share is accepted or when the attendee's profile is public. Both are
 *     arrays of {@code {"contact": {oid (the attendee's contact id), updated_at, is_public, status,
 *     public_attributes: {first_name, last_name, email, job_title, organization_name, ...}}}}.</li>
 * <li>{@code POST /leads/{E}} (the {@code submit_url} of a user's {@code lead_gatherer} role, see
 *     ScheduleItemsEndpoint) with {@code {"lead": {uuid, raw_data, scanned_at, event_oid}}}: the attendee
 *     whose {@code badge_code} is the raw data, answered as {@code {"lead": {uuid, "reconciled_data":
 *     {first_name, last_name, organization_name}}}} and kept as "leads" (the lead with the gatherer's
 *     {@code ident} and the reconciled data); an unknown code is 422 {@code {"error": "unknown badge
 *     code"}}.</li>
 * </ul>
 */
final class AttendeesEndpoint {
    private static final Pattern LEADS = Pattern.compile("/leads/([^/]+)/?");
    private static final Pattern JOIN = Pattern.compile("/hub/client/v3/user/event_associations/?");
    private static final Pattern CONTACTS = Pattern.compile(
            "/hub/client/v3/user/events/([^/]+)/contacts/(share_contact|accept|ignore|list_received/all|list_shared)(?:/([^/]+))?/?");

    private final EventCatalog catalog;
    private final UserPostStore store;

    AttendeesEndpoint(EventCatalog catalog, UserPostStore store) {
        this.catalog = catalog;
        this.store = store;
    }

    /** A call of this endpoint's, or null. */
    synchronized Response handle(Request request) {
        Matcher contacts = CONTACTS.matcher(request.path());
        Matcher leads = LEADS.matcher(request.path());
        boolean join = JOIN.matcher(request.path()).matches();
        if (leads.matches()) {
            return lead(leads.group(1), request);
        }
        if (!join && !contacts.matches()) {
            return null;
        }
        String token = request.accessToken(request.jsonBody());
        if (token == null) {
            return Response.error(401, "a user's access token is needed");
        }
        String ident = ScheduleItemsEndpoint.identOf(token);
        EventCatalog.SampleEvent event = catalog.byOid(join ? String.valueOf(request.param("event_oid")) : contacts.group(1));
        if (event == null) {
            return Response.error(404, "no such event");
        }
        if (join) {
            event.join(ident);
            ObjectNode association = Response.JSON.createObjectNode().put("event_oid", event.oid).put("ident", ident);
            store.add(event.oid, UserPostStore.EVENT_ASSOCIATIONS, association.put("access_token", token));
            return Response.json(200, Response.JSON.createObjectNode());
        }
        String action = contacts.group(2);
        if (action.startsWith("list_")) {
            boolean received = action.equals("list_received/all");
            ArrayNode list = Response.JSON.createArrayNode();
            for (ObjectNode share : store.all(event.oid, UserPostStore.CONTACT_SHARES)) {
                if (ident.equals(share.path(received ? "to" : "from").asText())) {
                    JsonNode other = attendee(event, "ident", share.path(received ? "from" : "to").asText());
                    String status = share.path("status").asText();
                    boolean isPublic = received ? "accepted".equals(status)
                            : "accepted".equals(status) || other.path("is_public").asBoolean();
                    list.addObject().set("contact", contact(other, status, isPublic, share.path("updated_at").asText()));
                }
            }
            return Response.json(200, list);
        }
        if (action.equals("share_contact") && "POST".equals(request.method())) {
            JsonNode to = attendee(event, "contact_id", String.valueOf(contacts.group(3)));
            if (to == null) {
                return Response.error(404, "no attendee has that contact id");
            }
            ObjectNode share = Response.JSON.createObjectNode().put("from", ident).put("to", to.path("ident").asText())
                    .put("status", "pending").put("access_token", token).put("oid", store.newOid("shr"))
                    .put("created_at", UserPostStore.now()).put("updated_at", UserPostStore.now());
            store.add(event.oid, UserPostStore.CONTACT_SHARES, share);
            return Response.json(200, Response.JSON.createObjectNode().set("contact", contact(to, "requested", false, share.path("updated_at").asText())));
        }
        JsonNode from = attendee(event, "contact_id", String.valueOf(contacts.group(3)));
        ObjectNode share = from == null ? null
                : store.find(event.oid, UserPostStore.CONTACT_SHARES, "from", from.path("ident").asText(), "to", ident);
        if (share == null || !"PUT".equals(request.method())) {
            return Response.error(404, "no such share request");
        }
        ObjectNode answered = share.deepCopy().put("status", action.equals("accept") ? "accepted" : "ignored")
                .put("updated_at", UserPostStore.now());
        store.replace(event.oid, UserPostStore.CONTACT_SHARES, share, answered);
        return Response.json(200, Response.JSON.createObjectNode().set("contact",
                contact(from, answered.path("status").asText(), action.equals("accept"), answered.path("updated_at").asText())));
    }

    /** A lead scanned at the event, looked up by its badge code. */
    private Response lead(String eventOid, Request request) {
        ObjectNode body = request.jsonBody();
        EventCatalog.SampleEvent event = catalog.byOid(eventOid);
        String token = request.accessToken(body);
        if (event == null || body == null || !body.path("lead").isObject()) {
            return Response.error(event == null ? 404 : 422, "a lead of a known event is needed");
        }
        if (token == null) {
            return Response.error(401, "a user's access token is needed");
        }
        ObjectNode lead = ((ObjectNode) body.get("lead")).deepCopy();
        JsonNode attendee = attendee(event, "badge_code", lead.path("raw_data").asText());
        if (attendee == null) {
            return Response.json(422, Response.JSON.createObjectNode().put("error", "unknown badge code"));
        }
        ObjectNode reconciled = lead.putObject("reconciled_data");
        for (String field : new String[] {"first_name", "last_name", "organization_name"}) {
            reconciled.put(field, attendee.path("profile").path(field).asText());
        }
        store.add(eventOid, UserPostStore.LEADS, lead.deepCopy().put("ident", ScheduleItemsEndpoint.identOf(token)).put("access_token", token));
        return Response.json(200, Response.JSON.createObjectNode().set("lead", lead));
    }

    /** The event's attendee entry whose field has the value, or null. */
    private static JsonNode attendee(EventCatalog.SampleEvent event, String field, String value) {
        for (JsonNode attendee : event.attendees()) {
            if (value.equals(attendee.path(field).asText())) {
                return attendee;
            }
        }
        return null;
    }

    /** The contact of an attendee entry as the contact lists hold it. */
    private static ObjectNode contact(JsonNode attendee, String status, boolean isPublic, String updatedAt) {
        ObjectNode contact = Response.JSON.createObjectNode();
        contact.put("oid", attendee.path("contact_id").asText());
        contact.put("updated_at", updatedAt).put("is_public", isPublic).put("is_linkedin_connection", false).put("status", status);
        ObjectNode attributes = attendee.path("profile").deepCopy();
        attributes.put("email", attendee.path("ident").asText() + "@example.com");
        contact.set("public_attributes", attributes);
        return contact;
    }
}
