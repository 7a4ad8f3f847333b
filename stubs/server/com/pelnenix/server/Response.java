/*
 * Replacement server: a stand-in for the app's servers, not the real one. One answer: status, type and
 * body.
 */
package com.pelnenix.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;

final class Response {
    static final ObjectMapper JSON = new ObjectMapper();

    final int status;
    final String contentType;
    final String body;
    /** A file sent as it is (never gzipped), honouring the call's Range header; body is then "". */
    final File file;
    /** A redirect's target, sent as Location; null for other answers. */
    String location;

    private Response(int status, String contentType, String body, File file) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
        this.file = file;
    }

    private Response(int status, String contentType, String body) {
        this(status, contentType, body, null);
    }

    /** The whole file, or the part a Range header asks for (see ReplacementServer.Router). */
    static Response file(File file, String contentType) {
        return new Response(200, contentType, "", file);
    }

    /** 302 to the location. */
    static Response redirect(String location) {
        Response response = new Response(302, "text/html; charset=utf-8", "");
        response.location = location;
        return response;
    }

    static Response text(int status, String contentType, String body) {
        return new Response(status, contentType, body);
    }

    static Response json(int status, JsonNode node) {
        try {
            return new Response(status, "application/json; charset=utf-8", JSON.writeValueAsString(node));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** {"error": message}, the form the app logs and shows nothing of but the status. */
    static Response error(int status, String message) {
        ObjectNode node = JSON.createObjectNode();
        node.put("error", message);
        return json(status, node);
    }
}
