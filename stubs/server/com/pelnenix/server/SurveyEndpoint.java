/*
 * Replacement server: a stand-in for the app's servers, not the real one. The survey server that
 * the polling SDK stand-in loads survey definitions from and uploads answers to (server-api.md 12).
 */
package com.pelnenix.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * On {@code https://polling[.env].app-host.example}, for a survey whose {@code zenlavo_survey_id} a
 * sample event's {@code surveys} rows hold, with its definition in the content file's
 * {@code survey_definitions} ({@code {"id", "name", "closed"?, "questions": [{"id", "text",
 * "multiple", "choices": [{"id": uuid, "text", "type"}]}]}}):
 * <ul>
 * <li>{@code GET /surveys/{id}}: the definition; 404 for a survey that is closed or unknown.</li>
 * <li>{@code POST /surveys/{id}/responses/{context}}: keeps the answer set ({@code context},
 *     {@code metadata}) as a {@code survey_responses} item of the event.</li>
 * <li>{@code POST /surveys/{id}/responses/{context}/answers/{question}}: keeps the answer
 *     ({@code answer_choices}) as a {@code survey_answers} item, in the place of an earlier answer to
 *     the question in that response.</li>
 * </ul>
 * Items carry {@code survey_id}, {@code context}, {@code question_id} and the sender's
 * {@code Authorization} header as {@code access_token}.
 */
final class SurveyEndpoint {
    private static final Pattern HOST = Pattern.compile("polling(\\.[a-z]+)?\\.app-host\\.example");
    private static final Pattern PATH = Pattern.compile("/surveys/(\\d+)(?:/responses/([^/]+)(?:/answers/(\\d+))?)?/?");

    private final EventCatalog catalog;
    private final UserPostStore store;

    SurveyEndpoint(EventCatalog catalog, UserPostStore store) {
        this.catalog = catalog;
        this.store = store;
    }

    static boolean servesHost(String host) {
        return HOST.matcher(host).matches();
    }

    synchronized Response handle(Request request) {
        Matcher path = PATH.matcher(request.path());
        if (!path.matches()) {
            return Response.error(404, "no such resource: " + request.path());
        }
        String surveyId = path.group(1);
        for (EventCatalog.SampleEvent event : catalog.all()) {
            JsonNode definition = definition(event, surveyId);
            if (definition == null) {
                continue;
            }
            if (path.group(2) == null) {
                return definition.path("closed").asBoolean() ? Response.error(404, "the survey is closed")
                        : Response.json(200, definition);
            }
            ObjectNode item = request.jsonBody();
            item.put("survey_id", surveyId);
            item.put("context", path.group(2));
            item.put("access_token", request.header("Authorization"));
            item.put("created_at", UserPostStore.now());
            if (path.group(3) == null) {
                store.add(event.oid, UserPostStore.SURVEY_RESPONSES, item);
            } else {
                item.put("question_id", path.group(3));
                store.replace(event.oid, UserPostStore.SURVEY_ANSWERS, store.find(event.oid, UserPostStore.SURVEY_ANSWERS,
                        "context", path.group(2), "question_id", path.group(3)), item);
            }
            return Response.json(201, item);
        }
        return Response.error(404, "no such survey: " + surveyId);
    }

    /** The event's definition of the survey, when one of its surveys rows has that id. */
    private static JsonNode definition(EventCatalog.SampleEvent event, String surveyId) {
        try {
            EventContent content = EventContent.of(event);
            if (content == null || content.rows.get("surveys") == null) {
                return null;
            }
            for (java.util.Map<String, Object> row : content.rows.get("surveys")) {
                if (surveyId.equals(String.valueOf(row.get("zenlavo_survey_id")))) {
                    for (JsonNode definition : Response.JSON.readTree(content.source).path("survey_definitions")) {
                        if (surveyId.equals(definition.path("id").asText())) {
                            return definition;
                        }
                    }
                }
            }
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
