/*
 * Replacement server: a stand-in for the app's servers, not the real one. The events it serves, read
 * from the sample data in stubs/server/data/events.
 */
package com.pelnenix.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One file per event, {@code data/events/<name>.json}:
 * <pre>
 * {"app_oid": "...",                 the app whose directory lists it (R.string.cc_application_oid)
 *  "type": "public|locked|hidden",   locked: opened with a password; hidden: found only by its short code
 *  "short_code": "...",              what a user types to find it
 *  "password": "...",                locked events only
 *  "attendees": [...],               optional: the attendee directory entries (server-api.md 5)
 *  "attendee_search_view": "...",    optional: the attendee directory's search_view
 *  "game": {...},                    optional: the game server's settings and sample players (GameEndpoint)
 *  "event": {...}}                   the event record the app downloads (Event's JSON fields)
 * </pre>
 * The record answers each field of Event the sample says nothing of: false ({@link #FLAGS}), empty
 * ({@link #TEXTS}, {@code features}), and as {@code event_thumb_url} the icon the server makes
 * (EventDatabaseBuilder.EVENT_ICON).
 * Dates in the record are {@code yyyy-MM-dd} or relative to the day the call is answered, in the event's
 * time zone: {@code today}, {@code today+14}, {@code today-60}. So the sample keeps one event running, some
 * to come and some over, whenever it runs.
 */
final class EventCatalog {
    private static final Pattern RELATIVE_DATE = Pattern.compile("today(?:([+-])(\\d+))?");
    /** Event's flags, which the app reads unboxed. */
    private static final String[] FLAGS = {"invite_only", "cc_branding", "checkin_disabled", "rating_disabled",
        "activity_scheduling_disabled", "session_capacity_integration_enabled"};
    /** Event's other fields that a record carries (the server fills the dates, the type's flags and the download's). */
    private static final String[] TEXTS = {"short_name", "event_description", "locality", "venue", "event_directory_icon_url",
        "event_url", "api_url", "game_settings_url", "inactive_limit_seconds", "default_home", "content_mode", "compliance",
        "attendee_attachments_api", "appointment_mode"};

    private final List<SampleEvent> events;

    private EventCatalog(List<SampleEvent> events) {
        this.events = Collections.unmodifiableList(events);
    }

    static EventCatalog load(File dataDirectory) throws IOException {
        File dir = new File(dataDirectory, "events");
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("No sample events in " + dir.getAbsolutePath());
        }
        Arrays.sort(files);
        List<SampleEvent> events = new ArrayList<SampleEvent>();
        for (File file : files) {
            if (file.getName().endsWith(".json")) {
                events.add(new SampleEvent(Response.JSON.readTree(file), file.getName()));
            }
        }
        return new EventCatalog(events);
    }

    List<SampleEvent> all() {
        return events;
    }

    /** The events listed in the directory of the given app. */
    List<SampleEvent> forApp(String appOid) {
        List<SampleEvent> found = new ArrayList<SampleEvent>();
        for (SampleEvent event : events) {
            if (event.appOid.equals(appOid)) {
                found.add(event);
            }
        }
        return found;
    }

    SampleEvent byOid(String oid) {
        for (SampleEvent event : events) {
            if (event.oid.equals(oid)) {
                return event;
            }
        }
        return null;
    }

    static final class SampleEvent {
        final String appOid;
        final String type;
        final String shortCode;
        /** A locked event's password; "" for the others. */
        final String password;
        final String oid;
        /** The name of its file in data/events, which names its content file too (EventContent). */
        final String fileName;
        private final ObjectNode record;
        private final JsonNode attendees;
        private final JsonNode file;
        private final String attendeeSearchView;

        SampleEvent(JsonNode file, String fileName) throws IOException {
            JsonNode event = file.get("event");
            if (!(event instanceof ObjectNode)) {
                throw new IOException(fileName + ": no \"event\" object");
            }
            record = (ObjectNode) event;
            this.fileName = fileName;
            appOid = required(file, "app_oid", fileName);
            type = required(file, "type", fileName);
            if (!Arrays.asList("public", "locked", "hidden").contains(type)) {
                throw new IOException(fileName + ": type must be public, locked or hidden");
            }
            shortCode = file.path("short_code").asText("");
            password = file.path("password").asText("");
            if ("locked".equals(type) && password.isEmpty()) {
                throw new IOException(fileName + ": a locked event needs a \"password\"");
            }
            oid = required(record, "oid", fileName);
            this.file = file;
            attendees = file.path("attendees").isArray() ? file.get("attendees") : Response.JSON.createArrayNode();
            attendeeSearchView = file.path("attendee_search_view").asText("").isEmpty() ? null : file.get("attendee_search_view").asText();
            required(record, "name", fileName);
            for (String flag : FLAGS) {
                if (!record.has(flag)) {
                    record.put(flag, false);
                }
            }
            for (String text : TEXTS) {
                if (!record.has(text)) {
                    record.put(text, "");
                }
            }
            if (!record.has("features")) {
                record.putArray("features");
            }
            if (!record.has("event_thumb_url")) {
                record.put("event_thumb_url", ReplacementServer.PROXY_BASE + "/downloads/" + oid + "/images/" + EventDatabaseBuilder.EVENT_ICON + ".png");
            }
            // Checked now so that a bad date fails at start, not in a call.
            startDate();
            endDate();
        }

        private static String required(JsonNode node, String field, String fileName) throws IOException {
            String value = node.path(field).asText("");
            if (value.isEmpty()) {
                throw new IOException(fileName + ": \"" + field + "\" is missing");
            }
            return value;
        }

        /** The attendee directory entries of the event file's optional "attendees" (copies). */
        synchronized JsonNode attendees() {
            return attendees.deepCopy();
        }

        /** The notifications of the event file's optional "notifications" the event has sent (copies). */
        JsonNode notifications() {
            return file.path("notifications").deepCopy();
        }

        /**
         * Puts the user of the ident on the attendee list: the entry with that ident (a new one named
         * after the ident when there is none) is made visible with the next generation.
         */
        synchronized void join(String ident) {
            ObjectNode entry = null;
            int generation = 0;
            for (JsonNode attendee : attendees) {
                generation = Math.max(generation, attendee.path("generation").asInt());
                if (ident.equals(attendee.path("ident").asText())) {
                    entry = (ObjectNode) attendee;
                }
            }
            if (entry == null) {
                entry = ((com.fasterxml.jackson.databind.node.ArrayNode) attendees).addObject();
                entry.put("oid", "att-" + ident).put("ident", ident).put("contact_id", "cid-" + ident).put("is_public", true).put("is_confirmed", true)
                        .put("is_linkedin_connection", false);
                entry.putObject("profile").put("first_name", ident.substring(0, 1).toUpperCase() + ident.substring(1));
            }
            entry.put("visible", true).put("generation", generation + 1);
        }

        /** The event file's optional "attendee_search_view", or null. */
        String attendeeSearchView() {
            return attendeeSearchView;
        }

        String name() {
            return record.path("name").asText();
        }

        boolean published() {
            return record.path("published").asBoolean(true);
        }

        ZoneId zone() {
            String id = record.path("time_zone").asText("");
            return id.isEmpty() ? ZoneOffset.UTC : ZoneId.of(id);
        }

        /** The event's own date today. */
        LocalDate today() {
            return LocalDate.now(zone());
        }

        LocalDate startDate() {
            return date("start_date");
        }

        LocalDate endDate() {
            return date("end_date");
        }

        private LocalDate date(String field) {
            String text = record.path(field).asText("");
            Matcher relative = RELATIVE_DATE.matcher(text);
            if (relative.matches()) {
                long days = relative.group(2) == null ? 0 : Long.parseLong(relative.group(2));
                return today().plusDays("-".equals(relative.group(1)) ? -days : days);
            }
            return LocalDate.parse(text);
        }

        /** An event stays in the current window until its last day is over where it takes place. */
        boolean isOver() {
            return endDate().isBefore(today());
        }

        /** The event record with its dates for today and the flags its type stands for. */
        ObjectNode record() {
            ObjectNode copy = record.deepCopy();
            copy.put("start_date", startDate().toString());
            copy.put("end_date", endDate().toString());
            copy.put("is_private", "locked".equals(type));
            copy.put("is_hidden", "hidden".equals(type));
            copy.put("published", published());
            return copy;
        }

        /** A field of the record as text, or null when absent or empty. */
        String text(String field) {
            String value = record.path(field).asText("");
            return value.isEmpty() ? null : value;
        }
    }
}
