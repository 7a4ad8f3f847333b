/*
 * Replacement server: a stand-in for the app's servers, not the real one. Live Q&A of an event's
 * sessions (server-api.md 10): a session's question period, and the questions users ask in it.
 */
package com.pelnenix.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * On the authentication service host, {@code https://auth[.env].app-host.example} (not proxied), from
 * the periods in the sample data ({@code live_qa}, see EventContent):
 * <ul>
 * <li>{@code GET /questions/events/{oid}/periods/{session oid}[?access_token=]}: the session's state,
 *     <pre>{"data": {"type": "periods", "id": session oid, "attributes": {"enabled", "active", "moderator",
 *     "opens_at", "closes_at"}, "links": {"create": url}}}</pre> enabled when the session has a period,
 *     active while the period is open by the server's clock, moderator when the caller's token is one
 *     of the period's {@code moderator_tokens}. A session without a period answers enabled, active and
 *     moderator false, without times and links; a session the event does not have is 404.</li>
 * <li>{@code POST} to the state's {@code links.create},
 *     {@code /questions/events/{oid}/periods/{session oid}/questions}, with a JSON body, either
 *     {@code {"data": {"type": "questions", "attributes": {"body": text, ...}}}} or the attributes
 *     alone (the text may also be named {@code text}, {@code question} or {@code content}), and the
 *     asker's access token if any: keeps the question for the session; 201
 *     {@code {"data": {"type": "questions", "id", "attributes": {..., "body", "session_oid",
 *     "created_at"}}}}. 404 when the session has no period, 403 while it is not open, 422 without a
 *     text.</li>
 * </ul>
 */
final class LiveQAEndpoint {
    private static final Pattern HOST = Pattern.compile("auth(\\.[a-z]+)?\\.app-host\\.example");
    private static final Pattern STATE_PATH = Pattern.compile("/questions/events/([^/]+)/periods/([^/]+)/?");
    private static final Pattern QUESTIONS_PATH = Pattern.compile("/questions/events/([^/]+)/periods/([^/]+)/questions/?");
    private static final String[] TEXT_FIELDS = {"body", "text", "question", "content"};

    private final EventCatalog catalog;
    private final UserPostStore store;

    LiveQAEndpoint(EventCatalog catalog, UserPostStore store) {
        this.catalog = catalog;
        this.store = store;
    }

    static boolean servesHost(String host) {
        return HOST.matcher(host).matches();
    }

    /** A call to the authentication service host. */
    synchronized Response handle(Request request) {
        Matcher state = STATE_PATH.matcher(request.path());
        Matcher questions = QUESTIONS_PATH.matcher(request.path());
        Matcher path = state.matches() ? state : questions.matches() ? questions : null;
        if (path == null) {
            return Response.error(404, "no such resource: " + request.path());
        }
        String eventOid = path.group(1);
        String sessionOid = Request.decode(path.group(2));
        EventCatalog.SampleEvent event = catalog.byOid(eventOid);
        EventContent content;
        try {
            content = event == null ? null : EventContent.of(event);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (content == null || !hasSession(content, sessionOid)) {
            return Response.error(404, "no such session: " + eventOid + "/" + sessionOid);
        }
        EventContent.LiveQaPeriod period = null;
        for (EventContent.LiveQaPeriod candidate : content.liveQaPeriods) {
            if (candidate.activityOid.equals(sessionOid)) {
                period = candidate;
            }
        }
        if (path == state) {
            return "GET".equals(request.method()) ? state(request, sessionOid, period)
                    : Response.error(405, "the live Q&A state is read with GET");
        }
        if (!"POST".equals(request.method())) {
            return Response.error(405, "questions are asked with POST");
        }
        return ask(request, eventOid, sessionOid, period);
    }

    private static boolean hasSession(EventContent content, String sessionOid) {
        for (Map<String, Object> session : content.rows("activities")) {
            if (sessionOid.equals(session.get("oid"))) {
                return true;
            }
        }
        return false;
    }

    private Response state(Request request, String sessionOid, EventContent.LiveQaPeriod period) {
        ObjectNode body = Response.JSON.createObjectNode();
        ObjectNode data = body.putObject("data");
        data.put("type", "periods");
        data.put("id", sessionOid);
        ObjectNode attributes = data.putObject("attributes");
        String token = request.accessToken(null);
        attributes.put("enabled", period != null);
        attributes.put("active", period != null && period.isOpen(Instant.now()));
        attributes.put("moderator", period != null && token != null && period.moderatorTokens.contains(token));
        if (period != null) {
            attributes.put("opens_at", period.opensAt.toString());
            attributes.put("closes_at", period.closesAt.toString());
            data.putObject("links").put("create", request.origin() + request.path().replaceAll("/$", "") + "/questions");
        }
        return Response.json(200, body);
    }

    private Response ask(Request request, String eventOid, String sessionOid, EventContent.LiveQaPeriod period) {
        if (period == null) {
            return Response.error(404, "the session has no live Q&A");
        }
        if (!period.isOpen(Instant.now())) {
            return Response.error(403, "the session's live Q&A is not open");
        }
        ObjectNode sent = request.jsonBody();
        if (sent == null) {
            return Response.error(400, "the body is a JSON object");
        }
        JsonNode attributes = sent.path("data").path("attributes");
        if (!attributes.isObject()) {
            attributes = sent.path("question").isObject() ? sent.get("question") : sent;
        }
        ObjectNode question = Response.JSON.createObjectNode();
        for (Iterator<Map.Entry<String, JsonNode>> it = attributes.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> field = it.next();
            if (!"access_token".equals(field.getKey())) {
                question.set(field.getKey(), field.getValue());
            }
        }
        String text = null;
        for (String name : TEXT_FIELDS) {
            if (text == null && attributes.path(name).isTextual() && !attributes.get(name).asText().trim().isEmpty()) {
                text = attributes.get(name).asText().trim();
            }
        }
        if (text == null) {
            return Response.error(422, "a question needs its text (\"body\")");
        }
        question.put("body", text);
        question.put("session_oid", sessionOid);
        question.put("created_at", UserPostStore.now());
        String id = store.newOid("question");
        ObjectNode kept = question.deepCopy();
        kept.put("id", id);
        String token = request.accessToken(sent);
        if (token != null) {
            kept.put("access_token", token);
        }
        store.add(eventOid, UserPostStore.QUESTIONS, kept);

        ObjectNode body = Response.JSON.createObjectNode();
        ObjectNode data = body.putObject("data");
        data.put("type", "questions");
        data.put("id", id);
        data.set("attributes", question);
        return Response.json(201, body);
    }
}
