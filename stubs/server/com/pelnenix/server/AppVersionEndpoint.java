/*
 * Replacement server: a stand-in for the app's servers, not the real one. The app version check
 * (R.string.app_version_check_url), which the directory and the guide make on start.
 */
package com.pelnenix.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code GET https://versions[.env].app-host.example/apps/{app}/android}: whether the calling release (its
 * {@code PelneNix-Release} header) is still supported, by the app's entry in {@code data/app-versions.json}:
 * below {@code unsupported_below} {@code {"status": "UNSUPPORTED", "title", "message", "download_url"}},
 * below {@code notice_below} the same with {@code NOTICE}, otherwise (or without the header)
 * {@code {"status": "SUPPORTED"}}. An app without an entry is 404.
 */
final class AppVersionEndpoint {
    private static final Pattern HOST = Pattern.compile("versions(\\.[a-z]+)?\\.app-host\\.example");
    private static final Pattern PATH = Pattern.compile("/apps/([^/]+)/android/?");

    private final JsonNode versions;

    AppVersionEndpoint(File dataDirectory) throws IOException {
        File file = new File(dataDirectory, "app-versions.json");
        versions = file.isFile() ? Response.JSON.readTree(file) : Response.JSON.createObjectNode();
    }

    static boolean servesHost(String host) {
        return HOST.matcher(host).matches();
    }

    Response handle(Request request) {
        Matcher path = PATH.matcher(request.path());
        if (!path.matches() || !"GET".equals(request.method())) {
            return Response.error(404, "no such resource: " + request.path());
        }
        JsonNode app = versions().get(path.group(1));
        if (app == null || !app.isObject()) {
            return Response.error(404, "no such application: " + path.group(1));
        }
        String release = request.header("PelneNix-Release");
        String status = "SUPPORTED";
        if (release != null && !release.trim().isEmpty()) {
            if (compare(release.trim(), app.path("unsupported_below").asText("0")) < 0) {
                status = "UNSUPPORTED";
            } else if (compare(release.trim(), app.path("notice_below").asText("0")) < 0) {
                status = "NOTICE";
            }
        }
        ObjectNode body = Response.JSON.createObjectNode();
        body.put("status", status);
        if (!"SUPPORTED".equals(status)) {
            body.put("title", app.path("title").asText());
            body.put("message", app.path("message").asText());
            body.put("download_url", app.path("download_url").asText());
        }
        return Response.json(200, body);
    }

    /**
     * The releases of data/app-versions.json, or of the file named by the system property
     * {@code replacement.server.app.versions} while it is set (read on each call, so a test can change
     * what the running server accepts).
     */
    private JsonNode versions() {
        String other = System.getProperty("replacement.server.app.versions");
        if (other == null) {
            return versions;
        }
        try {
            return Response.JSON.readTree(new File(other));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Compares dotted releases number by number ("5.9" before "5.20"); a part that is not a number counts as 0. */
    static int compare(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long x = i < left.length ? number(left[i]) : 0;
            long y = i < right.length ? number(right[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static long number(String part) {
        try {
            return Long.parseLong(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
