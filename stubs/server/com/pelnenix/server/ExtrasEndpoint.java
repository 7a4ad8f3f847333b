/*
 * Replacement server: a stand-in for the app's servers and for Mixpanel's, not the real ones. The
 * attendee attachments (travel data), the event documents (PDFs) and Mixpanel's track call.
 */
package com.pelnenix.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Calls through the app's proxy ({@link ReplacementServer#PROXY_BASE}):
 * <ul>
 * <li>{@code GET /hub/client/v3/events/{oid}/attendee_attachments} with the user's access token (401
 *     without): the attachments of that attendee (token {@code token-of-NAME} is the attendee with
 *     ident NAME) from the {@code attachments} section of the event's content file,
 *     {@code {"NAME": [{"oid", "kind", "disposition", "content": {...}}]}}, as an array of
 *     {@code {oid, kind, disposition, content (JSON text), content_length, created_at, updated_at,
 *     deleted_at: null}}. Times in content written {@code "@dayN HH:MM"} are that time of the event's
 *     day N in its time zone, as {@code yyyy-MM-dd'T'HH:mm:ssZZ}. The event record points at it
 *     ({@code attendee_attachments_api} in the event file).</li>
 * <li>{@code GET /downloads/{oid}/docs/{name}.pdf}: a one-page PDF (application/pdf) for a
 *     {@code DOCUMENT} asset row of the event's content whose {@code asset_path} is
 *     {@code docs/{name}.pdf}; the page shows the asset's name.</li>
 * <li>{@code POST /mixpanel/track} (the app's Mixpanel events endpoint, manifest meta-data
 *     {@code com.mixpanel.android.MPConfig.EventsEndpoint}) with form field {@code data}: a JSON array
 *     of {@code {"event", "properties"}} (or the same as base64). Each is kept as kind
 *     {@code "analytics"} under the Mixpanel token of its properties; answers {@code 1}. The other
 *     Mixpanel calls ({@code /mixpanel/engage}, {@code /mixpanel/groups}) answer {@code 1} too.</li>
 * </ul>
 */
final class ExtrasEndpoint {
    private static final Pattern ATTACHMENTS_PATH = Pattern.compile("/hub/client/v3/events/([^/]+)/attendee_attachments/?");
    private static final Pattern DOCUMENT_PATH = Pattern.compile("/downloads/([^/]+)/(docs/[^/]+\\.pdf)");
    private static final Pattern DAY_TIME = Pattern.compile("@day(-?\\d+) (\\d{1,2}):(\\d{2})");
    private static final DateTimeFormatter ISO_OFFSET = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    private final EventCatalog catalog;
    private final UserPostStore posts;

    ExtrasEndpoint(EventCatalog catalog, UserPostStore posts) {
        this.catalog = catalog;
        this.posts = posts;
    }

    /** A call of this endpoint's, or null. */
    Response handle(Request request) {
        String path = request.path();
        Matcher matcher = ATTACHMENTS_PATH.matcher(path);
        if (matcher.matches() && "GET".equals(request.method())) {
            return attachments(request, matcher.group(1));
        }
        matcher = DOCUMENT_PATH.matcher(path);
        if (matcher.matches() && "GET".equals(request.method())) {
            return document(matcher.group(1), matcher.group(2));
        }
        // Every POST under /mixpanel/ answers 1 in this stub, even when track finds no data field
        // and even though engage and groups calls are never read, and data that is not JSON makes
        // track throw instead of answering, unlike Mixpanel, which answers 0 for a request that
        // carries no valid data.
        if (path.startsWith("/mixpanel/") && "POST".equals(request.method())) {
            if (path.startsWith("/mixpanel/track")) {
                track(request);
            }
            return Response.text(200, "text/plain", "1");
        }
        return null;
    }

    private Response attachments(Request request, String eventOid) {
        String token = request.accessToken(null);
        if (token == null) {
            return Response.error(401, "a user's access token is needed");
        }
        EventCatalog.SampleEvent event = catalog.byOid(eventOid);
        if (event == null) {
            return Response.error(404, "no such event: " + eventOid);
        }
        ArrayNode answer = Response.JSON.createArrayNode();
        String stamp = UserPostStore.now();
        for (JsonNode attachment : contentSection(event, "attachments").path(ScheduleItemsEndpoint.identOf(token))) {
            String content = resolveTimes(event, attachment.path("content")).toString();
            ObjectNode item = answer.addObject();
            item.put("oid", attachment.path("oid").asText());
            item.put("kind", attachment.path("kind").asText());
            item.put("disposition", attachment.path("disposition").asText());
            item.put("content", content);
            item.put("content_length", content.getBytes(StandardCharsets.UTF_8).length);
            item.put("created_at", stamp);
            item.put("updated_at", stamp);
            item.putNull("deleted_at");
        }
        return Response.json(200, answer);
    }

    private Response document(String eventOid, String assetPath) {
        EventCatalog.SampleEvent event = catalog.byOid(eventOid);
        if (event != null) {
            for (Map<String, Object> asset : content(event).rows("assets")) {
                if (assetPath.equals(asset.get("asset_path")) && "DOCUMENT".equals(asset.get("asset_type"))) {
                    return Response.text(200, "application/pdf", pdf(EventContent.firstText(asset, "name")));
                }
            }
        }
        return Response.error(404, "no such document: " + assetPath);
    }

    private void track(Request request) {
        String data = null;
        for (String pair : request.body().split("&")) {
            if (pair.startsWith("data=")) {
                data = Request.decode(pair.substring("data=".length()));
            }
        }
        if (data == null) {
            return;
        }
        if (!data.trim().startsWith("[")) {
            data = new String(Base64.getDecoder().decode(data.trim()), StandardCharsets.UTF_8);
        }
        try {
            for (JsonNode event : Response.JSON.readTree(data)) {
                if (event instanceof ObjectNode) {
                    posts.add(event.path("properties").path("token").asText(""), UserPostStore.ANALYTICS, (ObjectNode) event);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static EventContent content(EventCatalog.SampleEvent event) {
        try {
            return EventContent.of(event);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonNode contentSection(EventCatalog.SampleEvent event, String section) {
        try {
            return Response.JSON.readTree(content(event).source).path(section);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A copy of the tree with each "@dayN HH:MM" text as that moment of the event, with its offset. */
    private static JsonNode resolveTimes(EventCatalog.SampleEvent event, JsonNode node) {
        if (node.isTextual()) {
            Matcher dayTime = DAY_TIME.matcher(node.asText());
            if (dayTime.matches()) {
                return Response.JSON.getNodeFactory().textNode(event.startDate()
                        .plusDays(Long.parseLong(dayTime.group(1)) - 1)
                        .atTime(Integer.parseInt(dayTime.group(2)), Integer.parseInt(dayTime.group(3)))
                        .atZone(event.zone()).format(ISO_OFFSET));
            }
        } else if (node.isArray()) {
            ArrayNode copy = Response.JSON.createArrayNode();
            for (JsonNode element : node) {
                copy.add(resolveTimes(event, element));
            }
            return copy;
        } else if (node.isObject()) {
            ObjectNode copy = Response.JSON.createObjectNode();
            for (java.util.Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> entry = it.next();
                copy.set(entry.getKey(), resolveTimes(event, entry.getValue()));
            }
            return copy;
        }
        return node;
    }

    /** A one-page PDF 1.4 file showing the title, with its cross-reference table. */
    static String pdf(String title) {
        String text = title.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String stream = "BT /F1 18 Tf 72 720 Td (" + text + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString();
    }
}
