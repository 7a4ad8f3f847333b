/*
 * Replacement server: a stand-in for the app's servers, not the real one. The content of one sample
 * event's database (sessions, people, locations, launch items, pages...), read from
 * stubs/server/data/content.
 */
package com.pelnenix.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One file per event, {@code data/content/<name>.json} beside {@code data/events/<name>.json}; an event
 * without one gets {@code data/content/default.json}:
 * <pre>
 * {"settings": {"hashtags": "#HTS", ...},      event_settings rows (attribute_name: attribute_value)
 *  "colors": {"nav_bar_background": "#0B3C5D"}, theme.json colours (keys are the app's R.color names)
 *  "tables": {"activities": [{"oid": "...", "name": "...", ...}, ...], ...}}
 * </pre>
 * Each row holds the columns of its table (db.md 2.3); the base columns other than {@code oid} are
 * filled in. Values:
 * <ul>
 * <li>{@code {event_name}}, {@code {short_name}}, {@code {event_description}}, {@code {locality}},
 *     {@code {venue}} in any text are replaced by the event record's values;</li>
 * <li>{@code "@day1 09:30"} is 09:30 on the event's first day, in the event's time zone (as the
 *     sessions' start_datetime and end_datetime are kept); {@code "@day0"} is the day before,
 *     {@code "@day-3"} three days before that; {@code "@utc day2 17:00"} is the same moment in UTC (for
 *     UTC columns: surveys, notifications);</li>
 * <li>true and false become 1 and 0; arrays and objects are stored as JSON text (role_list,
 *     related_entities, parameters);</li>
 * <li>{@code "_image": "#RRGGBB"} gives the row a main image: an IMAGE_MAIN asset row whose file
 *     is made in the assets zip; other keys starting with {@code _} are comments.</li>
 * </ul>
 * A column its table does not have, or a row without an oid, fails the build.
 * <p>
 * Besides the database, the file holds what the server keeps for its own answers, with times in the
 * {@code "@dayN HH:MM"} form above (in the event's time zone) or {@code "@utc dayN HH:MM"}:
 * <pre>
 *  "live_qa": [{"activity_oid": "...", "opens": "@day2 00:00",   a session's live Q&amp;A period
 *               "closes": "@day3 00:00", "moderator_tokens": []}], and the access tokens of its moderators
 *  "user_photos": [{"oid": "...", "activity_oid": "...",         photos users posted of a session
 *                   "caption": "...", "taken": "@day1 09:20", "color": "#RRGGBB"}]
 * </pre>
 */
final class EventContent {
    static final String DEFAULT_CONTENT = "default.json";

    private static final Pattern DAY_TIME = Pattern.compile("@(utc )?day(-?\\d+) (\\d{1,2}):(\\d{2})");
    private static final DateTimeFormatter DB_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /** One image to make: the row it belongs to and its colour. */
    static final class Image {
        final String table;
        final String rowOid;
        final String name;
        final int rgb;
        final String assetPath;

        Image(String table, String rowOid, String name, int rgb, String assetPath) {
            this.table = table;
            this.rowOid = rowOid;
            this.name = name;
            this.rgb = rgb;
            this.assetPath = assetPath;
        }
    }

    /** event_settings rows, in file order. */
    final Map<String, String> settings;
    /** Theme colours by key, in file order. */
    final Map<String, String> colors;
    /** Rows by table, tables and rows in file order; values are String, Long, Double or null. */
    final Map<String, List<Map<String, Object>>> rows;
    final List<Image> images;
    final List<LiveQaPeriod> liveQaPeriods;
    final List<UserPhoto> userPhotos;
    /** The file it came from. */
    final File source;

    /** A session's live Q&A period: questions are taken from opensAt until closesAt. */
    static final class LiveQaPeriod {
        final String activityOid;
        final Instant opensAt;
        final Instant closesAt;
        final List<String> moderatorTokens;

        LiveQaPeriod(String activityOid, Instant opensAt, Instant closesAt, List<String> moderatorTokens) {
            this.activityOid = activityOid;
            this.opensAt = opensAt;
            this.closesAt = closesAt;
            this.moderatorTokens = Collections.unmodifiableList(moderatorTokens);
        }

        boolean isOpen(Instant now) {
            return !now.isBefore(opensAt) && now.isBefore(closesAt);
        }
    }

    /** A photo users posted of a session before the server started; its image is a square of its colour. */
    static final class UserPhoto {
        final String oid;
        final String activityOid;
        final String caption;
        final Instant takenAt;
        final int rgb;

        UserPhoto(String oid, String activityOid, String caption, Instant takenAt, int rgb) {
            this.oid = oid;
            this.activityOid = activityOid;
            this.caption = caption;
            this.takenAt = takenAt;
            this.rgb = rgb;
        }
    }

    private static final Map<String, EventContent> LOADED = new HashMap<String, EventContent>();
    private static final Map<String, String> LOADED_KEYS = new HashMap<String, String>();

    private EventContent(File source, Map<String, String> settings, Map<String, String> colors,
            Map<String, List<Map<String, Object>>> rows, List<Image> images, List<LiveQaPeriod> liveQaPeriods,
            List<UserPhoto> userPhotos) {
        this.source = source;
        this.settings = Collections.unmodifiableMap(settings);
        this.colors = Collections.unmodifiableMap(colors);
        this.rows = Collections.unmodifiableMap(rows);
        this.images = Collections.unmodifiableList(images);
        this.liveQaPeriods = Collections.unmodifiableList(liveQaPeriods);
        this.userPhotos = Collections.unmodifiableList(userPhotos);
    }

    /**
     * The content of a catalog event, from the server's data directory; loaded again when the event's
     * first day (relative to today) or the file changes.
     */
    static synchronized EventContent of(EventCatalog.SampleEvent event) throws IOException {
        File file = contentFile(ReplacementServer.dataDirectory(), event.fileName);
        String key = file.getAbsolutePath() + " " + file.lastModified() + " " + event.startDate();
        if (!key.equals(LOADED_KEYS.get(event.oid))) {
            LOADED.put(event.oid, load(file, event));
            LOADED_KEYS.put(event.oid, key);
        }
        return LOADED.get(event.oid);
    }

    /** The content file of the event whose record is {@code data/events/<name>.json}. */
    static File contentFile(File dataDirectory, String eventFileName) {
        String base = eventFileName.endsWith(".json") ? eventFileName.substring(0, eventFileName.length() - 5) : eventFileName;
        File own = new File(new File(dataDirectory, "content"), base + ".json");
        return own.isFile() ? own : new File(new File(dataDirectory, "content"), DEFAULT_CONTENT);
    }

    static EventContent load(File file, EventCatalog.SampleEvent event) throws IOException {
        if (!file.isFile()) {
            throw new IOException("No content file " + file.getAbsolutePath());
        }
        JsonNode root = Response.JSON.readTree(file);
        Resolver resolver = new Resolver(event, file.getName());

        Map<String, String> settings = new LinkedHashMap<String, String>();
        for (Iterator<Map.Entry<String, JsonNode>> it = root.path("settings").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = it.next();
            Object value = resolver.value(entry.getValue());
            settings.put(entry.getKey(), value == null ? null : String.valueOf(value));
        }

        Map<String, String> colors = new LinkedHashMap<String, String>();
        for (Iterator<Map.Entry<String, JsonNode>> it = root.path("colors").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = it.next();
            parseColor(entry.getValue().asText(), file.getName() + ": colour " + entry.getKey());
            colors.put(entry.getKey(), entry.getValue().asText());
        }

        Map<String, EventDatabaseSchema.Table> tables = EventDatabaseSchema.tablesByName();
        Map<String, List<Map<String, Object>>> rows = new LinkedHashMap<String, List<Map<String, Object>>>();
        List<Image> images = new ArrayList<Image>();
        for (Iterator<Map.Entry<String, JsonNode>> it = root.path("tables").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = it.next();
            String tableName = entry.getKey();
            EventDatabaseSchema.Table table = tables.get(tableName);
            if (table == null || !table.content || "md_entities".equals(tableName) || "md_views".equals(tableName)
                    || "event_settings".equals(tableName)) {
                throw new IOException(file.getName() + ": the server does not fill a table \"" + tableName + "\"");
            }
            if (!entry.getValue().isArray()) {
                throw new IOException(file.getName() + ": \"" + tableName + "\" is not a list of rows");
            }
            List<Map<String, Object>> tableRows = new ArrayList<Map<String, Object>>();
            for (JsonNode rowNode : entry.getValue()) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                String image = null;
                for (Iterator<Map.Entry<String, JsonNode>> columns = rowNode.fields(); columns.hasNext(); ) {
                    Map.Entry<String, JsonNode> column = columns.next();
                    String name = column.getKey();
                    if ("_image".equals(name)) {
                        image = column.getValue().asText();
                    } else if (name.startsWith("_")) {
                        continue;
                    } else if (!table.columns.containsKey(name) || "pk".equals(name)) {
                        throw new IOException(file.getName() + ": " + tableName + " has no column \"" + name + "\"");
                    } else {
                        row.put(name, resolver.value(column.getValue()));
                    }
                }
                Object oid = row.get("oid");
                if (!(oid instanceof String) || ((String) oid).isEmpty()) {
                    throw new IOException(file.getName() + ": a row of " + tableName + " has no oid");
                }
                for (Map<String, Object> other : tableRows) {
                    if (oid.equals(other.get("oid"))) {
                        throw new IOException(file.getName() + ": two rows of " + tableName + " have the oid " + oid);
                    }
                }
                if (image != null) {
                    int rgb = parseColor(image, file.getName() + ": _image of " + oid);
                    String label = firstText(row, "name", "organization_name", "display_name", "last_name");
                    images.add(new Image(tableName, (String) oid, label == null ? (String) oid : label, rgb,
                            "events/" + event.oid + "/images/" + tableName + "-" + oid + ".png"));
                }
                tableRows.add(row);
            }
            rows.put(tableName, tableRows);
        }

        List<LiveQaPeriod> periods = new ArrayList<LiveQaPeriod>();
        for (JsonNode node : root.path("live_qa")) {
            String activity = sessionOid(node, rows, file);
            Instant opens = resolver.moment(node.path("opens").asText(""));
            Instant closes = resolver.moment(node.path("closes").asText(""));
            if (!closes.isAfter(opens)) {
                throw new IOException(file.getName() + ": the live Q&A period of " + activity + " closes before it opens");
            }
            List<String> moderators = new ArrayList<String>();
            for (JsonNode token : node.path("moderator_tokens")) {
                moderators.add(token.asText());
            }
            periods.add(new LiveQaPeriod(activity, opens, closes, moderators));
        }
        List<UserPhoto> photos = new ArrayList<UserPhoto>();
        for (JsonNode node : root.path("user_photos")) {
            String oid = node.path("oid").asText("");
            boolean taken = oid.isEmpty();
            for (UserPhoto other : photos) {
                taken |= oid.equals(other.oid);
            }
            if (taken) {
                throw new IOException(file.getName() + ": a user photo has no oid, or the oid of another: \"" + oid + "\"");
            }
            photos.add(new UserPhoto(oid, sessionOid(node, rows, file), node.path("caption").asText(""),
                    resolver.moment(node.path("taken").asText("")),
                    parseColor(node.path("color").asText(), file.getName() + ": color of user photo " + oid)));
        }
        return new EventContent(file, settings, colors, rows, images, periods, photos);
    }

    /** The node's activity_oid, which must be a session of the file. */
    private static String sessionOid(JsonNode node, Map<String, List<Map<String, Object>>> rows, File file) throws IOException {
        String oid = node.path("activity_oid").asText("");
        List<Map<String, Object>> sessions = rows.get("activities");
        if (sessions != null) {
            for (Map<String, Object> session : sessions) {
                if (oid.equals(session.get("oid"))) {
                    return oid;
                }
            }
        }
        throw new IOException(file.getName() + ": no session \"" + oid + "\" for " + node);
    }

    List<Map<String, Object>> rows(String table) {
        List<Map<String, Object>> found = rows.get(table);
        return found == null ? Collections.<Map<String, Object>>emptyList() : found;
    }

    static String firstText(Map<String, Object> row, String... columns) {
        for (String column : columns) {
            Object value = row.get(column);
            if (value instanceof String && !((String) value).trim().isEmpty()) {
                return (String) value;
            }
        }
        return null;
    }

    /** {@code #RRGGBB} to 0xRRGGBB. */
    static int parseColor(String text, String where) throws IOException {
        if (text == null || !text.matches("#[0-9A-Fa-f]{6}")) {
            throw new IOException(where + ": \"" + text + "\" is not #RRGGBB");
        }
        return Integer.parseInt(text.substring(1), 16);
    }

    /** Turns the file's JSON values into column values. */
    private static final class Resolver {
        private final EventCatalog.SampleEvent event;
        private final String fileName;
        private final LocalDate firstDay;
        private final Map<String, String> placeholders = new LinkedHashMap<String, String>();

        Resolver(EventCatalog.SampleEvent event, String fileName) {
            this.event = event;
            this.fileName = fileName;
            this.firstDay = event.startDate();
            String locality = orEmpty(event.text("locality"));
            placeholders.put("{event_name}", event.name());
            placeholders.put("{short_name}", event.text("short_name") == null ? event.name() : event.text("short_name"));
            placeholders.put("{event_description}", orEmpty(event.text("event_description")));
            placeholders.put("{locality}", locality);
            placeholders.put("{venue}", event.text("venue") == null ? locality : event.text("venue"));
        }

        private static String orEmpty(String text) {
            return text == null ? "" : text;
        }

        Object value(JsonNode node) throws IOException {
            if (node == null || node.isNull() || node.isMissingNode()) {
                return null;
            }
            if (node.isBoolean()) {
                return Long.valueOf(node.booleanValue() ? 1 : 0);
            }
            if (node.isIntegralNumber()) {
                return Long.valueOf(node.longValue());
            }
            if (node.isNumber()) {
                return Double.valueOf(node.doubleValue());
            }
            if (node.isTextual()) {
                return text(node.textValue());
            }
            // Arrays and objects are kept as JSON text, with their strings resolved too.
            return Response.JSON.writeValueAsString(resolveTree(node));
        }

        private JsonNode resolveTree(JsonNode node) throws IOException {
            if (node.isTextual()) {
                return Response.JSON.getNodeFactory().textNode(text(node.textValue()));
            }
            if (node.isArray()) {
                com.fasterxml.jackson.databind.node.ArrayNode copy = Response.JSON.createArrayNode();
                for (JsonNode element : node) {
                    copy.add(resolveTree(element));
                }
                return copy;
            }
            if (node.isObject()) {
                com.fasterxml.jackson.databind.node.ObjectNode copy = Response.JSON.createObjectNode();
                for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
                    Map.Entry<String, JsonNode> entry = it.next();
                    copy.set(entry.getKey(), resolveTree(entry.getValue()));
                }
                return copy;
            }
            return node;
        }

        private String text(String raw) throws IOException {
            String text = raw;
            for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
                text = text.replace(placeholder.getKey(), placeholder.getValue());
            }
            if (!text.startsWith("@")) {
                return text;
            }
            Matcher dayTime = DAY_TIME.matcher(text);
            if (!dayTime.matches()) {
                throw new IOException(fileName + ": \"" + raw + "\" is not @dayN HH:MM or @utc dayN HH:MM");
            }
            int hour = Integer.parseInt(dayTime.group(3));
            int minute = Integer.parseInt(dayTime.group(4));
            LocalDateTime local = firstDay.plusDays(Long.parseLong(dayTime.group(2)) - 1).atTime(hour, minute);
            if (dayTime.group(1) != null) {
                local = local.atZone(event.zone()).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
            }
            return DB_DATE_TIME.format(local);
        }

        /** {@code "@dayN HH:MM"} (in the event's time zone) or {@code "@utc dayN HH:MM"} as a moment. */
        Instant moment(String raw) throws IOException {
            Matcher dayTime = DAY_TIME.matcher(raw);
            if (!dayTime.matches()) {
                throw new IOException(fileName + ": \"" + raw + "\" is not @dayN HH:MM or @utc dayN HH:MM");
            }
            LocalDateTime time = LocalDateTime.parse(text(raw), DB_DATE_TIME);
            return dayTime.group(1) != null ? time.toInstant(ZoneOffset.UTC) : time.atZone(event.zone()).toInstant();
        }
    }
}
