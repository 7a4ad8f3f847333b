/*
 * Replacement server: a stand-in for the app's servers, not the real one. What a session's detail
 * screen asks besides the event database (server-api.md H18, H19): the session extras and the
 * photos users posted of the session.
 */
package com.pelnenix.server;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Through the proxy:
 * <ul>
 * <li>{@code GET /hub/client/v3/events/{oid}/activities.json?activity_oids=a'b'c} (oids joined with
 *     {@code '}): {@code [{"activity": {...}}]}, one for each of the event's sessions asked for, in the
 *     order asked (unknown oids are left out): the session's columns from the sample data, and from
 *     what users sent, {@code ratings_count}, {@code average_rating} (to two decimals; null without
 *     ratings), {@code bookmarks_count} and {@code photos_count}.</li>
 * <li>{@code GET /hub/client/v3/user/events/{oid}/photos/for_entity/{type}/{entity oid}?access_token=}:
 *     the photos users posted of it, oldest first, {@code {"photos": [{oid, asset_url, asset_path,
 *     asset_thumb_url, asset_thumb_path, caption, entity_oid, entity_type, created_at, updated_at}]}};
 *     {@code {"photos": []}} when there are none, 401 without a token. The sample data's
 *     {@code user_photos} (EventContent) are there from the start.</li>
 * <li>{@code GET /downloads/{oid}/photos/{photo oid}.png} and {@code {photo oid}-thumb.png}: a photo's
 *     image and thumbnail (a square of its colour, made on the first call).</li>
 * </ul>
 */
final class SessionExtrasEndpoint {
    private static final Pattern EXTRAS_PATH = Pattern.compile("/hub/client/v3/events/([^/]+)/activities\\.json");
    private static final Pattern PHOTOS_PATH = Pattern.compile("/hub/client/v3/user/events/([^/]+)/photos/for_entity/([^/]+)/([^/]+)/?");
    private static final Pattern IMAGE_PATH = Pattern.compile("/downloads/([^/]+)/photos/([^/]+?)(-thumb)?\\.png");
    private static final int PHOTO_SIDE = 480;
    private static final int THUMB_SIDE = 120;

    private final EventCatalog catalog;
    private final UserPostStore store;

    /** Keeps the sample data's user photos of every event. */
    SessionExtrasEndpoint(EventCatalog catalog, UserPostStore store) throws IOException {
        this.catalog = catalog;
        this.store = store;
        for (EventCatalog.SampleEvent event : catalog.all()) {
            for (EventContent.UserPhoto photo : EventContent.of(event).userPhotos) {
                String base = ReplacementServer.PROXY_BASE + "/downloads/" + event.oid + "/photos/" + photo.oid;
                String path = "events/" + event.oid + "/photos/" + photo.oid;
                ObjectNode item = Response.JSON.createObjectNode();
                item.put("oid", photo.oid);
                item.put("entity_type", "Activity");
                item.put("entity_oid", photo.activityOid);
                item.put("caption", photo.caption);
                item.put("asset_url", base + ".png");
                item.put("asset_path", path + ".png");
                item.put("asset_thumb_url", base + "-thumb.png");
                item.put("asset_thumb_path", path + "-thumb.png");
                item.put("color", String.format("#%06X", photo.rgb));
                item.put("created_at", photo.takenAt.toString());
                item.put("updated_at", photo.takenAt.toString());
                store.add(event.oid, UserPostStore.PHOTOS, item);
            }
        }
    }

    /** A call of this endpoint's, or null. */
    Response handle(Request request) {
        Matcher matcher = EXTRAS_PATH.matcher(request.path());
        if (matcher.matches()) {
            return "GET".equals(request.method()) ? extras(matcher.group(1), request.param("activity_oids"))
                    : Response.error(405, "session extras are read with GET");
        }
        matcher = PHOTOS_PATH.matcher(request.path());
        if (matcher.matches()) {
            if (!"GET".equals(request.method())) {
                return Response.error(405, "photos are listed with GET");
            }
            if (request.accessToken(null) == null) {
                return Response.error(401, "a user's access token is needed");
            }
            return photos(matcher.group(1), Request.decode(matcher.group(2)), Request.decode(matcher.group(3)));
        }
        matcher = IMAGE_PATH.matcher(request.path());
        if (matcher.matches() && ("GET".equals(request.method()) || "HEAD".equals(request.method()))) {
            return image(matcher.group(1), matcher.group(2), matcher.group(3) != null);
        }
        return null;
    }

    private Response extras(String eventOid, String oids) {
        EventCatalog.SampleEvent event = catalog.byOid(eventOid);
        if (event == null) {
            return Response.error(404, "no such event: " + eventOid);
        }
        EventContent content;
        try {
            content = EventContent.of(event);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ArrayNode answer = Response.JSON.createArrayNode();
        for (String oid : (oids == null ? "" : oids).split("'")) {
            for (Map<String, Object> row : content.rows("activities")) {
                if (oid.equals(row.get("oid"))) {
                    answer.addObject().set("activity", extras(eventOid, row));
                }
            }
        }
        return Response.json(200, answer);
    }

    private ObjectNode extras(String eventOid, Map<String, Object> session) {
        ObjectNode activity = Response.JSON.valueToTree(session);
        String oid = (String) session.get("oid");
        int ratings = 0;
        int sum = 0;
        for (ObjectNode rating : store.all(eventOid, UserPostStore.RATINGS)) {
            if (oid.equals(rating.path("activity_oid").asText())) {
                ratings++;
                sum += rating.path("value").asInt();
            }
        }
        activity.put("ratings_count", ratings);
        if (ratings == 0) {
            activity.putNull("average_rating");
        } else {
            activity.put("average_rating", BigDecimal.valueOf(sum).divide(BigDecimal.valueOf(ratings), 2, RoundingMode.HALF_UP));
        }
        activity.put("bookmarks_count", count(eventOid, UserPostStore.BOOKMARKS, oid));
        activity.put("photos_count", count(eventOid, UserPostStore.PHOTOS, oid));
        return activity;
    }

    private int count(String eventOid, String kind, String entityOid) {
        int count = 0;
        for (ObjectNode item : store.all(eventOid, kind)) {
            if (entityOid.equals(item.path("entity_oid").asText())) {
                count++;
            }
        }
        return count;
    }

    private Response photos(String eventOid, String entityType, String entityOid) {
        if (catalog.byOid(eventOid) == null) {
            return Response.error(404, "no such event: " + eventOid);
        }
        ObjectNode answer = Response.JSON.createObjectNode();
        ArrayNode photos = answer.putArray("photos");
        for (ObjectNode photo : store.all(eventOid, UserPostStore.PHOTOS)) {
            if (entityType.equals(photo.path("entity_type").asText()) && entityOid.equals(photo.path("entity_oid").asText())) {
                ObjectNode copy = photo.deepCopy();
                copy.remove("access_token");
                copy.remove("color");
                photos.add(copy);
            }
        }
        return Response.json(200, answer);
    }

    private Response image(String eventOid, String photoOid, boolean thumb) {
        ObjectNode photo = store.find(eventOid, UserPostStore.PHOTOS, "oid", photoOid);
        if (photo == null || !photo.hasNonNull("color")) {
            return Response.error(404, "no such photo: " + photoOid);
        }
        File file = new File(EventDatabaseBuilder.defaultOutputDirectory(),
                eventOid + "/photos/" + photoOid + "-" + photo.get("color").asText().substring(1) + (thumb ? "-thumb" : "") + ".png");
        try {
            synchronized (this) {
                if (!file.isFile()) {
                    Files.createDirectories(file.getParentFile().toPath());
                    int rgb = Integer.parseInt(photo.get("color").asText().substring(1), 16);
                    File part = new File(file.getPath() + ".part");
                    Files.write(part.toPath(), EventDatabaseBuilder.png(rgb, thumb ? THUMB_SIDE : PHOTO_SIDE));
                    Files.move(part.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Response.file(file, "image/png");
    }
}
