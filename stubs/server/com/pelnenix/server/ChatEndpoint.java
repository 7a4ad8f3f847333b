/*
 * Replacement server: a stand-in for the app's servers, not the real one. The attendees' chat
 * (server-api.md 9): the chat server's REST calls and the PubNub calls the app's PubNub client makes
 * (its origin setting points here), relaying a message from one attendee to the other.
 */
package com.pelnenix.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Channels join two users of an event; a user is {@code user_IDENT} (the oid of the account of the
 * token {@code token-of-IDENT}, and the attendees' {@code messaging_id}; without '-', which the app
 * reads as an attendee's oid). A channel's name is the
 * event oid and the two user oids in sort order, joined by '.'; a user's targeted channel is
 * {@code EVENT.targeted.USER}. Channels and messages are the store's {@code chat_channels}
 * ({@code {channel_oid, event_oid, users: [{oid, status}]}}) and {@code chat_messages} (the payload
 * with its {@code channel} and {@code timetoken}); the content file's {@code chat} section gives the
 * channels there are at the start: {@code [{"users": [ident, ident], "messages": [{"from": ident,
 * "text", "minutes_ago"}]}]}.
 * <ul>
 * <li>On {@code https://chat[.env].app-host.example/api/e/{E}/chat/}, with the user's access token:
 *     {@code PUT channels} {@code {"user_oids": [a, b]}} gives {@code {"results": channel}}, made on
 *     first call (each user then hears a "new channel" message on their targeted channel);
 *     {@code GET subscriptions} the credentials (the token is the auth key), the targeted channel and
 *     the user's channels; {@code PUT block} {@code {"channel_oid", "block"}} sets the caller's status
 *     on the channel to blocking or active; {@code POST publish} keeps a carbon copy
 *     ({@code chat_carbon_copies}).</li>
 * <li>PubNub, plain http by path: {@code /publish/{pub}/{sub}/0/{channel}/0/{json}} keeps the message
 *     ([1, "Sent", timetoken]; 403 when a user of the channel blocks it);
 *     {@code /v2/subscribe/{sub}/{channels}/0?tt=} answers at once for tt 0, else with the messages
 *     after tt, waiting up to a second for one; {@code /v2/history/sub-key/{sub}/channel/{channel}?count=}
 *     the latest messages, oldest first; presence calls answer OK.</li>
 * </ul>
 */
final class ChatEndpoint {
    private static final Pattern HOST = Pattern.compile("chat(\\.[a-z]+)?\\.app-host\\.example");
    private static final Pattern REST = Pattern.compile("/api/e/([^/]+)/chat/(channels|subscriptions|block|publish)/?");
    private static final Pattern PUBLISH = Pattern.compile("/publish/[^/]+/[^/]+/0/([^/]+)/0/(.+)");
    private static final Pattern SUBSCRIBE = Pattern.compile("/v2/subscribe/[^/]+/([^/]+)/0/?");
    private static final Pattern HISTORY = Pattern.compile("/v2/history/sub-key/[^/]+/channel/([^/]+)/?");

    private final EventCatalog catalog;
    private final UserPostStore store;
    private long lastTimetoken;

    ChatEndpoint(EventCatalog catalog, UserPostStore store) throws IOException {
        this.catalog = catalog;
        this.store = store;
        synchronized (this) {
            start(catalog);
        }
    }

    /** Keeps the channels and messages of the content files' chat sections. */
    private void start(EventCatalog catalog) throws IOException {
        for (EventCatalog.SampleEvent event : catalog.all()) {
            for (JsonNode chat : Response.JSON.readTree(EventContent.of(event).source).path("chat")) {
                String first = "user_" + chat.path("users").path(0).asText();
                String second = "user_" + chat.path("users").path(1).asText();
                ObjectNode channel = channel(event.oid, first, second);
                for (JsonNode message : chat.path("messages")) {
                    String from = "user_" + message.path("from").asText();
                    ObjectNode payload = Response.JSON.createObjectNode();
                    payload.put("text", message.path("text").asText());
                    payload.put("sender_oid", from);
                    payload.put("receiver_oid", from.equals(first) ? second : first);
                    payload.put("send_date", System.currentTimeMillis() - message.path("minutes_ago").asLong() * 60000);
                    payload.put("event_oid", event.oid);
                    keep(channel.path("channel_oid").asText(), payload);
                }
            }
        }
    }

    static boolean servesHost(String host) {
        return HOST.matcher(host).matches();
    }

    /** A call to the chat server. */
    synchronized Response handle(Request request) {
        Matcher rest = REST.matcher(request.path());
        if (!rest.matches()) {
            return Response.error(404, "no such resource: " + request.path());
        }
        String eventOid = rest.group(1);
        ObjectNode sent = request.jsonBody();
        String token = request.accessToken(sent);
        if (catalog.byOid(eventOid) == null) {
            return Response.error(404, "no such event: " + eventOid);
        }
        if (token == null) {
            return Response.error(401, "a user's access token is needed");
        }
        String user = "user_" + ScheduleItemsEndpoint.identOf(token);
        ObjectNode body = Response.JSON.createObjectNode();
        switch (rest.group(2)) {
            case "channels":
                String other = null;
                for (JsonNode oid : sent.path("user_oids")) {
                    other = user.equals(oid.asText()) ? other : oid.asText();
                }
                if (other == null) {
                    return Response.error(422, "user_oids names the other user");
                }
                body.set("results", channel(eventOid, user, other));
                return Response.json(200, body);
            case "subscriptions":
                ObjectNode results = body.putObject("results");
                results.putObject("credentials").put("publish_key", "pub-" + eventOid)
                        .put("subscribe_key", "sub-" + eventOid).put("auth_key", token);
                results.put("targeted_channel_id", eventOid + ".targeted." + user);
                ArrayNode channels = results.putArray("channels");
                for (ObjectNode channel : store.all(eventOid, UserPostStore.CHAT_CHANNELS)) {
                    if (status(channel, user) != null) {
                        channels.add(channel);
                    }
                }
                return Response.json(200, body);
            case "block":
                ObjectNode channel = store.find(eventOid, UserPostStore.CHAT_CHANNELS, "channel_oid", sent.path("channel_oid").asText());
                if (channel == null || status(channel, user) == null) {
                    return Response.error(404, "no such channel of the user");
                }
                ObjectNode changed = channel.deepCopy();
                status(changed, user).put("status", sent.path("block").asBoolean() ? "blocking" : "active");
                store.replace(eventOid, UserPostStore.CHAT_CHANNELS, channel, changed);
                return Response.json(200, body);
            default:
                sent.put("access_token", token);
                store.add(eventOid, UserPostStore.CHAT_CARBON_COPIES, sent);
                return Response.json(200, body);
        }
    }

    /** A PubNub call, or null for another path. */
    synchronized Response handlePubNub(Request request) {
        Matcher publish = PUBLISH.matcher(request.path());
        Matcher subscribe = SUBSCRIBE.matcher(request.path());
        Matcher history = HISTORY.matcher(request.path());
        if (publish.matches()) {
            String name = publish.group(1);
            ObjectNode channel = store.find(eventOf(name), UserPostStore.CHAT_CHANNELS, "channel_oid", name);
            for (JsonNode user : channel == null ? Response.JSON.createArrayNode() : channel.path("users")) {
                if ("blocking".equals(user.path("status").asText())) {
                    return Response.error(403, "Forbidden: the channel is blocked");
                }
            }
            try {
                JsonNode payload = Response.JSON.readTree(publish.group(2));
                ArrayNode sent = Response.JSON.createArrayNode().add(1).add("Sent");
                return Response.json(200, sent.add(Long.toString(keep(name, payload))));
            } catch (IOException e) {
                return Response.error(400, "the message is not JSON");
            }
        }
        if (subscribe.matches()) {
            long after = request.param("tt") == null ? 0 : Long.parseLong(request.param("tt"));
            ArrayNode messages = Response.JSON.createArrayNode();
            long deadline = System.currentTimeMillis() + 1000;
            // PubNub holds a subscribe with a nonzero timetoken open for minutes until a message
            // arrives; this stub waits at most one second, then answers with no messages and the
            // larger of the given timetoken and the last one it kept, so the client only polls
            // again sooner.
            while (after > 0) {
                for (String name : subscribe.group(1).split(",")) {
                    for (ObjectNode message : store.all(eventOf(name), UserPostStore.CHAT_MESSAGES)) {
                        if (name.equals(message.path("channel").asText()) && message.path("timetoken").asLong() > after) {
                            ObjectNode envelope = messages.addObject().put("a", "1").put("f", 0).put("k", "sub")
                                    .put("c", name).put("b", name);
                            envelope.set("d", message.get("payload"));
                            envelope.putObject("p").put("t", message.path("timetoken").asText()).put("r", 1);
                        }
                    }
                }
                if (messages.size() > 0 || System.currentTimeMillis() >= deadline) {
                    break;
                }
                try {
                    wait(Math.max(1, deadline - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            ObjectNode body = Response.JSON.createObjectNode();
            body.putObject("t").put("t", Long.toString(Math.max(after, lastTimetoken))).put("r", 1);
            body.set("m", messages);
            return Response.json(200, body);
        }
        if (history.matches()) {
            List<ObjectNode> all = store.all(eventOf(history.group(1)), UserPostStore.CHAT_MESSAGES);
            all.removeIf(message -> !history.group(1).equals(message.path("channel").asText()));
            // PubNub's history gives at most 100 messages per call whatever count asks for, while
            // this stub returns as many as count names.
            int count = request.param("count") == null ? 100 : Integer.parseInt(request.param("count"));
            List<ObjectNode> latest = all.subList(Math.max(0, all.size() - count), all.size());
            ArrayNode body = Response.JSON.createArrayNode();
            ArrayNode items = body.addArray();
            for (ObjectNode message : latest) {
                if ("true".equals(request.param("include_token"))) {
                    items.addObject().put("timetoken", message.path("timetoken").asLong()).set("message", message.get("payload"));
                } else {
                    items.add(message.get("payload"));
                }
            }
            body.add(latest.isEmpty() ? 0 : latest.get(0).path("timetoken").asLong());
            body.add(latest.isEmpty() ? 0 : latest.get(latest.size() - 1).path("timetoken").asLong());
            return Response.json(200, body);
        }
        // Every presence path gets the same fixed OK reply here, as PubNub gives for a heartbeat
        // or a leave, while PubNub answers a here-now query with the channel's occupancy, which
        // this stub never reports.
        if (request.path().startsWith("/v2/presence/")) {
            return Response.json(200, Response.JSON.createObjectNode().put("status", 200).put("message", "OK").put("service", "Presence"));
        }
        return null;
    }

    /**
     * The channel of the two users in the event, made on first call and then told to each of them on
     * their targeted channel, as its receiver.
     */
    private ObjectNode channel(String eventOid, String user, String other) {
        String name = eventOid + "." + (user.compareTo(other) < 0 ? user + "." + other : other + "." + user);
        ObjectNode channel = store.find(eventOid, UserPostStore.CHAT_CHANNELS, "channel_oid", name);
        if (channel == null) {
            channel = Response.JSON.createObjectNode().put("channel_oid", name).put("event_oid", eventOid);
            channel.putArray("users").add(Response.JSON.createObjectNode().put("oid", user).put("status", "active"))
                    .add(Response.JSON.createObjectNode().put("oid", other).put("status", "active"));
            store.add(eventOid, UserPostStore.CHAT_CHANNELS, channel);
            for (String[] pair : new String[][] {{user, other}, {other, user}}) {
                ObjectNode control = Response.JSON.createObjectNode().put("message_type", "new channel");
                control.putObject("metadata").put("sender_oid", pair[1]).put("receiver_oid", pair[0]).put("event_oid", eventOid);
                keep(eventOid + ".targeted." + pair[0], control);
            }
        }
        return channel;
    }

    /** Keeps the payload as the channel's latest message; its timetoken. */
    private long keep(String channel, JsonNode payload) {
        lastTimetoken = Math.max(lastTimetoken + 1, System.currentTimeMillis() * 10000);
        ObjectNode message = Response.JSON.createObjectNode().put("channel", channel).put("timetoken", lastTimetoken);
        message.set("payload", payload);
        if (payload.has("text")) {
            message.setAll((ObjectNode) payload);
        }
        store.add(eventOf(channel), UserPostStore.CHAT_MESSAGES, message);
        notifyAll();
        return lastTimetoken;
    }

    /** The user's entry in the channel's users, or null. */
    private static ObjectNode status(ObjectNode channel, String user) {
        for (JsonNode entry : channel.path("users")) {
            if (user.equals(entry.path("oid").asText())) {
                return (ObjectNode) entry;
            }
        }
        return null;
    }

    private static String eventOf(String channel) {
        return channel.substring(0, Math.max(0, channel.indexOf('.')));
    }
}
