/*
 * Replacement server: a stand-in for the app's servers, not the real one. The event directory
 * (server-api.md 4.1) and the event records its entries point to (4.2).
 */
package com.pelnenix.server;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code GET https://events[.env].eventdirectory.example/api/client/event_directory/{app}/directory}
 * with {@code window=current|past}, {@code search}, {@code hidden=true}, {@code page}; answers
 * <pre>{"events": [{oid, name, start_date, end_date, time_zone, locality, type, preview, icon_url,
 *   directory_info_url}], "links": {"next": url|null, "prev": url|null}}</pre>
 * <ul>
 * <li>Only the app's published events. The current window holds the events whose last day is not over
 *     in their own time zone, the past window the others.</li>
 * <li>Each page is in time order (start date, then end date). The current window starts at its earliest
 *     events and goes on through {@code next}; the past window starts at its latest events and goes back
 *     through {@code prev} (the app's past list reads {@code prev}).</li>
 * <li>A search keeps the public and locked events whose name holds the text or whose short code is the
 *     text (case ignored); with {@code hidden=true} also the hidden events whose short code is the text.
 *     Without a search no hidden event is listed.</li>
 * <li>Links keep the call's parameters except {@code access_token} (the app adds it to every page) and
 *     {@code page}. {@code directory_info_url} is the event record on this server, reached as the app
 *     reaches the hub: {@code http://127.0.0.1:8089/hub/client/v3/events/{oid}}.</li>
 * </ul>
 * The page size is 3, or {@code -Dreplacement.server.page_size}, so the sample data has more than one page.
 */
final class EventDirectoryEndpoint {
    static final String HOST = "events.eventdirectory.example";

    private static final Pattern HOST_PATTERN = Pattern.compile("events(\\.[a-z]+)?\\.eventdirectory\\.example");
    private static final Pattern DIRECTORY_PATH = Pattern.compile("/api/client/event_directory/([^/]+)/directory/?");
    private static final Pattern EVENT_RECORD_PATH = Pattern.compile("/hub/client/v3/events/([^/]+)/?");

    private static final Comparator<EventCatalog.SampleEvent> TIME_ORDER = new Comparator<EventCatalog.SampleEvent>() {
        @Override
        public int compare(EventCatalog.SampleEvent a, EventCatalog.SampleEvent b) {
            int order = a.startDate().compareTo(b.startDate());
            if (order == 0) {
                order = a.endDate().compareTo(b.endDate());
            }
            if (order == 0) {
                order = a.name().compareTo(b.name());
            }
            return order != 0 ? order : a.oid.compareTo(b.oid);
        }
    };

    private final EventCatalog catalog;

    EventDirectoryEndpoint(EventCatalog catalog) {
        this.catalog = catalog;
    }

    static boolean servesHost(String host) {
        return HOST_PATTERN.matcher(host).matches();
    }

    static int pageSize() {
        return Math.max(1, Integer.getInteger("replacement.server.page_size", 3));
    }

    /** A call to the directory host. */
    Response handle(Request request) {
        Matcher path = DIRECTORY_PATH.matcher(request.path());
        if (!path.matches()) {
            return Response.error(404, "no such resource: " + request.path());
        }
        if (!"GET".equals(request.method())) {
            return Response.error(405, "the directory is read with GET");
        }
        List<EventCatalog.SampleEvent> appEvents = catalog.forApp(path.group(1));
        if (appEvents.isEmpty()) {
            return Response.error(404, "no directory for the application " + path.group(1));
        }
        String window = request.param("window") == null ? "current" : request.param("window");
        if (!"current".equals(window) && !"past".equals(window)) {
            return Response.error(400, "window is current or past");
        }
        int page;
        try {
            page = request.param("page") == null ? 1 : Integer.parseInt(request.param("page"));
        } catch (NumberFormatException e) {
            page = 0;
        }
        if (page < 1) {
            return Response.error(400, "page is a number from 1");
        }
        String search = request.param("search") == null ? "" : request.param("search").trim();
        boolean hidden = "true".equals(request.param("hidden"));

        List<EventCatalog.SampleEvent> listed = new ArrayList<EventCatalog.SampleEvent>();
        for (EventCatalog.SampleEvent event : appEvents) {
            if (event.published() && event.isOver() == "past".equals(window) && matches(event, search, hidden)) {
                listed.add(event);
            }
        }
        Collections.sort(listed, TIME_ORDER);

        int size = pageSize();
        int pages = Math.max(1, (listed.size() + size - 1) / size);
        int from;
        int to;
        Integer next;
        Integer prev;
        if ("current".equals(window)) {
            // Page 1 holds the earliest events.
            from = (page - 1) * size;
            to = from + size;
            next = page < pages ? Integer.valueOf(page + 1) : null;
            prev = page > 1 ? Integer.valueOf(Math.min(page - 1, pages)) : null;
        } else {
            // Page 1 holds the latest events; prev goes back in time.
            to = listed.size() - (page - 1) * size;
            from = to - size;
            prev = page < pages ? Integer.valueOf(page + 1) : null;
            next = page > 1 ? Integer.valueOf(Math.min(page - 1, pages)) : null;
        }
        from = Math.max(0, Math.min(from, listed.size()));
        to = Math.max(from, Math.min(to, listed.size()));

        ObjectNode body = Response.JSON.createObjectNode();
        ArrayNode events = body.putArray("events");
        for (EventCatalog.SampleEvent event : listed.subList(from, to)) {
            events.add(entry(event));
        }
        ObjectNode links = body.putObject("links");
        putLink(links, "next", request, next);
        putLink(links, "prev", request, prev);
        return Response.json(200, body);
    }

    /**
     * A call to the hub through the proxy, or null when it is not one of this endpoint's.
     * {@code GET /hub/client/v3/events/{oid}} answers {"event": record} with the download's fields
     * (EventDownloadEndpoint); a hidden event's record only with its {@code short_code}.
     */
    Response handleHub(Request request) {
        Matcher path = EVENT_RECORD_PATH.matcher(request.path());
        if (!path.matches() || !"GET".equals(request.method())) {
            return null;
        }
        EventCatalog.SampleEvent event = catalog.byOid(path.group(1));
        String shortCode = request.param("short_code");
        if (event == null || !event.published()
                || ("hidden".equals(event.type) && (shortCode == null || !shortCode.trim().equalsIgnoreCase(event.shortCode)))) {
            return Response.error(404, "no such event: " + path.group(1));
        }
        ObjectNode body = Response.JSON.createObjectNode();
        ObjectNode record = event.record();
        EventDownloadEndpoint.putDownloadFields(record, event.oid);
        body.set("event", record);
        return Response.json(200, body);
    }

    private static boolean matches(EventCatalog.SampleEvent event, String search, boolean hidden) {
        boolean codeMatches = !event.shortCode.isEmpty() && event.shortCode.equalsIgnoreCase(search);
        if ("hidden".equals(event.type)) {
            return hidden && codeMatches;
        }
        if (search.isEmpty()) {
            return true;
        }
        return codeMatches || event.name().toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT));
    }

    private static ObjectNode entry(EventCatalog.SampleEvent event) {
        ObjectNode entry = Response.JSON.createObjectNode();
        entry.put("oid", event.oid);
        entry.put("name", event.name());
        entry.put("start_date", event.startDate().toString());
        entry.put("end_date", event.endDate().toString());
        entry.put("time_zone", event.zone().getId());
        putIfPresent(entry, "locality", event.text("locality"));
        entry.put("type", event.type);
        entry.put("preview", false);
        String icon = event.text("event_directory_icon_url") != null ? event.text("event_directory_icon_url") : event.text("event_thumb_url");
        putIfPresent(entry, "icon_url", icon);
        entry.put("directory_info_url", ReplacementServer.PROXY_BASE + "/hub/client/v3/events/" + event.oid);
        return entry;
    }

    private static void putIfPresent(ObjectNode node, String field, String value) {
        if (value != null) {
            node.put(field, value);
        }
    }

    private static void putLink(ObjectNode links, String name, Request request, Integer page) {
        if (page == null) {
            links.putNull(name);
            return;
        }
        StringBuilder url = new StringBuilder(request.origin()).append(request.path()).append('?');
        for (Map.Entry<String, List<String>> param : request.params().entrySet()) {
            if ("access_token".equals(param.getKey()) || "page".equals(param.getKey())) {
                continue;
            }
            for (String value : param.getValue()) {
                url.append(encode(param.getKey())).append('=').append(encode(value)).append('&');
            }
        }
        url.append("page=").append(page);
        links.put(name, url.toString());
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
