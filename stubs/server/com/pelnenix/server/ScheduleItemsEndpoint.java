/*
 * Replacement server: a stand-in for the app's servers, not the real one. The user's own schedule
 * items with their invitees (server-api.md H8, H9), what the user's aggregate holds of them (H5),
 * who a token's user is (A5), and the web pages of an event's external appointments.
 */
package com.pelnenix.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each call with the user's access token (401 without); a token {@code token-of-NAME} is the user
 * whose ident is NAME (any other token is its own ident):
 * <ul>
 * <li>{@code POST /hub/client/v3/user/events/{E}/schedule_items} with {@code {"schedule_item": {oid?, name,
 *     start_datetime, ...}}}: keeps the user's item (201; its oid as sent, or a new one), answering
 *     {@code {"schedule_item": {...}}}. {@code PUT .../schedule_items/{oid}} changes the owner's item,
 *     {@code DELETE} removes it with its invitees (404 when the user owns no such item).</li>
 * <li>{@code POST .../schedule_items/{si}/schedule_item_invitees} with {@code {"schedule_item_invitee":
 *     {oid?, ident, state, is_organizer}}}: the owner invites an attendee to the item (201);
 *     {@code PUT .../schedule_item_invitees/{oid}} with the same object changes the invitee's state, sent
 *     by the invitee or the owner (403 for anyone else). Answers {@code {"schedule_item_invitee": {...}}}.</li>
 * <li>{@code GET /hub/client/v3/user/event/{E}/aggregate?since=yyyy-MM-dd HH:mm:ss.SSS}: the items the
 *     user owns or is invited to, changed at or after {@code since} (UTC; all without it), as
 *     {@code {"aggregate": {"schedule_items": [{"schedule_item": {...}}], "schedule_item_invitees": [...],
 *     "deleted_items": [...]}}}. An invitee's copy offers {@code available_actions} accept and decline;
 *     the invitees hold the owner as organizer (accepted) and everyone invited, with their answers; the
 *     items deleted since are {@code {"deleted_item": {"entity_type": "ScheduleItem", "entity_oid"}}}.
 *     Beside them {@code "bookmarks"}, {@code "notes"} and {@code "ratings"}: what the user sent to
 *     UpSyncEndpoint (from any device) and changed since, as {@code {"bookmark": {...}}} and so on.</li>
 * <li>{@code GET /accounts/oauth/user.json}: the user, {@code {"md5", "info": {"email"}, "extra": {ident,
 *     oid, first_name, last_name, display_name, event_oids, visible_on_attendee_list_event_oids,
 *     blocked_event_oids, roles?}}}; the names and events are those of the attendee entries with the
 *     user's ident in the event files, the roles theirs (a lead gatherer's with its event_oid and the
 *     submit_url of AttendeesEndpoint's leads).</li>
 * <li>On the events host ({@code https://events.app-host.example}, TLS), an event whose {@code appointment_mode}
 *     is external: {@code GET /client/v3/user/events/{E}/external_appointments[/{si}]/external_form?successUrl&
 *     failureUrl&cancelUrl} keeps an open appointment ("external_appointments": {oid, state, url, schedule_item_oid?,
 *     success_url, failure_url, cancel_url}) and answers {@code {"url": its page, "body": {"oid"}}}, which the
 *     app's web view posts to the url. The page ({@code POST .../external_appointments/form}, oid) asks for a
 *     meeting with one of the event's organizations; its request ({@code POST .../requests?oid}, organization_oid)
 *     makes the appointment requested and is 302 to its success_url. Any other event is 404.</li>
 * </ul>
 * An unknown event is 404, a body without its object 422.
 */
final class ScheduleItemsEndpoint {
    private static final Pattern ITEMS = Pattern.compile(
            "/hub/client/v3/user/events/([^/]+)/schedule_items(?:/([^/]+)(?:/schedule_item_invitees(?:/([^/]+))?/?(?<invitees>)|/?))?/?");
    private static final Pattern AGGREGATE = Pattern.compile("/hub/client/v3/user/event/([^/]+)/aggregate/?");
    private static final Pattern USER = Pattern.compile("/accounts/oauth/user\\.json");
    private static final DateTimeFormatter SINCE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private static final Pattern EXTERNAL = Pattern.compile(
            "/client/v3/user/events/([^/]+)/external_appointments(?:/([^/]+))?/(external_form|form|requests)/?");

    private final EventCatalog catalog;
    private final UserPostStore store;
    /** The deleted items: {event, oid, owner, invitees (idents), updated_at}. */
    private final List<ObjectNode> deleted = new ArrayList<ObjectNode>();

    ScheduleItemsEndpoint(EventCatalog catalog, UserPostStore store) {
        this.catalog = catalog;
        this.store = store;
    }

    /** A call of this endpoint's, or null. */
    synchronized Response handle(Request request) {
        if (USER.matcher(request.path()).matches()) {
            String token = request.accessToken(null);
            return token == null ? Response.error(401, "a user's access token is needed") : Response.json(200, user(identOf(token)));
        }
        Matcher aggregate = AGGREGATE.matcher(request.path());
        Matcher items = ITEMS.matcher(request.path());
        boolean isAggregate = aggregate.matches();
        if (!isAggregate && !items.matches()) {
            return null;
        }
        String eventOid = isAggregate ? aggregate.group(1) : items.group(1);
        if (catalog.byOid(eventOid) == null) {
            return Response.error(404, "no such event: " + eventOid);
        }
        ObjectNode sent = "GET".equals(request.method()) || "DELETE".equals(request.method()) ? null : request.jsonBody();
        String token = request.accessToken(sent);
        if (token == null) {
            return Response.error(401, "a user's access token is needed");
        }
        String ident = identOf(token);
        if (isAggregate) {
            return "GET".equals(request.method()) ? aggregate(eventOid, ident, request.param("since"))
                    : Response.error(405, "aggregate: GET");
        }
        String itemOid = items.group(2) == null ? null : Request.decode(items.group(2));
        if (items.group("invitees") != null) {
            return invitee(request.method(), eventOid, ident, token, itemOid, items.group(3) == null ? null : Request.decode(items.group(3)), sent);
        }
        return item(request.method(), eventOid, ident, token, itemOid, sent);
    }

    /** Whether TLS calls to the host (the events host of external appointments) are this endpoint's. */
    static boolean servesHost(String host) {
        return host.startsWith("events.app-host.");
    }

    /** A call of an external appointment's web page, on the events host. */
    synchronized Response handleExternal(Request request) {
        Matcher path = EXTERNAL.matcher(request.path());
        EventCatalog.SampleEvent event = path.matches() ? catalog.byOid(path.group(1)) : null;
        if (event == null || !"external".equals(event.text("appointment_mode"))) {
            return Response.error(404, "no external appointments: " + request.path());
        }
        String pages = request.origin() + "/client/v3/user/events/" + event.oid + "/external_appointments/";
        if ("external_form".equals(path.group(3))) {
            ObjectNode appointment = Response.JSON.createObjectNode().put("oid", store.newOid("xa")).put("state", "open")
                    .put("url", pages + "form");
            if (path.group(2) != null) {
                appointment.put("schedule_item_oid", Request.decode(path.group(2)));
            }
            appointment.put("success_url", request.param("successUrl")).put("failure_url", request.param("failureUrl"))
                    .put("cancel_url", request.param("cancelUrl"));
            store.add(event.oid, UserPostStore.EXTERNAL_APPOINTMENTS, appointment);
            ObjectNode form = Response.JSON.createObjectNode().put("url", pages + "form");
            form.putObject("body").put("oid", appointment.path("oid").asText());
            return Response.json(200, form);
        }
        Map<String, String> fields = AccountsEndpoint.form(request.body());
        String oid = "form".equals(path.group(3)) ? fields.get("oid") : request.param("oid");
        ObjectNode appointment = oid == null ? null : store.find(event.oid, UserPostStore.EXTERNAL_APPOINTMENTS, "oid", oid);
        if (appointment == null) {
            return Response.error(404, "no such appointment: " + oid);
        }
        if ("requests".equals(path.group(3))) {
            appointment.put("organization_oid", fields.get("organization_oid")).put("state", "requested");
            return Response.redirect(appointment.path("success_url").asText());
        }
        StringBuilder page = new StringBuilder("<html><body><h1>Request a meeting</h1><p>").append(event.name())
                .append("</p><form method=\"post\" action=\"").append(pages).append("requests?oid=").append(oid)
                .append("\"><select name=\"organization_oid\">");
        for (Map<String, Object> organization : content(event).rows("organizations")) {
            page.append("<option value=\"").append(organization.get("oid")).append("\">")
                    .append(organization.get("organization_name")).append("</option>");
        }
        page.append("</select><button type=\"submit\">Request</button></form><a href=\"")
                .append(appointment.path("cancel_url").asText()).append("\">Cancel</a></body></html>");
        return Response.text(200, "text/html; charset=utf-8", page.toString());
    }

    private static EventContent content(EventCatalog.SampleEvent event) {
        try {
            return EventContent.of(event);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Response item(String method, String eventOid, String ident, String token, String oid, ObjectNode sent) {
        ObjectNode stored = oid == null ? null : store.find(eventOid, UserPostStore.SCHEDULE_ITEMS, "oid", oid);
        if (oid != null && (stored == null || !ident.equals(identOf(stored.path("access_token").asText())))) {
            return Response.error(404, "the user has no schedule item " + oid);
        }
        if ("DELETE".equals(method) && oid != null) {
            store.remove(eventOid, UserPostStore.SCHEDULE_ITEMS, stored);
            ObjectNode gone = Response.JSON.createObjectNode();
            gone.put("event", eventOid);
            gone.put("oid", oid);
            gone.put("owner", ident);
            ArrayNode invited = gone.putArray("invitees");
            for (ObjectNode invitee : invitees(eventOid, oid)) {
                invited.add(invitee.path("ident").asText());
                store.remove(eventOid, UserPostStore.SCHEDULE_ITEM_INVITEES, invitee);
            }
            gone.put("updated_at", UserPostStore.now());
            deleted.add(gone);
            return answer("schedule_item", stored, 200);
        }
        if (!("POST".equals(method) && oid == null) && !("PUT".equals(method) && oid != null)) {
            return Response.error(405, "schedule_items: POST to add, PUT or DELETE with an oid");
        }
        ObjectNode item = object(sent, "schedule_item");
        if (item == null) {
            return Response.error(422, "the body holds {\"schedule_item\": {...}}");
        }
        if (stored == null && text(item, "oid") != null) {
            stored = store.find(eventOid, UserPostStore.SCHEDULE_ITEMS, "oid", text(item, "oid"), "access_token", token);
        }
        return keep(eventOid, UserPostStore.SCHEDULE_ITEMS, "schedule_item", item, stored, token);
    }

    private Response invitee(String method, String eventOid, String ident, String token, String itemOid, String oid, ObjectNode sent) {
        ObjectNode item = store.find(eventOid, UserPostStore.SCHEDULE_ITEMS, "oid", itemOid);
        if (item == null) {
            return Response.error(404, "no schedule item " + itemOid);
        }
        boolean isOwner = ident.equals(identOf(item.path("access_token").asText()));
        ObjectNode invitee = object(sent, "schedule_item_invitee");
        if (invitee == null) {
            return Response.error(422, "the body holds {\"schedule_item_invitee\": {...}}");
        }
        if ("POST".equals(method) && oid == null) {
            if (!isOwner) {
                return Response.error(403, "only the owner of " + itemOid + " invites");
            }
            if (text(invitee, "ident") == null) {
                return Response.error(422, "an invitee holds the attendee's ident");
            }
            invitee.put("schedule_item_oid", itemOid);
            ObjectNode stored = store.find(eventOid, UserPostStore.SCHEDULE_ITEM_INVITEES, "schedule_item_oid", itemOid,
                    "ident", text(invitee, "ident"));
            return keep(eventOid, UserPostStore.SCHEDULE_ITEM_INVITEES, "schedule_item_invitee", invitee, stored, token);
        }
        if (!"PUT".equals(method) || oid == null) {
            return Response.error(405, "schedule_item_invitees: POST to invite, PUT with an oid to answer");
        }
        ObjectNode stored = store.find(eventOid, UserPostStore.SCHEDULE_ITEM_INVITEES, "oid", oid, "schedule_item_oid", itemOid);
        if (stored == null) {
            return Response.error(404, "no invitee " + oid + " of " + itemOid);
        }
        if (!isOwner && !ident.equals(stored.path("ident").asText())) {
            return Response.error(403, "only the invitee or the owner answers for " + oid);
        }
        // Only the answer changes; who is invited to what stays as the owner sent it.
        ObjectNode changed = stored.deepCopy();
        if (text(invitee, "state") != null) {
            changed.put("state", text(invitee, "state"));
        }
        changed.put("updated_at", UserPostStore.now());
        store.replace(eventOid, UserPostStore.SCHEDULE_ITEM_INVITEES, stored, changed);
        return answer("schedule_item_invitee", changed, 200);
    }

    /** Adds the item, or puts it in the place of the one it changes (keeping that one's oid and sender). */
    private Response keep(String eventOid, String kind, String wrapper, ObjectNode item, ObjectNode stored, String token) {
        String now = UserPostStore.now();
        String oid = stored != null ? text(stored, "oid") : text(item, "oid");
        item.put("oid", oid != null ? oid : store.newOid(wrapper));
        item.put("created_at", stored != null ? stored.path("created_at").asText(now) : now);
        item.put("updated_at", now);
        item.put("access_token", stored != null ? stored.path("access_token").asText(token) : token);
        store.replace(eventOid, kind, stored, item);
        return answer(wrapper, item, stored != null ? 200 : 201);
    }

    private Response aggregate(String eventOid, String ident, String since) {
        String from = sinceUtc(since);
        ObjectNode body = Response.JSON.createObjectNode();
        ObjectNode aggregate = body.putObject("aggregate");
        ArrayNode items = aggregate.putArray("schedule_items");
        ArrayNode invitees = aggregate.putArray("schedule_item_invitees");
        ArrayNode deletions = aggregate.putArray("deleted_items");
        for (ObjectNode item : store.all(eventOid, UserPostStore.SCHEDULE_ITEMS)) {
            String oid = item.path("oid").asText();
            String owner = identOf(item.path("access_token").asText());
            List<ObjectNode> invited = invitees(eventOid, oid);
            boolean isOwner = ident.equals(owner);
            if (!isOwner && find(invited, ident) == null) {
                continue;
            }
            if (changedSince(item, from)) {
                ObjectNode copy = item.deepCopy();
                copy.remove("access_token");
                if (!copy.has("activity_oid")) {
                    copy.putNull("activity_oid");
                }
                if (!isOwner) {
                    ArrayNode actions = copy.putArray("available_actions");
                    actions.add("accept");
                    actions.add("decline");
                }
                items.addObject().set("schedule_item", copy);
            }
            ObjectNode organizer = Response.JSON.createObjectNode();
            organizer.put("oid", oid + "-organizer");
            organizer.put("schedule_item_oid", oid);
            organizer.put("ident", owner);
            organizer.put("state", "accepted");
            organizer.put("is_organizer", true);
            organizer.put("created_at", item.path("created_at").asText());
            organizer.put("updated_at", item.path("created_at").asText());
            invited.add(0, organizer);
            for (ObjectNode invitee : invited) {
                if (changedSince(invitee, from)) {
                    ObjectNode copy = invitee.deepCopy();
                    copy.remove("access_token");
                    invitees.addObject().set("schedule_item_invitee", copy);
                }
            }
        }
        for (String kind : new String[] {UserPostStore.BOOKMARKS, UserPostStore.NOTES, UserPostStore.RATINGS}) {
            ArrayNode kept = aggregate.putArray(kind);
            for (ObjectNode item : store.all(eventOid, kind)) {
                if (ident.equals(identOf(item.path("access_token").asText())) && changedSince(item, from)) {
                    ObjectNode copy = item.deepCopy();
                    copy.remove("access_token");
                    kept.addObject().set(kind.substring(0, kind.length() - 1), copy);
                }
            }
        }
        for (ObjectNode gone : deleted) {
            boolean concerned = ident.equals(gone.path("owner").asText());
            for (JsonNode invited : gone.path("invitees")) {
                concerned |= ident.equals(invited.asText());
            }
            if (eventOid.equals(gone.path("event").asText()) && concerned && changedSince(gone, from)) {
                ObjectNode deletion = deletions.addObject().putObject("deleted_item");
                deletion.put("entity_type", "ScheduleItem");
                deletion.put("entity_oid", gone.path("oid").asText());
                deletion.put("updated_at", gone.path("updated_at").asText());
            }
        }
        return Response.json(200, body);
    }

    /** The user of the ident, from the attendee entries of the event files. */
    ObjectNode user(String ident) {
        ObjectNode body = Response.JSON.createObjectNode();
        ObjectNode extra = Response.JSON.createObjectNode();
        extra.put("ident", ident);
        extra.put("oid", "user_" + ident);
        extra.put("first_name", ident);
        extra.put("last_name", "");
        ArrayNode events = extra.putArray("event_oids");
        ArrayNode visible = extra.putArray("visible_on_attendee_list_event_oids");
        extra.putArray("blocked_event_oids");
        for (EventCatalog.SampleEvent event : catalog.all()) {
            for (JsonNode attendee : event.attendees()) {
                if (ident.equals(attendee.path("ident").asText())) {
                    events.add(event.oid);
                    if (attendee.path("visible").asBoolean(false)) {
                        visible.add(event.oid);
                    }
                    for (JsonNode role : attendee.path("roles")) {
                        ObjectNode own = ((ObjectNode) role).deepCopy().put("event_oid", event.oid);
                        extra.withArray("roles").add(own.put("submit_url", ReplacementServer.PROXY_BASE + "/leads/" + event.oid));
                    }
                    extra.put("first_name", attendee.path("profile").path("first_name").asText(ident));
                    extra.put("last_name", attendee.path("profile").path("last_name").asText(""));
                }
            }
        }
        extra.put("display_name", (extra.path("first_name").asText() + " " + extra.path("last_name").asText()).trim());
        body.putObject("info").put("email", ident + "@example.com");
        body.set("extra", extra);
        body.put("md5", md5(extra.toString()));
        return body;
    }

    /** The invitees the owner sent for the item (copies of the list, not of the invitees). */
    private List<ObjectNode> invitees(String eventOid, String itemOid) {
        List<ObjectNode> found = new ArrayList<ObjectNode>();
        for (ObjectNode invitee : store.all(eventOid, UserPostStore.SCHEDULE_ITEM_INVITEES)) {
            if (itemOid.equals(invitee.path("schedule_item_oid").asText())) {
                found.add(invitee);
            }
        }
        return found;
    }

    private static ObjectNode find(List<ObjectNode> invitees, String ident) {
        for (ObjectNode invitee : invitees) {
            if (ident.equals(invitee.path("ident").asText())) {
                return invitee;
            }
        }
        return null;
    }

    /** The ident of a token's user (a later login's token-of-IDENT.N is IDENT's too). */
    static String identOf(String token) {
        return token.startsWith("token-of-") ? token.substring("token-of-".length()).replaceFirst("\\.\\d+$", "") : token;
    }

    /** since as the server's updated_at text (yyyy-MM-ddTHH:mm:ssZ), or null for none or an unreadable one. */
    private static String sinceUtc(String since) {
        if (since == null || since.trim().isEmpty()) {
            return null;
        }
        try {
            return LocalDateTime.parse(since.trim(), SINCE).atOffset(ZoneOffset.UTC).withNano(0).toInstant().toString();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** Whether the row changed at or after from (the same second counts: the server keeps whole seconds). */
    private static boolean changedSince(ObjectNode row, String from) {
        if (from == null) {
            return true;
        }
        try {
            return !OffsetDateTime.parse(row.path("updated_at").asText()).toInstant().isBefore(OffsetDateTime.parse(from).toInstant());
        } catch (DateTimeParseException e) {
            return true;
        }
    }

    private static ObjectNode object(ObjectNode sent, String wrapper) {
        JsonNode object = sent == null ? null : sent.get(wrapper);
        return object instanceof ObjectNode ? ((ObjectNode) object).deepCopy() : null;
    }

    /** {wrapper: item}, without the sender's token. */
    private static Response answer(String wrapper, ObjectNode item, int status) {
        ObjectNode body = Response.JSON.createObjectNode();
        ObjectNode copy = item.deepCopy();
        copy.remove("access_token");
        body.set(wrapper, copy);
        return Response.json(status, body);
    }

    private static String text(JsonNode node, String field) {
        String value = node.path(field).isValueNode() && !node.path(field).isNull() ? node.get(field).asText().trim() : "";
        return value.isEmpty() || "null".equals(value) ? null : value;
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
