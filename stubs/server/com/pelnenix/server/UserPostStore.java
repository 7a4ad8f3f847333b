/*
 * Replacement server: a stand-in for the app's servers, not the real one. What users send to an
 * event's guide and the server keeps: bookmarks, notes, ratings, session photos, live Q&A
 * questions, seats in sessions, survey answers, feed posts with their likes, flags and comments,
 * joined attendee lists, contact shares and leads.
 */
package com.pelnenix.server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Items by event oid and kind, in the order they arrived. Each item is a JSON object: what the app
 * sent, with the server's fields ({@code oid} or {@code id}, {@code created_at}, {@code updated_at})
 * and the sender's {@code access_token}. Held as long as the server runs. An item is replaced, never
 * changed in place, so a list taken with {@link #all} can be read while calls go on.
 */
final class UserPostStore {
    static final String BOOKMARKS = "bookmarks";
    static final String NOTES = "notes";
    static final String RATINGS = "ratings";
    static final String PHOTOS = "photos";
    static final String QUESTIONS = "questions";
    static final String SCHEDULED_ACTIVITIES = "scheduled_activities";
    static final String SCHEDULE_ITEMS = "schedule_items";
    static final String SCHEDULE_ITEM_INVITEES = "schedule_item_invitees";
    static final String SURVEY_RESPONSES = "survey_responses";
    static final String SURVEY_ANSWERS = "survey_answers";
    static final String SHARES = "shares";
    static final String LIKES = "likes";
    static final String FLAGS = "flags";
    static final String COMMENTS = "comments";
    static final String CHAT_CHANNELS = "chat_channels";
    static final String CHAT_MESSAGES = "chat_messages";
    static final String CHAT_CARBON_COPIES = "chat_carbon_copies";
    static final String ANALYTICS = "analytics";
    static final String AVATARS = "avatars";
    static final String NOTIFICATION_SUBSCRIPTIONS = "notification_subscriptions";
    static final String PLAYER_ACTIONS = "player_actions";
    static final String EVENT_ASSOCIATIONS = "event_associations";
    static final String CONTACT_SHARES = "contact_shares";
    static final String LEADS = "leads";
    static final String EXTERNAL_APPOINTMENTS = "external_appointments";
    static final List<String> KINDS = Collections.unmodifiableList(Arrays.asList(BOOKMARKS, NOTES, RATINGS, PHOTOS, QUESTIONS,
            SCHEDULED_ACTIVITIES, SCHEDULE_ITEMS, SCHEDULE_ITEM_INVITEES, SURVEY_RESPONSES, SURVEY_ANSWERS, SHARES, LIKES, FLAGS,
            COMMENTS, CHAT_CHANNELS, CHAT_MESSAGES, CHAT_CARBON_COPIES, ANALYTICS,
            AVATARS, NOTIFICATION_SUBSCRIPTIONS, PLAYER_ACTIONS,
            EVENT_ASSOCIATIONS, CONTACT_SHARES, LEADS, EXTERNAL_APPOINTMENTS));

    private static final TypeReference<Map<String, Object>> PLAIN_MAP = new TypeReference<Map<String, Object>>() {
    };

    /** "event oid|kind" to its items. */
    private final Map<String, List<ObjectNode>> items = new HashMap<String, List<ObjectNode>>();
    private int lastNumber;

    /** The time now as the app reads it in answers: {@code yyyy-MM-dd'T'HH:mm:ss'Z'}. */
    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** A new server oid: the prefix and a number not given out before by this server. */
    synchronized String newOid(String prefix) {
        return prefix + "-" + (++lastNumber);
    }

    private List<ObjectNode> list(String eventOid, String kind) {
        if (!KINDS.contains(kind)) {
            throw new IllegalArgumentException("no such kind of item: " + kind + " (one of " + KINDS + ")");
        }
        List<ObjectNode> list = items.get(eventOid + "|" + kind);
        if (list == null) {
            list = new ArrayList<ObjectNode>();
            items.put(eventOid + "|" + kind, list);
        }
        return list;
    }

    /** The event's items of that kind, oldest first (a copy of the list). */
    synchronized List<ObjectNode> all(String eventOid, String kind) {
        return new ArrayList<ObjectNode>(list(eventOid, kind));
    }

    /** The first item whose fields hold the given texts (field name, text, field name, text...), or null. */
    synchronized ObjectNode find(String eventOid, String kind, String... fieldsAndTexts) {
        for (ObjectNode item : list(eventOid, kind)) {
            boolean matches = true;
            for (int i = 0; i + 1 < fieldsAndTexts.length && matches; i += 2) {
                matches = item.hasNonNull(fieldsAndTexts[i]) && item.get(fieldsAndTexts[i]).asText().equals(fieldsAndTexts[i + 1]);
            }
            if (matches) {
                return item;
            }
        }
        return null;
    }

    synchronized void add(String eventOid, String kind, ObjectNode item) {
        list(eventOid, kind).add(item);
    }

    /** Puts the item in the place of old, or at the end when old is null or gone. */
    synchronized void replace(String eventOid, String kind, ObjectNode old, ObjectNode item) {
        List<ObjectNode> list = list(eventOid, kind);
        int at = old == null ? -1 : list.indexOf(old);
        if (at < 0) {
            list.add(item);
        } else {
            list.set(at, item);
        }
    }

    synchronized boolean remove(String eventOid, String kind, ObjectNode item) {
        return list(eventOid, kind).remove(item);
    }

    /** For tests: copies of the items as plain maps and lists, JDK types that every class loader shares. */
    synchronized List<Map<String, Object>> snapshot(String eventOid, String kind) {
        List<Map<String, Object>> copies = new ArrayList<Map<String, Object>>();
        for (ObjectNode item : list(eventOid, kind)) {
            copies.add(Response.JSON.convertValue(item, PLAIN_MAP));
        }
        return copies;
    }
}
