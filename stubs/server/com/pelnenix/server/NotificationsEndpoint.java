/*
 * Replacement server: a stand-in for the app's servers, not the real one. Event notification
 * subscriptions and the notifications list (server-api.md C2-C4), which a finished download, the
 * guide's sync and an event's removal call.
 */
package com.pelnenix.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Through the proxy's event center prefix:
 * <ul>
 * <li>{@code POST /ec/notifications} with {@code {"format", "platform", "app_oid", "resource_type": "Event",
 *     "resource_oid", "device_token", "ident"?}}: subscribes the device to the event's notifications;
 *     201 {@code {"notification_subscription": {...}}}. An unknown event is 404, no device token 422.</li>
 * <li>{@code GET /ec/notifications?device_token&resource_oid&resource_type=Event&since}: the event's
 *     notifications published after {@code since}, oldest first, as {@code [{"notification": {...}}]}.
 *     They are those of the event file's "notifications" and what {@link #publish} adds.</li>
 * <li>{@code DELETE /ec/notifications/{device_token}?resource_oid&resource_type=Event}: ends the
 *     subscription; 200 {@code {}}, or 404 when there was none.</li>
 * </ul>
 * Subscriptions live as long as the server.
 */
final class NotificationsEndpoint {
    private static final Pattern UNSUBSCRIBE_PATH = Pattern.compile("/ec/notifications/([^/]+)/?");

    private final EventCatalog catalog;
    private final UserPostStore store;
    /** "token|event oid" to the subscription. */
    private final Map<String, ObjectNode> subscriptions = new LinkedHashMap<String, ObjectNode>();
    /** Sent notifications by event oid, oldest first. */
    private final Map<String, List<ObjectNode>> sent = new LinkedHashMap<String, List<ObjectNode>>();

    NotificationsEndpoint(EventCatalog catalog, UserPostStore store) {
        this.catalog = catalog;
        this.store = store;
        for (EventCatalog.SampleEvent event : catalog.all()) {
            for (JsonNode notification : event.notifications()) {
                ObjectNode sample = (ObjectNode) notification;
                sample.put("created_at", sample.path("published_at").asText());
                sample.put("updated_at", sample.path("published_at").asText());
                publish(event.oid, sample);
            }
        }
    }

    /** Records a notification sent to an event's subscribers (its published_at is an ISO instant). */
    synchronized void publish(String eventOid, ObjectNode notification) {
        List<ObjectNode> list = sent.get(eventOid);
        if (list == null) {
            list = new ArrayList<ObjectNode>();
            sent.put(eventOid, list);
        }
        list.add(notification);
    }

    /** A call of this endpoint's, or null. */
    synchronized Response handle(Request request) {
        String path = request.path();
        if ("/ec/notifications".equals(path) || "/ec/notifications/".equals(path)) {
            if ("POST".equals(request.method())) {
                return subscribe(request);
            }
            if ("GET".equals(request.method())) {
                return list(request);
            }
            return Response.error(405, "notifications are read with GET and subscribed with POST");
        }
        Matcher matcher = UNSUBSCRIBE_PATH.matcher(path);
        if (matcher.matches() && "DELETE".equals(request.method())) {
            String key = Request.decode(matcher.group(1)) + "|" + request.param("resource_oid");
            ObjectNode subscription = subscriptions.remove(key);
            if (subscription == null) {
                return Response.error(404, "no such subscription");
            }
            store.remove(request.param("resource_oid"), UserPostStore.NOTIFICATION_SUBSCRIPTIONS, subscription);
            return Response.json(200, Response.JSON.createObjectNode());
        }
        return null;
    }

    private Response subscribe(Request request) {
        JsonNode body;
        try {
            body = Response.JSON.readTree(request.body());
        } catch (IOException e) {
            return Response.error(400, "the body is a JSON object");
        }
        if (!(body instanceof ObjectNode)) {
            return Response.error(400, "the body is a JSON object");
        }
        String eventOid = body.path("resource_oid").asText("");
        if (!"Event".equals(body.path("resource_type").asText("")) || catalog.byOid(eventOid) == null) {
            return Response.error(404, "no such event: " + eventOid);
        }
        String token = body.path("device_token").asText("");
        if (token.isEmpty()) {
            return Response.error(422, "device_token is missing");
        }
        ObjectNode subscription = ((ObjectNode) body).deepCopy();
        subscription.put("created_at", Instant.now().toString());
        store.replace(eventOid, UserPostStore.NOTIFICATION_SUBSCRIPTIONS, subscriptions.put(token + "|" + eventOid, subscription),
                subscription);
        ObjectNode answer = Response.JSON.createObjectNode();
        answer.set("notification_subscription", subscription);
        return Response.json(201, answer);
    }

    private Response list(Request request) {
        String eventOid = request.param("resource_oid");
        if (eventOid == null || catalog.byOid(eventOid) == null) {
            return Response.error(404, "no such event: " + eventOid);
        }
        Instant since = Instant.EPOCH;
        if (request.param("since") != null) {
            try {
                since = Instant.parse(request.param("since"));
            } catch (DateTimeParseException e) {
                return Response.error(400, "since is yyyy-MM-ddTHH:mm:ssZ");
            }
        }
        ArrayNode answer = Response.JSON.createArrayNode();
        List<ObjectNode> list = sent.get(eventOid);
        if (list != null) {
            for (ObjectNode notification : list) {
                if (!Instant.parse(notification.path("published_at").asText()).isBefore(since)) {
                    answer.addObject().set("notification", notification);
                }
            }
        }
        return Response.json(200, answer);
    }
}
