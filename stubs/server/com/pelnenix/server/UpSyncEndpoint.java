/*
 * Replacement server: a stand-in for the app's servers, not the real one. The up-sync of what a
 * user marks in an event's guide (server-api.md H6, H7 and the notes of CompassItem): bookmarks,
 * notes and session ratings, kept per event and user.
 */
package com.pelnenix.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Through the proxy's hub prefix, each call with the user's access token ({@code access_token} in the
 * body or the query, or the {@code Access-Token} header; 401 without):
 * <ul>
 * <li>{@code POST /hub/client/v3/user/events/{oid}/bookmarks} with {@code {"bookmark": {oid?, entity_type
 *     (model class name, "Activity"), entity_oid, ...}}}: keeps the bookmark; the user's bookmark with the
 *     same oid, or of the same entity, is replaced (200), otherwise it is new (201). Answers
 *     {@code {"bookmark": {...}}} with the oid the app gave it (or a new one) and the server's
 *     created_at and updated_at.</li>
 * <li>{@code DELETE /hub/client/v3/user/events/{oid}/bookmarks/{bookmark oid}}: removes the user's
 *     bookmark (200 {@code {"bookmark": {...}}}; 404 when the user has none with that oid).</li>
 * <li>{@code POST .../notes} with {@code {"note": {oid?, entity_type, entity_oid, note}}}: keeps the
 *     note, replacing the user's note with the same oid; {@code PUT .../notes/{note oid}} changes it
 *     (404 when unknown); {@code DELETE .../notes/{note oid}} removes it. Answers {@code {"note": {...}}}.</li>
 * <li>{@code POST .../ratings} with {@code {"rating": {oid?, activity_oid, value}}} (value a whole number
 *     from 1 to 5, as a number or text): the user's rating of the session, replacing an earlier one
 *     of the same session. Answers {@code {"rating": {...}}} with value as a number. The session extras
 *     (SessionExtrasEndpoint) count it.</li>
 * </ul>
 * An unknown event is 404, a body without its object (or without the entity, the session or a good
 * value) 422.
 */
final class UpSyncEndpoint {
    private static final Pattern PATH = Pattern.compile("/hub/client/v3/user/events/([^/]+)/(bookmarks|notes|ratings)(?:/([^/]+))?/?");

    private final EventCatalog catalog;
    private final UserPostStore store;

    UpSyncEndpoint(EventCatalog catalog, UserPostStore store) {
        this.catalog = catalog;
        this.store = store;
    }

    /** A call of this endpoint's, or null. */
    synchronized Response handle(Request request) {
        Matcher path = PATH.matcher(request.path());
        if (!path.matches()) {
            return null;
        }
        String eventOid = path.group(1);
        String kind = path.group(2);
        String oid = path.group(3) == null ? null : Request.decode(path.group(3));
        if (catalog.byOid(eventOid) == null) {
            return Response.error(404, "no such event: " + eventOid);
        }
        ObjectNode sent = request.jsonBody();
        if (sent == null) {
            return Response.error(400, "the body is a JSON object");
        }
        String token = request.accessToken(sent);
        if (token == null) {
            return Response.error(401, "a user's access token is needed");
        }
        String method = request.method();
        if ("POST".equals(method) && oid == null) {
            return keep(eventOid, kind, token, sent, null);
        }
        if (oid != null && ("DELETE".equals(method) || ("PUT".equals(method) && UserPostStore.NOTES.equals(kind)))
                && !UserPostStore.RATINGS.equals(kind)) {
            ObjectNode stored = store.find(eventOid, kind, "oid", oid, "access_token", token);
            if (stored == null) {
                return Response.error(404, "the user has no " + wrapper(kind) + " " + oid);
            }
            if ("PUT".equals(method)) {
                return keep(eventOid, kind, token, sent, stored);
            }
            store.remove(eventOid, kind, stored);
            return answer(kind, stored, 200);
        }
        return Response.error(405, kind + ": POST to add" + (UserPostStore.RATINGS.equals(kind) ? "" : ", DELETE with an oid to remove")
                + (UserPostStore.NOTES.equals(kind) ? ", PUT with an oid to change" : ""));
    }

    /**
     * Adds the sent item, or puts it in the place of the one it replaces: the PUT's item ({@code put},
     * whose oid it keeps), or the user's item with the same oid, or of the same session (ratings) or
     * entity (bookmarks).
     */
    private Response keep(String eventOid, String kind, String token, ObjectNode sent, ObjectNode put) {
        JsonNode object = sent.get(wrapper(kind));
        if (!(object instanceof ObjectNode)) {
            return Response.error(422, "the body holds {\"" + wrapper(kind) + "\": {...}}");
        }
        ObjectNode item = ((ObjectNode) object).deepCopy();
        ObjectNode stored = put;
        String sentOid = put != null ? text(put, "oid") : text(item, "oid");
        if (UserPostStore.RATINGS.equals(kind)) {
            int value = item.path("value").asInt(0);
            if (text(item, "activity_oid") == null || value < 1 || value > 5 || !item.path("value").asText().trim().matches("\\d+")) {
                return Response.error(422, "a rating holds activity_oid and a value from 1 to 5");
            }
            item.put("value", value);
            if (stored == null) {
                stored = store.find(eventOid, kind, "activity_oid", text(item, "activity_oid"), "access_token", token);
            }
        } else {
            if (text(item, "entity_oid") == null || text(item, "entity_type") == null) {
                return Response.error(422, "a " + wrapper(kind) + " holds entity_type and entity_oid");
            }
            if (stored == null && sentOid != null) {
                stored = store.find(eventOid, kind, "oid", sentOid, "access_token", token);
            }
            if (stored == null && UserPostStore.BOOKMARKS.equals(kind)) {
                stored = store.find(eventOid, kind, "entity_type", text(item, "entity_type"), "entity_oid", text(item, "entity_oid"),
                        "access_token", token);
            }
        }
        String now = UserPostStore.now();
        if (stored != null && sentOid == null) {
            sentOid = text(stored, "oid");
        }
        item.put("oid", sentOid != null ? sentOid : store.newOid(wrapper(kind)));
        item.put("created_at", stored != null ? stored.path("created_at").asText(now) : now);
        item.put("updated_at", now);
        item.put("access_token", token);
        store.replace(eventOid, kind, stored, item);
        return answer(kind, item, stored != null ? 200 : 201);
    }

    /** {"bookmark"|"note"|"rating": item}, without the sender's token. */
    private static Response answer(String kind, ObjectNode item, int status) {
        ObjectNode body = Response.JSON.createObjectNode();
        ObjectNode copy = item.deepCopy();
        copy.remove("access_token");
        body.set(wrapper(kind), copy);
        return Response.json(status, body);
    }

    private static String wrapper(String kind) {
        return kind.substring(0, kind.length() - 1);
    }

    private static String text(JsonNode node, String field) {
        String value = node.path(field).isValueNode() && !node.path(field).isNull() ? node.get(field).asText().trim() : "";
        return value.isEmpty() || "null".equals(value) ? null : value;
    }
}
