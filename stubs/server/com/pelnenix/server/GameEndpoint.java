/*
 * Replacement server: a stand-in for the app's servers, not the real one. The game server
 * (server-api.md 8): an event's game settings and rules, its players and the actions they post.
 */
package com.pelnenix.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * On {@code https://game.eventgames.example}, for the events whose file has a {@code "game"} section
 * ({@code {"settings": {enabled, ends_at, end_date, end_time, time_zone, achievements, categories,
 * rule_actions}, "players": [{"ident", "score"}]}}, the sample players already in the game):
 * <ul>
 * <li>{@code GET /games/{oid}/settings}: {@code {"game": settings}} (the record's {@code game_settings_url}).</li>
 * <li>{@code GET /games/{oid}/rules}: an HTML page listing each category's achievements, what earns them
 *     and their points.</li>
 * <li>{@code POST /games/{oid}/players}: the caller's player, made when there is none. A logged-in
 *     user's token ({@code token-of-NAME}) is the player of that ident; a body {@code {"player":
 *     {"anonymous_access_token"}}} gives that anonymous player to the user (merge); a body
 *     {@code {"player": {uuid, game_opt_out, player_visible}}} makes a player of a local one.
 *     Otherwise a new anonymous player with its own token.</li>
 * <li>{@code GET|PUT /games/{oid}/players/{uuid}}: the player; PUT stores {@code player_visible} and
 *     {@code game_opt_out} as sent.</li>
 * <li>{@code POST /games/{oid}/players/{uuid}/actions} with {@code {"player_actions": [...]}}: kept with the
 *     player and in the store ({@code player_actions}, each with {@code player_uuid}).</li>
 * <li>{@code GET /games/{oid}/leaderboard} (the caller's token): the top ten of the players who take
 *     part and are visible, by points, and {@code me}.</li>
 * </ul>
 * A player is {@code {event_oid, uuid, anonymous_access_token, rank, score, player_visible, visible,
 * game_opt_out, progress}}: progress counts the player's actions by rule action up to its
 * {@code times}; score is the sample score plus the points of the achievements whose rule actions
 * are all done; rank is the place on the leaderboard (null when not on it).
 */
final class GameEndpoint {
    private static final Pattern HOST_PATTERN = Pattern.compile("game(\\.[^.]+)?\\.eventgames\\.example(:\\d+)?");
    private static final Pattern PATH = Pattern.compile("/games/([^/]+)/(settings|rules|leaderboard|players)(?:/([^/]+)(/actions)?)?/?");

    private final EventCatalog catalog;
    private final UserPostStore store;
    private final Map<String, JsonNode> settings = new HashMap<String, JsonNode>();
    /** Players by event oid, in the order they joined. */
    private final Map<String, List<ObjectNode>> players = new HashMap<String, List<ObjectNode>>();

    GameEndpoint(EventCatalog catalog, UserPostStore store, File dataDirectory) throws IOException {
        this.catalog = catalog;
        this.store = store;
        for (EventCatalog.SampleEvent event : catalog.all()) {
            JsonNode game = Response.JSON.readTree(new File(dataDirectory, "events/" + event.fileName)).path("game");
            if (game.isObject()) {
                settings.put(event.oid, game.get("settings"));
                List<ObjectNode> list = new ArrayList<ObjectNode>();
                for (JsonNode sample : game.path("players")) {
                    ObjectNode player = newPlayer(event.oid, sample.path("ident").asText());
                    player.put("base_score", sample.path("score").asInt());
                    list.add(player);
                }
                players.put(event.oid, list);
            }
        }
    }

    static boolean servesHost(String host) {
        return HOST_PATTERN.matcher(host).matches();
    }

    synchronized Response handle(Request request) {
        Matcher matcher = PATH.matcher(request.path());
        if (!matcher.matches() || !settings.containsKey(matcher.group(1))) {
            return null;
        }
        String oid = matcher.group(1);
        String what = matcher.group(2);
        ObjectNode body = request.jsonBody();
        String token = request.accessToken(null);
        if ("settings".equals(what)) {
            ObjectNode game = Response.JSON.createObjectNode();
            game.put("event_oid", oid);
            game.setAll((ObjectNode) settings.get(oid));
            ObjectNode answer = Response.JSON.createObjectNode();
            answer.set("game", game);
            return Response.json(200, answer);
        }
        if ("rules".equals(what)) {
            return Response.text(200, "text/html; charset=utf-8", rules(oid));
        }
        if ("leaderboard".equals(what)) {
            ObjectNode me = byToken(oid, token);
            return me == null ? Response.error(401, "no player") : Response.json(200, leaderboard(oid, me));
        }
        if (matcher.group(3) == null) {
            return "POST".equals(request.method()) ? answer(oid, join(oid, token, body.path("player"))) : null;
        }
        ObjectNode player = byField(oid, "uuid", matcher.group(3));
        if (player == null) {
            return Response.error(404, "no such player");
        }
        if (matcher.group(4) != null) {
            for (JsonNode action : body.path("player_actions")) {
                ObjectNode kept = ((ObjectNode) action).deepCopy();
                kept.put("player_uuid", player.get("uuid").asText());
                kept.put("access_token", token);
                ((ArrayNode) player.get("actions")).add(kept);
                store.add(oid, UserPostStore.PLAYER_ACTIONS, kept);
            }
            return answer(oid, player);
        }
        if ("PUT".equals(request.method())) {
            JsonNode sent = body.path("player");
            player.put("player_visible", sent.path("player_visible").asBoolean(player.get("player_visible").asBoolean()));
            player.put("game_opt_out", sent.path("game_opt_out").asBoolean(player.get("game_opt_out").asBoolean()));
        }
        return answer(oid, player);
    }

    /** The player a POST to players stands for, made or merged as the class comment says. */
    private ObjectNode join(String oid, String token, JsonNode sent) {
        String ident = token != null && token.startsWith("token-of-") ? ScheduleItemsEndpoint.identOf(token) : null;
        ObjectNode player = ident == null ? byToken(oid, token) : byField(oid, "ident", ident);
        if (sent.hasNonNull("anonymous_access_token")) {
            ObjectNode anonymous = byField(oid, "anonymous_access_token", sent.get("anonymous_access_token").asText());
            if (anonymous != null && anonymous.path("ident").isNull()) {
                if (player == null) {
                    anonymous.put("ident", ident);
                    return anonymous;
                }
                ((ArrayNode) player.get("actions")).addAll((ArrayNode) anonymous.get("actions"));
                players.get(oid).remove(anonymous);
            }
        }
        if (player == null) {
            player = newPlayer(oid, ident);
            if (sent.hasNonNull("uuid")) {
                player.put("uuid", sent.get("uuid").asText());
                player.put("game_opt_out", sent.path("game_opt_out").asBoolean(false));
                player.put("player_visible", sent.path("player_visible").asBoolean(true));
            }
            players.get(oid).add(player);
        }
        return player;
    }

    private static ObjectNode newPlayer(String oid, String ident) {
        ObjectNode player = Response.JSON.createObjectNode();
        player.put("event_oid", oid);
        player.put("uuid", UUID.randomUUID().toString());
        player.put("anonymous_access_token", "anonymous-" + UUID.randomUUID());
        player.put("ident", ident);
        player.put("base_score", 0);
        player.put("player_visible", true);
        player.put("game_opt_out", false);
        player.putArray("actions");
        return player;
    }

    private ObjectNode byField(String oid, String field, String value) {
        for (ObjectNode player : players.get(oid)) {
            if (player.path(field).asText().equals(value)) {
                return player;
            }
        }
        return null;
    }

    /** The player of a user's token or of an anonymous token, or null. */
    private ObjectNode byToken(String oid, String token) {
        if (token == null) {
            return null;
        }
        return token.startsWith("token-of-") ? byField(oid, "ident", ScheduleItemsEndpoint.identOf(token))
                : byField(oid, "anonymous_access_token", token);
    }

    private Response answer(String oid, ObjectNode player) {
        ObjectNode out = Response.JSON.createObjectNode();
        for (String field : new String[] {"event_oid", "uuid", "anonymous_access_token", "player_visible", "game_opt_out"}) {
            out.set(field, player.get(field));
        }
        int rank = rank(oid, player);
        if (rank > 0) {
            out.put("rank", rank);
        } else {
            out.putNull("rank");
        }
        out.put("score", score(oid, player));
        out.put("visible", onLeaderboard(player));
        ArrayNode progress = out.putArray("progress");
        for (JsonNode rule : settings.get(oid).path("rule_actions")) {
            ObjectNode item = progress.addObject();
            item.set("achievement_uid", rule.get("achievement_uid"));
            item.set("trigger_name", rule.get("trigger_name"));
            item.put("total", rule.path("times").asInt());
            item.put("completed", completed(player, rule));
        }
        ObjectNode body = Response.JSON.createObjectNode();
        body.set("player", out);
        return Response.json(200, body);
    }

    private static int completed(ObjectNode player, JsonNode rule) {
        int count = 0;
        for (JsonNode action : player.get("actions")) {
            if (action.path("trigger_name").asText().equals(rule.path("trigger_name").asText())) {
                count++;
            }
        }
        return Math.min(count, rule.path("times").asInt());
    }

    private int score(String oid, ObjectNode player) {
        int score = player.path("base_score").asInt();
        for (JsonNode achievement : settings.get(oid).path("achievements")) {
            boolean done = false;
            for (JsonNode rule : settings.get(oid).path("rule_actions")) {
                if (rule.path("achievement_uid").asText().equals(achievement.path("uid").asText())) {
                    done = completed(player, rule) >= rule.path("times").asInt();
                    if (!done) {
                        break;
                    }
                }
            }
            score += done ? achievement.path("points").asInt() : 0;
        }
        return score;
    }

    private static boolean onLeaderboard(ObjectNode player) {
        return player.get("player_visible").asBoolean() && !player.get("game_opt_out").asBoolean();
    }

    /** The players on the leaderboard, most points first. */
    private List<ObjectNode> ranked(final String oid) {
        List<ObjectNode> ranked = new ArrayList<ObjectNode>();
        for (ObjectNode player : players.get(oid)) {
            if (onLeaderboard(player)) {
                ranked.add(player);
            }
        }
        ranked.sort((a, b) -> Integer.compare(score(oid, b), score(oid, a)));
        return ranked;
    }

    private int rank(String oid, ObjectNode player) {
        return ranked(oid).indexOf(player) + 1;
    }

    private ObjectNode leaderboard(String oid, ObjectNode me) {
        ObjectNode body = Response.JSON.createObjectNode();
        ArrayNode top = body.putArray("players");
        List<ObjectNode> ranked = ranked(oid);
        for (int i = 0; i < ranked.size() && i < 10; i++) {
            top.add(entry(oid, ranked.get(i)));
        }
        ObjectNode mine = entry(oid, me);
        mine.put("visible", onLeaderboard(me));
        mine.set("player_visible", me.get("player_visible"));
        mine.set("game_opt_out", me.get("game_opt_out"));
        body.set("me", mine);
        return body;
    }

    private ObjectNode entry(String oid, ObjectNode player) {
        ObjectNode entry = Response.JSON.createObjectNode();
        entry.put("name", name(oid, player.path("ident").asText(null)));
        entry.put("score", score(oid, player));
        entry.putNull("avatar_url");
        int rank = rank(oid, player);
        if (rank > 0) {
            entry.put("rank", rank);
        } else {
            entry.putNull("rank");
        }
        entry.set("oid", player.get("uuid"));
        return entry;
    }

    /** The attendee's name for the ident, the ident when unknown, null for an anonymous player. */
    private String name(String oid, String ident) {
        if (ident == null) {
            return null;
        }
        for (JsonNode attendee : catalog.byOid(oid).attendees()) {
            if (ident.equals(attendee.path("ident").asText())) {
                return attendee.path("profile").path("first_name").asText() + " " + attendee.path("profile").path("last_name").asText();
            }
        }
        return ident;
    }

    private String rules(String oid) {
        StringBuilder html = new StringBuilder("<html><body><h1>Rules</h1>");
        for (JsonNode category : settings.get(oid).path("categories")) {
            html.append("<h2>").append(category.path("name").asText()).append("</h2><ul>");
            for (JsonNode achievement : settings.get(oid).path("achievements")) {
                if (achievement.path("category_uid").asText().equals(category.path("uid").asText())) {
                    html.append("<li>").append(achievement.path("name").asText()).append(": ")
                            .append(achievement.path("completion_text").asText()).append(" (")
                            .append(achievement.path("points").asInt()).append(" points)</li>");
                }
            }
            html.append("</ul>");
        }
        return html.append("</body></html>").toString();
    }
}
