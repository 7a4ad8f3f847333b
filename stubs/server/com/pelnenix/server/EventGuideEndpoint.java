/*
 * Replacement server: a stand-in for the app's servers, not the real one. Calls an event guide makes
 * when it first opens (server-api.md 5 and H15): the attendee directory sync and the survey
 * respondent token.
 */
package com.pelnenix.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <ul>
 * <li>{@code GET https://attendees[.env].app-host.example/attendee_directory/{oid}/sync[?secret=][&page=n|&since=g]}:
 *     the event's attendees, {@code {"next_sync", "remaining": [], "attendees": [...]}}, plus
 *     {@code search_view} when the event file sets {@code attendee_search_view}. The attendees are the
 *     event file's {@code attendees} and those who joined since (EventCatalog.SampleEvent.join); one
 *     that is not {@code visible} goes out as {@code {oid, generation, removed: true}}. A full sync
 *     comes in pages of {@value #PAGE_SIZE} ({@code page=n}, the first page lists the URLs of the
 *     others in {@code remaining}); {@code next_sync} asks for the entries of a higher
 *     {@code generation} than the highest one now ({@code since=g}). A locked event's list needs its
 *     {@code event_secret} (403 without).</li>
 * <li>{@code POST /hub/client/v3/events/{oid}/respondents} with {@code {user_oid?, respondent_id?,
 *     survey_token?}}: the survey respondent of the user ({@code user_oid}) at the event, made on first
 *     call, or a new anonymous one without {@code user_oid}; {@code PUT} rebinds an existing
 *     {@code survey_token} to {@code user_oid} (404 for an unknown token). Answers
 *     {@code {"survey_token", "respondent_id"}}.</li>
 * </ul>
 */
final class EventGuideEndpoint {
    private static final Pattern ATTENDEES_HOST = Pattern.compile("attendees(\\.[a-z]+)?\\.app-host\\.example");
    private static final Pattern ATTENDEES_PATH = Pattern.compile("/attendee_directory/([^/]+)/sync/?");
    private static final int PAGE_SIZE = 3;
    private static final Pattern RESPONDENTS_PATH = Pattern.compile("/hub/client/v3/events/([^/]+)/respondents/?");

    private final EventCatalog catalog;
    /** survey_token to respondent {survey_token, respondent_id, event oid, user_oid}. */
    private final Map<String, ObjectNode> respondents = new LinkedHashMap<String, ObjectNode>();

    EventGuideEndpoint(EventCatalog catalog) {
        this.catalog = catalog;
    }

    static boolean servesHost(String host) {
        return ATTENDEES_HOST.matcher(host).matches();
    }

    /** A call to the attendee directory host. */
    Response handleAttendees(Request request) {
        Matcher path = ATTENDEES_PATH.matcher(request.path());
        if (!path.matches() || !"GET".equals(request.method())) {
            return Response.error(404, "no such resource: " + request.path());
        }
        EventCatalog.SampleEvent event = catalog.byOid(path.group(1));
        if (event == null || !event.published()) {
            return Response.error(404, "no such event: " + path.group(1));
        }
        if ("locked".equals(event.type) && !EventDownloadEndpoint.eventSecret(event).equals(request.param("secret"))) {
            return Response.error(403, "the event's attendees need its secret");
        }
        String base = request.origin() + request.path() + "?" + (request.param("secret") != null ? "secret=" + request.param("secret") + "&" : "");
        int since = request.param("since") == null ? -1 : Integer.parseInt(request.param("since"));
        int page = request.param("page") == null ? 1 : Integer.parseInt(request.param("page"));
        ObjectNode body = Response.JSON.createObjectNode();
        com.fasterxml.jackson.databind.node.ArrayNode remaining = body.putArray("remaining");
        com.fasterxml.jackson.databind.node.ArrayNode attendees = body.putArray("attendees");
        int highest = 0;
        int count = 0;
        for (JsonNode attendee : event.attendees()) {
            int generation = attendee.path("generation").asInt();
            highest = Math.max(highest, generation);
            if (since >= 0 ? generation > since : count++ / PAGE_SIZE + 1 == page) {
                attendees.add(attendee.path("visible").asBoolean(true) ? attendee : Response.JSON.createObjectNode()
                        .put("oid", attendee.path("oid").asText()).put("generation", generation).put("removed", true));
            }
        }
        for (int more = 2; since < 0 && page == 1 && more <= (count + PAGE_SIZE - 1) / PAGE_SIZE; more++) {
            remaining.add(base + "page=" + more);
        }
        body.put("next_sync", base + "since=" + highest);
        if (event.attendeeSearchView() != null) {
            body.put("search_view", event.attendeeSearchView());
        }
        return Response.json(200, body);
    }

    /** A call through the proxy, or null when it is not one of this endpoint's. */
    synchronized Response handle(Request request) {
        Matcher path = RESPONDENTS_PATH.matcher(request.path());
        if (!path.matches()) {
            return null;
        }
        String oid = path.group(1);
        if (catalog.byOid(oid) == null) {
            return Response.error(404, "no such event: " + oid);
        }
        JsonNode sent;
        try {
            sent = request.body().trim().isEmpty() ? Response.JSON.createObjectNode() : Response.JSON.readTree(request.body());
        } catch (IOException e) {
            return Response.error(400, "the body is a JSON object");
        }
        String userOid = sent.path("user_oid").asText("");
        if ("PUT".equals(request.method())) {
            ObjectNode respondent = respondents.get(sent.path("survey_token").asText(""));
            if (respondent == null || !oid.equals(respondent.path("event_oid").asText())) {
                return Response.error(404, "no such respondent");
            }
            respondent.put("user_oid", userOid);
            return answer(respondent);
        }
        if (!"POST".equals(request.method())) {
            return Response.error(405, "respondents are made with POST and rebound with PUT");
        }
        if (!userOid.isEmpty()) {
            for (ObjectNode respondent : respondents.values()) {
                if (oid.equals(respondent.path("event_oid").asText()) && userOid.equals(respondent.path("user_oid").asText())) {
                    return answer(respondent);
                }
            }
        }
        ObjectNode respondent = Response.JSON.createObjectNode();
        respondent.put("survey_token", UUID.randomUUID().toString());
        respondent.put("respondent_id", "r-" + (respondents.size() + 1));
        respondent.put("event_oid", oid);
        respondent.put("user_oid", userOid);
        respondents.put(respondent.get("survey_token").asText(), respondent);
        return answer(respondent);
    }

    private static Response answer(ObjectNode respondent) {
        ObjectNode body = Response.JSON.createObjectNode();
        body.put("survey_token", respondent.path("survey_token").asText());
        body.put("respondent_id", respondent.path("respondent_id").asText());
        return Response.json(200, body);
    }
}
