/*
 * Replacement server: a stand-in for the app's servers, not the real one. Seats in sessions
 * (server-api.md H10, H11): a user registers for a session, which takes a seat when one is left, and
 * unregisters, which frees it.
 */
package com.pelnenix.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Through the proxy's hub prefix, each call with the user's access token (401 without):
 * <ul>
 * <li>{@code POST /hub/client/v3/user/events/{oid}/scheduled_activities} with {@code {"activity_oid": S}}:
 *     registers the user for the session. A session the user holds a seat in answers failed
 *     {@code already_registered}; a session with no seat left failed {@code session_full}; otherwise
 *     the user takes a seat: {@code success} with the seat as {@code scheduled_activity} (a schedule
 *     item: oid, activity_oid, name, location, start_datetime, end_datetime, registration_status
 *     "registered"). A session whose seats come from an outside system (its {@code
 *     session_external_source}) answers {@code pending} (202) with {@code status_data} (status_url,
 *     status_poll_schedule, expires_at); the outside system answers on the seat entry's
 *     {@code answer_after_polls}-th poll (default 1), with the seats left at that time.</li>
 * <li>{@code GET /hub/client/v3/user/events/{oid}/scheduled_activities/requests/{request id}} (the
 *     status_url): the request's state, in the same form; 404 for an unknown request or another
 *     user's.</li>
 * <li>{@code DELETE /hub/client/v3/user/events/{oid}/scheduled_activities/{seat oid}}: frees the user's
 *     seat, {@code success} with {@code operation} "unregister"; failed {@code already_unregistered}
 *     when the user holds no such seat.</li>
 * </ul>
 * Failures and answers are 200 (202 while pending), as the app reads their {@code status} and
 * {@code errors}. The seats are the store's {@code scheduled_activities} (each the seat's schedule
 * item and its holder's {@code access_token}). Capacities come from the content file's {@code seats}
 * (EventContent's file): {@code [{"activity_oid", "capacity", "held_by": [tokens], "answer_after_polls"}]};
 * {@code held_by} are seats other users hold from the start. A session without an entry has no limit.
 */
final class ScheduledActivitiesEndpoint {
    private static final Pattern PATH = Pattern.compile("/hub/client/v3/user/events/([^/]+)/scheduled_activities(?:/(requests/)?([^/]+))?/?");
    /** Milliseconds between the app's status polls. */
    private static final int[] POLL_SCHEDULE = {2000, 4000, 8000, 16000};

    private final EventCatalog catalog;
    private final UserPostStore store;
    /** Registrations the outside system has not answered yet, by request id. */
    private final Map<String, ObjectNode> pending = new HashMap<String, ObjectNode>();

    /** Keeps the seats the sample data's users hold from the start. */
    ScheduledActivitiesEndpoint(EventCatalog catalog, UserPostStore store) throws IOException {
        this.catalog = catalog;
        this.store = store;
        for (EventCatalog.SampleEvent event : catalog.all()) {
            for (JsonNode seats : seats(event).values()) {
                for (JsonNode holder : seats.path("held_by")) {
                    store.add(event.oid, UserPostStore.SCHEDULED_ACTIVITIES,
                            seat(event, seats.path("activity_oid").asText(), holder.asText()));
                }
            }
        }
    }

    /** A call of this endpoint's, or null. */
    synchronized Response handle(Request request) {
        Matcher path = PATH.matcher(request.path());
        if (!path.matches()) {
            return null;
        }
        EventCatalog.SampleEvent event = catalog.byOid(path.group(1));
        if (event == null) {
            return Response.error(404, "no such event: " + path.group(1));
        }
        ObjectNode sent = request.jsonBody();
        String token = request.accessToken(sent);
        if (token == null) {
            return Response.error(401, "a user's access token is needed");
        }
        String oid = path.group(3) == null ? null : Request.decode(path.group(3));
        try {
            if ("POST".equals(request.method()) && oid == null) {
                return register(event, token, sent == null ? "" : sent.path("activity_oid").asText(""));
            }
            if ("GET".equals(request.method()) && path.group(2) != null) {
                return poll(event, token, oid);
            }
            if ("DELETE".equals(request.method()) && oid != null && path.group(2) == null) {
                return unregister(event, token, oid);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Response.error(405, "scheduled_activities: POST to register, DELETE with a seat's oid to unregister, GET a request's status");
    }

    private Response register(EventCatalog.SampleEvent event, String token, String activityOid) throws IOException {
        Map<String, Object> session = session(event, activityOid);
        if (session == null) {
            return Response.error(422, "no session \"" + activityOid + "\"");
        }
        if (EventContent.firstText(session, "session_external_source") == null) {
            return decide(event, token, activityOid);
        }
        String id = store.newOid("request");
        ObjectNode request = Response.JSON.createObjectNode();
        request.put("token", token);
        request.put("activity_oid", activityOid);
        request.put("polls_left", Math.max(1, seats(event).containsKey(activityOid)
                ? seats(event).get(activityOid).path("answer_after_polls").asInt(1) : 1));
        request.put("status_url", ReplacementServer.PROXY_BASE + "/hub/client/v3/user/events/" + event.oid
                + "/scheduled_activities/requests/" + id);
        request.put("expires_at", Instant.now().plus(10, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString());
        pending.put(id, request);
        return pendingAnswer(request);
    }

    private Response poll(EventCatalog.SampleEvent event, String token, String id) throws IOException {
        ObjectNode request = pending.get(id);
        if (request == null || !token.equals(request.path("token").asText())) {
            return Response.error(404, "no such request: " + id);
        }
        int left = request.path("polls_left").asInt() - 1;
        request.put("polls_left", left);
        if (left > 0) {
            return pendingAnswer(request);
        }
        pending.remove(id);
        return decide(event, token, request.path("activity_oid").asText());
    }

    /** Takes a seat for the user when one is left. */
    private Response decide(EventCatalog.SampleEvent event, String token, String activityOid) throws IOException {
        ObjectNode held = store.find(event.oid, UserPostStore.SCHEDULED_ACTIVITIES, "activity_oid", activityOid, "access_token", token);
        if (held != null) {
            return answer("register", "failed", activityOid, held, "already_registered");
        }
        JsonNode limit = seats(event).get(activityOid);
        if (limit != null && taken(event, activityOid) >= limit.path("capacity").asInt()) {
            return answer("register", "failed", activityOid, null, "session_full");
        }
        ObjectNode seat = seat(event, activityOid, token);
        store.add(event.oid, UserPostStore.SCHEDULED_ACTIVITIES, seat);
        return answer("register", "success", activityOid, seat, null);
    }

    private Response unregister(EventCatalog.SampleEvent event, String token, String seatOid) {
        ObjectNode held = store.find(event.oid, UserPostStore.SCHEDULED_ACTIVITIES, "oid", seatOid, "access_token", token);
        if (held == null) {
            ObjectNode body = answerBody("unregister", "failed", null, null, "already_unregistered");
            body.put("scheduled_activity_oid", seatOid);
            return Response.json(200, body);
        }
        store.remove(event.oid, UserPostStore.SCHEDULED_ACTIVITIES, held);
        return answer("unregister", "success", held.path("activity_oid").asText(), held, null);
    }

    private int taken(EventCatalog.SampleEvent event, String activityOid) {
        int count = 0;
        for (ObjectNode seat : store.all(event.oid, UserPostStore.SCHEDULED_ACTIVITIES)) {
            if (activityOid.equals(seat.path("activity_oid").asText())) {
                count++;
            }
        }
        return count;
    }

    private static Response pendingAnswer(ObjectNode request) {
        ObjectNode body = answerBody("register", "pending", request.path("activity_oid").asText(), null, null);
        ObjectNode data = body.putObject("status_data");
        data.put("status_url", request.path("status_url").asText());
        for (int delay : POLL_SCHEDULE) {
            data.withArray("status_poll_schedule").add(delay);
        }
        data.put("expires_at", request.path("expires_at").asText());
        return Response.json(202, body);
    }

    private static Response answer(String operation, String status, String activityOid, ObjectNode seat, String error) {
        return Response.json(200, answerBody(operation, status, activityOid, seat, error));
    }

    /** {status, operation, activity_oid, scheduled_activity_oid, scheduled_activity, errors}. */
    private static ObjectNode answerBody(String operation, String status, String activityOid, ObjectNode seat, String error) {
        ObjectNode body = Response.JSON.createObjectNode();
        body.put("status", status);
        body.put("operation", operation);
        body.put("activity_oid", activityOid);
        if (seat != null) {
            ObjectNode copy = seat.deepCopy();
            copy.remove("access_token");
            body.put("scheduled_activity_oid", copy.path("oid").asText());
            body.set("scheduled_activity", copy);
        }
        if (error != null) {
            body.putArray("errors").addObject().put("code", error);
        }
        return body;
    }

    /** A new seat of the user in the session: its schedule item, times in the event's wall time. */
    private ObjectNode seat(EventCatalog.SampleEvent event, String activityOid, String token) throws IOException {
        Map<String, Object> session = session(event, activityOid);
        if (session == null) {
            throw new IOException(event.fileName + ": seats of an unknown session \"" + activityOid + "\"");
        }
        String now = UserPostStore.now();
        ObjectNode seat = Response.JSON.createObjectNode();
        seat.put("oid", store.newOid("scheduled-activity"));
        seat.put("activity_oid", activityOid);
        seat.put("name", EventContent.firstText(session, "name"));
        seat.put("location", location(event, session));
        seat.put("start_datetime", wallTime(session.get("start_datetime")));
        seat.put("end_datetime", wallTime(session.get("end_datetime")));
        seat.put("registration_status", "registered");
        seat.put("created_at", now);
        seat.put("updated_at", now);
        seat.put("access_token", token);
        return seat;
    }

    private static String location(EventCatalog.SampleEvent event, Map<String, Object> session) throws IOException {
        String name = EventContent.firstText(session, "location_name");
        for (Map<String, Object> location : EventContent.of(event).rows("locations")) {
            if (name == null && location.get("oid") != null && location.get("oid").equals(session.get("location_oid"))) {
                name = EventContent.firstText(location, "name");
            }
        }
        return name;
    }

    /** "yyyy-MM-dd HH:mm:ss.SSS" to "yyyy-MM-dd'T'HH:mm:ss'Z'", the same wall time, as the hub sends it. */
    private static String wallTime(Object dbTime) {
        return dbTime instanceof String && ((String) dbTime).length() >= 19
                ? ((String) dbTime).substring(0, 10) + "T" + ((String) dbTime).substring(11, 19) + "Z" : null;
    }

    private static Map<String, Object> session(EventCatalog.SampleEvent event, String activityOid) throws IOException {
        for (Map<String, Object> row : EventContent.of(event).rows("activities")) {
            if (activityOid.equals(row.get("oid"))) {
                return row;
            }
        }
        return null;
    }

    /** The content file's seat entries by session; each session must be a limited one of the file. */
    private static Map<String, JsonNode> seats(EventCatalog.SampleEvent event) throws IOException {
        EventContent content = EventContent.of(event);
        Map<String, JsonNode> seats = new HashMap<String, JsonNode>();
        for (JsonNode entry : Response.JSON.readTree(content.source).path("seats")) {
            Map<String, Object> session = session(event, entry.path("activity_oid").asText(""));
            if (session == null || !"limited".equals(session.get("capacity_type")) || !entry.path("capacity").canConvertToInt()) {
                throw new IOException(content.source.getName() + ": seats of a session that is not limited, or without a capacity: " + entry);
            }
            seats.put(entry.path("activity_oid").asText(), entry);
        }
        return seats;
    }
}
