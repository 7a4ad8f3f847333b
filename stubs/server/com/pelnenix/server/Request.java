/*
 * Replacement server: a stand-in for the app's servers, not the real one. One call as the server
 * reads it.
 */
package com.pelnenix.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Method, host (from the Host header, without port), path (runs of '/' folded into one), query
 * parameters in the order sent, and headers of one call.
 */
final class Request {
    private final String method;
    private final boolean tls;
    private final String host;
    private final String path;
    private final Map<String, List<String>> query;
    private final HttpExchange exchange;
    private String body;
    private byte[] bytes;

    private Request(HttpExchange exchange) {
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        tls = exchange instanceof HttpsExchange;
        String hostHeader = exchange.getRequestHeaders().getFirst("Host");
        if (hostHeader == null) {
            hostHeader = "";
        }
        int colon = hostHeader.lastIndexOf(':');
        if (colon > 0 && hostHeader.indexOf(']') < colon) {
            hostHeader = hostHeader.substring(0, colon);
        }
        host = hostHeader.toLowerCase(Locale.US);
        String rawPath = exchange.getRequestURI().getPath();
        path = rawPath == null ? "/" : rawPath.replaceAll("/{2,}", "/");
        query = parseQuery(exchange.getRequestURI().getRawQuery());
    }

    static Request of(HttpExchange exchange) {
        return new Request(exchange);
    }

    String method() {
        return method;
    }

    boolean isTls() {
        return tls;
    }

    String host() {
        return host;
    }

    String path() {
        return path;
    }

    /** "https://host" or "http://host:port", as the call reached this server. */
    String origin() {
        String hostHeader = exchange.getRequestHeaders().getFirst("Host");
        return (tls ? "https://" : "http://") + (hostHeader != null ? hostHeader : host);
    }

    /** The first value of the parameter, or null. */
    String param(String name) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    Map<String, List<String>> params() {
        return Collections.unmodifiableMap(query);
    }

    /** The request body as UTF-8 text, read once; "" when there is none. */
    synchronized String body() {
        if (body == null) {
            body = new String(bytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        return body;
    }

    /** The request body as it came (uploads), read once; empty when there is none. */
    synchronized byte[] bytes() {
        if (bytes == null) {
            try (java.io.InputStream in = exchange.getRequestBody()) {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                bytes = out.toByteArray();
            } catch (java.io.IOException e) {
                bytes = new byte[0];
            }
        }
        return bytes;
    }

    /** The body as a JSON object, {} when there is no body; null when it is not a JSON object. */
    ObjectNode jsonBody() {
        if (body().trim().isEmpty()) {
            return Response.JSON.createObjectNode();
        }
        try {
            JsonNode node = Response.JSON.readTree(body());
            return node instanceof ObjectNode ? (ObjectNode) node : null;
        } catch (IOException e) {
            return null;
        }
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /**
     * The caller's access token, where the app puts it: the {@code access_token} parameter, the
     * {@code Access-Token} header, or the body's {@code "access_token"} (body may be null). Null when
     * there is none, or it is "null", which the app sends for a user who is not logged in.
     */
    String accessToken(JsonNode body) {
        String[] found = {param("access_token"), header("Access-Token"),
                body != null && body.path("access_token").isTextual() ? body.get("access_token").asText() : null};
        for (String token : found) {
            if (token != null && !token.trim().isEmpty() && !"null".equals(token.trim())) {
                return token.trim();
            }
        }
        return null;
    }

    private static Map<String, List<String>> parseQuery(String rawQuery) {
        Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = decode(equals < 0 ? pair : pair.substring(0, equals));
            String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
            List<String> values = params.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                params.put(name, values);
            }
            values.add(value);
        }
        return params;
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }
}
