/*
 * Replacement server: a stand-in for the app's servers, not the real one. An event's activity feed
 * (server-api.md §7, §14): the posts and photos users send, their likes, flags and comments.
 */
package com.pelnenix.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Through the proxy, each call with the user's access token (401 without); {@code /hub/client/v3/user/events/{oid}}
 * is written {@code U} here:
 * <ul>
 * <li>{@code GET U/social_connections}: {@code {"items": [...], "next": null}}, the event's posts, newest
 *     first: the shares (kind "shares") and the photos users posted (kind "photos" with a sender) as feed
 *     items {@code {id, verb, published, actor, object {id, objectType text|photo, content, image,
 *     thumbnails, likes, comments, flag}, target}}, counts and {@code includesYou} for the caller. The
 *     content file's {@code feed} section ({@code [{oid, ident, body, minutes_ago}]}) is there from the
 *     start, as shares of those attendees.</li>
 * <li>{@code POST U/shares} with {@code {"share": {entity_type, entity_oid, body, ...}}}: keeps the post
 *     (201 {@code {"share": {...}}}).</li>
 * <li>A photo in three stages: {@code POST U/photos} with {@code {"photo": {caption, entity_type,
 *     entity_oid}}} (a click game submission: {@code {"photo": {click_short_name}}}) reserves it and answers {@code {"photo": {oid}, "_upload_form": {target, params: {key}},
 *     "_finish_form": {target, method: "POST"}}}; the multipart upload to {@code U/photos/{oid}/upload};
 *     {@code POST U/photos/{oid}/finish} keeps it (kind "photos", also listed with the session's photos)
 *     once it was uploaded (409 before).</li>
 * <li>{@code POST} / {@code DELETE U/feed_items/{id}/likes} and {@code .../flag}: the caller's like or flag
 *     (kinds "likes", "flags": {@code {item_id, access_token}}) is kept or removed.</li>
 * <li>{@code GET U/feed_items/{id}/comments}: {@code {"data": [comment, ...], "links": {}}} (all on one page, no next),
 *     newest first; {@code POST /accounts/client/v3/user/events/{oid}/shares/{id}/comments} with
 *     {@code {"data": {"attributes": {"body"}}}} keeps a comment (kind "comments") and answers
 *     {@code {"data": comment}}. An unknown post is 404.</li>
 * <li>{@code GET /hub/social_wall/{oid}}, the event record's {@code feeds.social}: {@code {"items": [...]}}
 *     (one page: no {@code next}), the content file's {@code social_wall} items from outside networks.</li>
 * </ul>
 */
final class FeedEndpoint {
    private static final Pattern SOCIAL_WALL = Pattern.compile("/hub/social_wall/([^/]+)/?");
    private static final Pattern PATH = Pattern.compile(
            "/(hub|accounts)/client/v3/user/events/([^/]+)/(social_connections|shares|photos|feed_items)(?:/([^/]+)/(upload|finish|likes|flag|comments))?/?");

    private final EventCatalog catalog;
    private final UserPostStore store;
    /** Photos reserved, by oid, and whether their file has come. */
    private final Map<String, ObjectNode> reserved = new HashMap<String, ObjectNode>();

    /** Keeps the sample data's posts of every event. */
    FeedEndpoint(EventCatalog catalog, UserPostStore store) throws IOException {
        this.catalog = catalog;
        this.store = store;
        for (EventCatalog.SampleEvent event : catalog.all()) {
            for (JsonNode post : Response.JSON.readTree(EventContent.of(event).source).path("feed")) {
                ObjectNode share = Response.JSON.createObjectNode();
                share.put("oid", post.path("oid").asText());
                share.put("body", post.path("body").asText());
                share.put("access_token", "token-of-" + post.path("ident").asText());
                share.put("created_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).minusSeconds(60L * post.path("minutes_ago").asLong()).toString());
                store.add(event.oid, UserPostStore.SHARES, share);
            }
        }
    }

    /** A call of this endpoint's, or null. */
    synchronized Response handle(Request request) {
        Matcher wall = SOCIAL_WALL.matcher(request.path());
        if (wall.matches()) {
            return socialWall(wall.group(1));
        }
        Matcher path = PATH.matcher(request.path());
        String call = path.matches() ? path.group(3) + (path.group(5) == null ? "" : "/" + path.group(5)) : null;
        if (call == null || "accounts".equals(path.group(1)) != "shares/comments".equals(call)) {
            return null;
        }
        String eventOid = path.group(2);
        String id = path.group(4);
        String action = path.group(5);
        if (catalog.byOid(eventOid) == null) {
            return Response.error(404, "no such event: " + eventOid);
        }
        ObjectNode sent = request.jsonBody();
        String token = request.accessToken(sent);
        if (token == null) {
            return Response.error(401, "a user's access token is needed");
        }
        String method = request.method();
        switch (call) {
            case "social_connections":
                return feed(eventOid, token);
            case "shares":
            case "photos":
                if (sent == null || !sent.path(path.group(3).equals("shares") ? "share" : "photo").isObject()) {
                    return Response.error(422, "the body holds no post");
                }
                return path.group(3).equals("shares") ? share(eventOid, token, (ObjectNode) sent.get("share"))
                        : reserve(request, eventOid, token, (ObjectNode) sent.get("photo"));
            case "photos/upload":
            case "photos/finish":
                return photoStage(eventOid, id, action, request.body());
            case "shares/comments":
            case "feed_items/comments":
                if (post(eventOid, id) == null) {
                    return Response.error(404, "no such post: " + id);
                }
                return "POST".equals(method) ? comment(eventOid, id, token, sent) : comments(eventOid, id);
            case "feed_items/likes":
            case "feed_items/flag":
                return mark(eventOid, id, token, action.equals("likes") ? UserPostStore.LIKES : UserPostStore.FLAGS, method);
            default:
                return Response.error(405, "not answered here: " + method + " " + request.path());
        }
    }

    private Response share(String eventOid, String token, ObjectNode share) {
        ObjectNode kept = share.deepCopy();
        kept.put("oid", store.newOid("share"));
        kept.put("access_token", token);
        kept.put("created_at", UserPostStore.now());
        store.add(eventOid, UserPostStore.SHARES, kept);
        ObjectNode answer = Response.JSON.createObjectNode();
        answer.set("share", withoutToken(kept));
        return Response.json(201, answer);
    }

    private Response reserve(Request request, String eventOid, String token, ObjectNode photo) {
        String oid = store.newOid("photo");
        ObjectNode kept = photo.deepCopy();
        kept.put("oid", oid);
        kept.put("access_token", token);
        reserved.put(oid, kept);
        String base = request.origin() + "/hub/client/v3/user/events/" + eventOid + "/photos/" + oid;
        ObjectNode answer = Response.JSON.createObjectNode();
        answer.putObject("photo").put("oid", oid);
        ObjectNode upload = answer.putObject("_upload_form");
        upload.put("target", base + "/upload?access_token=" + token);
        upload.putObject("params").put("key", oid + ".jpg");
        answer.putObject("_finish_form").put("target", base + "/finish").put("method", "POST");
        return Response.json(201, answer);
    }

    private Response photoStage(String eventOid, String oid, String stage, String body) {
        ObjectNode photo = reserved.get(oid);
        if (photo == null) {
            return Response.error(404, "no photo reserved as " + oid);
        }
        if ("upload".equals(stage)) {
            photo.put("uploaded_bytes", body.length());
            return Response.json(201, Response.JSON.createObjectNode());
        }
        if (!photo.has("uploaded_bytes")) {
            return Response.error(409, "the photo's file has not come");
        }
        reserved.remove(oid);
        String base = ReplacementServer.PROXY_BASE + "/downloads/" + eventOid + "/photos/" + oid;
        photo.put("asset_url", base + ".png");
        photo.put("asset_thumb_url", base + "-thumb.png");
        photo.put("color", "#7A9E7E");
        photo.put("created_at", UserPostStore.now());
        photo.put("updated_at", UserPostStore.now());
        store.add(eventOid, UserPostStore.PHOTOS, photo);
        ObjectNode answer = Response.JSON.createObjectNode();
        answer.set("photo", withoutToken(photo));
        return Response.json(200, answer);
    }

    private Response mark(String eventOid, String id, String token, String kind, String method) {
        if (post(eventOid, id) == null) {
            return Response.error(404, "no such post: " + id);
        }
        ObjectNode mine = store.find(eventOid, kind, "item_id", id, "access_token", token);
        if ("DELETE".equals(method)) {
            if (mine != null) {
                store.remove(eventOid, kind, mine);
            }
        } else if (mine == null) {
            mine = Response.JSON.createObjectNode().put("item_id", id).put("access_token", token).put("created_at", UserPostStore.now());
            store.add(eventOid, kind, mine);
        }
        return Response.json(200, Response.JSON.createObjectNode().put("item_id", id));
    }

    private Response comment(String eventOid, String id, String token, ObjectNode sent) {
        String body = sent == null ? "" : sent.path("data").path("attributes").path("body").asText("");
        if (body.trim().isEmpty()) {
            return Response.error(422, "a comment has a body");
        }
        ObjectNode kept = Response.JSON.createObjectNode().put("oid", store.newOid("comment")).put("item_id", id)
                .put("body", body).put("access_token", token).put("created_at", UserPostStore.now());
        store.add(eventOid, UserPostStore.COMMENTS, kept);
        ObjectNode answer = Response.JSON.createObjectNode();
        answer.set("data", commentJson(eventOid, kept));
        return Response.json(201, answer);
    }

    private Response comments(String eventOid, String id) {
        ObjectNode answer = Response.JSON.createObjectNode();
        ArrayNode data = answer.putArray("data");
        List<ObjectNode> all = store.all(eventOid, UserPostStore.COMMENTS);
        for (int i = all.size() - 1; i >= 0; i--) {
            if (id.equals(all.get(i).path("item_id").asText())) {
                data.add(commentJson(eventOid, all.get(i)));
            }
        }
        answer.putObject("links");
        return Response.json(200, answer);
    }

    private ObjectNode commentJson(String eventOid, ObjectNode comment) {
        String ident = ScheduleItemsEndpoint.identOf(comment.path("access_token").asText());
        ObjectNode json = Response.JSON.createObjectNode().put("type", "share_comments").put("id", comment.path("oid").asText());
        json.putObject("attributes").put("oid", comment.path("oid").asText()).put("body", comment.path("body").asText())
                .put("created_at", comment.path("created_at").asText()).put("contact_name", nameOf(eventOid, ident))
                .put("contact_ident", ident).put("flag_includes_you", false);
        return json;
    }

    /**
     * The event's social wall, the content file's {@code social_wall} items as they are, each
     * published {@code minutes_ago} before now.
     */
    private Response socialWall(String eventOid) {
        if (catalog.byOid(eventOid) == null) {
            return Response.error(404, "no such event: " + eventOid);
        }
        ObjectNode answer = Response.JSON.createObjectNode();
        ArrayNode items = answer.putArray("items");
        try {
            for (JsonNode sample : Response.JSON.readTree(EventContent.of(catalog.byOid(eventOid)).source).path("social_wall")) {
                ObjectNode item = (ObjectNode) sample.deepCopy();
                item.put("published", Instant.now().truncatedTo(ChronoUnit.SECONDS).minusSeconds(60L * item.path("minutes_ago").asLong()).toString());
                item.remove("minutes_ago");
                items.add(item);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Response.json(200, answer);
    }

    /** The share or posted photo with that oid, or null. */
    private ObjectNode post(String eventOid, String id) {
        ObjectNode post = store.find(eventOid, UserPostStore.SHARES, "oid", id);
        return post != null ? post : store.find(eventOid, UserPostStore.PHOTOS, "oid", id);
    }

    private Response feed(String eventOid, String token) {
        List<ObjectNode> posts = new ArrayList<ObjectNode>(store.all(eventOid, UserPostStore.SHARES));
        for (ObjectNode photo : store.all(eventOid, UserPostStore.PHOTOS)) {
            if (photo.has("access_token")) {
                posts.add(photo);
            }
        }
        posts.sort((a, b) -> b.path("created_at").asText().compareTo(a.path("created_at").asText()));
        ObjectNode answer = Response.JSON.createObjectNode();
        ArrayNode items = answer.putArray("items");
        for (ObjectNode post : posts) {
            items.add(item(eventOid, post, token));
        }
        answer.putNull("next");
        return Response.json(200, answer);
    }

    private ObjectNode item(String eventOid, ObjectNode post, String token) {
        String id = post.path("oid").asText();
        String base = ReplacementServer.PROXY_BASE + "/hub/client/v3/user/events/" + eventOid + "/feed_items/" + id;
        String ident = ScheduleItemsEndpoint.identOf(post.path("access_token").asText());
        boolean photo = post.has("asset_url");
        String entityOid = post.path("entity_oid").asText("");
        ObjectNode item = Response.JSON.createObjectNode().put("id", id).put("verb", entityOid.isEmpty() ? "post" : "share")
                .put("published", post.path("created_at").asText());
        item.putObject("actor").put("id", "user-" + ident).put("ident", ident).put("objectType", "person")
                .put("displayName", nameOf(eventOid, ident));
        ObjectNode object = item.putObject("object").put("id", id).put("objectType", photo ? "photo" : "text")
                .put("content", post.path(photo ? "caption" : "body").asText(""));
        if (photo) {
            object.put("image", post.path("asset_url").asText());
            object.putObject("thumbnails").put("lowres", post.path("asset_thumb_url").asText()).put("highres", post.path("asset_url").asText());
        }
        object.putObject("likes").put("likesUrl", base + "/likes").put("includesYou", store.find(eventOid, UserPostStore.LIKES, "item_id", id, "access_token", token) != null)
                .put("totalItems", count(eventOid, UserPostStore.LIKES, id));
        object.putObject("comments").put("commentsUrl", base + "/comments").put("totalItems", count(eventOid, UserPostStore.COMMENTS, id));
        object.putObject("flag").put("flagUrl", base + "/flag")
                .put("includesYou", store.find(eventOid, UserPostStore.FLAGS, "item_id", id, "access_token", token) != null);
        if (!entityOid.isEmpty()) {
            item.putObject("target").put("id", entityOid).put("objectType", post.path("entity_type").asText())
                    .put("displayName", entityName(eventOid, entityOid));
        }
        return item;
    }

    private int count(String eventOid, String kind, String id) {
        int count = 0;
        for (ObjectNode item : store.all(eventOid, kind)) {
            if (id.equals(item.path("item_id").asText())) {
                count++;
            }
        }
        return count;
    }

    /** The attendee's full name in the event, or the ident. */
    private String nameOf(String eventOid, String ident) {
        for (JsonNode attendee : catalog.byOid(eventOid).attendees()) {
            if (ident.equals(attendee.path("ident").asText())) {
                return (attendee.path("profile").path("first_name").asText() + " " + attendee.path("profile").path("last_name").asText()).trim();
            }
        }
        return ident;
    }

    /** The session's name, or "". */
    private String entityName(String eventOid, String oid) {
        try {
            for (Map<String, Object> row : EventContent.of(catalog.byOid(eventOid)).rows("activities")) {
                if (oid.equals(row.get("oid"))) {
                    return EventContent.firstText(row, "name");
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "";
    }

    private static ObjectNode withoutToken(ObjectNode item) {
        ObjectNode copy = item.deepCopy();
        copy.remove("access_token");
        return copy;
    }
}
