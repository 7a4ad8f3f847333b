/*
 * Replacement server: a stand-in for the app's servers, not the real one. A plain sign-in for the
 * sample users of data/accounts.json (server-api.md A1-A9): login page, code for token, the user,
 * logout, avatar upload and the account and profile pages.
 */
package com.pelnenix.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Through the proxy's accounts prefix; each login has its own token: a user's first
 * {@code token-of-IDENT}, a later one {@code token-of-IDENT.N} (the user's N-th login), as the
 * other endpoints read it:
 * <ul>
 * <li>{@code GET /accounts/oauth/event_site[/{E}]/authorize?redirect_uri=..}, or on the login portal host
 *     {@code GET /login?event_oid=E&redirect_uri=..}: the login page, a form
 *     of email and password posted back to the same URL. Right credentials: 302 to
 *     {@code redirect_uri?response_type=code&code=..[&event=E]}; wrong ones: 401, the page again
 *     saying so.</li>
 * <li>{@code GET /accounts/oauth/access_token?code=..}: {@code {"access_token", "user_ident"}} once per
 *     code, with {@code "limited_to": E} for a login in an event; 401 for an unknown code.</li>
 * <li>{@code GET /accounts/oauth/user.json}: the user as ScheduleItemsEndpoint makes it, with the names
 *     the profile page saved, {@code extra.avatar_url} once a photo was uploaded and
 *     {@code extra.admin_attributes.admin} for an admin of accounts.json, {@code extra.invitation_extsource}
 *     CORE for the users of accounts.json; 401 after logout.</li>
 * <li>{@code POST /accounts/oauth/logout}: drops the token, ending that login alone.</li>
 * <li>{@code POST /accounts/client/v3/user/avatar}: multipart, part {@code data}: the user's new
 *     photo, served at {@code /accounts/avatars/{ident}-{n}.png}; kept as "avatars".</li>
 * <li>{@code GET /accounts/user/edit}, {@code /accounts/registrations/{E}/profile} and on the profile
 *     host {@code /events/{E}/attendees/{ident}/edit} (token in the cookie {@code user_tokens={"E": T}}):
 *     the profile page, a form of first and last name; posted, the names are saved and it is 302 to
 *     its {@code redirect_uri} ({@code redirect-url} on the profile host; the app's web view done URL).</li>
 * </ul>
 */
final class AccountsEndpoint {
    private static final Pattern AUTHORIZE = Pattern.compile("/accounts/oauth/event_site(?:/([^/]+))?/authorize/?");
    private static final Pattern PROFILE_PAGE = Pattern.compile("/accounts/(?:user/edit|registrations/[^/]+/profile)/?");
    /** The attendee profile page on the profile host; the token is the cookie user_tokens' {E: T}. */
    private static final Pattern ATTENDEE_PAGE = Pattern.compile("/events/([^/]+)/attendees/([^/]+)/edit/?");
    private static final Pattern AVATAR_FILE = Pattern.compile("/accounts/avatars/([^/]+)-\\d+\\.png");

    private final ScheduleItemsEndpoint users;
    private final UserPostStore store;
    /** The sample users' entries of accounts.json by email. */
    private final Map<String, JsonNode> byEmail = new HashMap<String, JsonNode>();
    /** Codes handed out by the login page, to the ident and event oid (or ""). */
    private final Map<String, String[]> codes = new HashMap<String, String[]>();
    private final Set<String> droppedTokens = new HashSet<String>();
    /** How many times each user has logged in, by ident. */
    private final Map<String, Integer> logins = new HashMap<String, Integer>();
    /** The names saved on the profile page, by ident. */
    private final Map<String, Map<String, String>> names = new HashMap<String, Map<String, String>>();
    /** Uploaded photos by ident, and their URLs. */
    private final Map<String, File> avatars = new HashMap<String, File>();
    private final Map<String, String> avatarUrls = new HashMap<String, String>();
    private int photoCount;

    AccountsEndpoint(File dataDirectory, ScheduleItemsEndpoint users, UserPostStore store) throws IOException {
        this.users = users;
        this.store = store;
        File file = new File(dataDirectory, "accounts.json");
        if (file.isFile()) {
            for (JsonNode user : Response.JSON.readTree(file).path("users")) {
                byEmail.put(user.path("email").asText(), user);
            }
        }
    }

    /** Whether calls to the host (the login portal and the profile host, TLS) are this endpoint's. */
    static boolean servesHost(String host) {
        return host.startsWith("login.") || host.startsWith("profile.");
    }

    /** A TLS call to the login portal ({@code /login?event_oid=E}) or the attendee profile page. */
    synchronized Response handleTls(Request request) {
        if ("/login".equals(request.path())) {
            return "POST".equals(request.method()) ? logIn(request, request.param("event_oid")) : loginPage(request, 200, "");
        }
        Matcher page = ATTENDEE_PAGE.matcher(request.path());
        if (!page.matches()) {
            return null;
        }
        String token = null;
        Matcher cookie = Pattern.compile("user_tokens=(\\{[^;]*\\})").matcher(String.valueOf(request.header("Cookie")));
        if (cookie.find()) {
            try {
                token = Response.JSON.readTree(cookie.group(1)).path(page.group(1)).asText(null);
            } catch (IOException e) {
                token = null;
            }
        }
        if (token == null || droppedTokens.contains(token) || !ScheduleItemsEndpoint.identOf(token).equals(page.group(2))) {
            return Response.error(401, "the attendee's token is needed (cookie user_tokens)");
        }
        return "POST".equals(request.method()) ? saveProfile(request, page.group(2), "redirect-url") : profilePage(request, page.group(2));
    }

    /** A call of this endpoint's, or null. */
    synchronized Response handle(Request request) {
        String path = request.path();
        Matcher authorize = AUTHORIZE.matcher(path);
        if (authorize.matches()) {
            return "POST".equals(request.method()) ? logIn(request, authorize.group(1)) : loginPage(request, 200, "");
        }
        if ("/accounts/oauth/access_token".equals(path)) {
            String[] user = codes.remove(String.valueOf(request.param("code")));
            if (user == null) {
                return Response.error(401, "no such code");
            }
            int login = logins.merge(user[0], 1, Integer::sum);
            ObjectNode token = Response.JSON.createObjectNode();
            token.put("access_token", "token-of-" + user[0] + (login == 1 ? "" : "." + login));
            token.put("user_ident", user[0]);
            if (!user[1].isEmpty()) {
                // A login in an event gives a token for that event, which the app keeps as the event's profile.
                token.put("limited_to", user[1]);
            }
            return Response.json(200, token);
        }
        Matcher avatarFile = AVATAR_FILE.matcher(path);
        if (avatarFile.matches() && avatars.containsKey(avatarFile.group(1))) {
            return Response.file(avatars.get(avatarFile.group(1)), "image/png");
        }
        boolean isPage = PROFILE_PAGE.matcher(path).matches();
        if (!isPage && !path.startsWith("/accounts/oauth/") && !path.startsWith("/accounts/client/v3/user/avatar")) {
            return null;
        }
        String token = request.accessToken(null);
        if (token == null || droppedTokens.contains(token)) {
            return Response.error(401, "a user's access token is needed");
        }
        String ident = ScheduleItemsEndpoint.identOf(token);
        if ("/accounts/oauth/user.json".equals(path)) {
            return Response.json(200, user(ident));
        }
        if ("/accounts/oauth/logout".equals(path)) {
            droppedTokens.add(token);
            return Response.json(200, Response.JSON.createObjectNode());
        }
        if (path.startsWith("/accounts/client/v3/user/avatar")) {
            try {
                return avatar(request, ident, token);
            } catch (IOException e) {
                return Response.error(500, "cannot keep the photo: " + e);
            }
        }
        if (isPage) {
            return "POST".equals(request.method()) ? saveProfile(request, ident, "redirect_uri") : profilePage(request, ident);
        }
        return null;
    }

    private Response loginPage(Request request, int status, String message) {
        return Response.text(status, "text/html; charset=utf-8", "<html><body><h1>Log in</h1><p>" + message + "</p>"
                + "<form method=\"post\" action=\"" + request.path() + query(request) + "\">"
                + "<input name=\"email\" type=\"email\"><input name=\"password\" type=\"password\">"
                + "<button type=\"submit\">Log in</button></form></body></html>");
    }

    private Response logIn(Request request, String eventOid) {
        Map<String, String> form = form(request.body());
        JsonNode user = byEmail.get(String.valueOf(form.get("email")));
        if (user == null || !user.path("password").asText().equals(form.get("password"))) {
            return loginPage(request, 401, "Wrong email or password.");
        }
        String code = store.newOid("code");
        codes.put(code, new String[] {user.path("ident").asText(), eventOid == null ? "" : eventOid});
        return Response.redirect(request.param("redirect_uri") + "?response_type=code&code=" + code
                + (eventOid == null ? "" : "&event=" + encode(eventOid)));
    }

    /** The user of ScheduleItemsEndpoint with the saved names and photo. */
    private ObjectNode user(String ident) {
        ObjectNode user = users.user(ident);
        ObjectNode extra = (ObjectNode) user.get("extra");
        Map<String, String> saved = names.get(ident);
        if (saved != null) {
            extra.put("first_name", saved.get("first_name"));
            extra.put("last_name", saved.get("last_name"));
            extra.put("display_name", (saved.get("first_name") + " " + saved.get("last_name")).trim());
        }
        if (avatarUrls.containsKey(ident)) {
            extra.put("avatar_url", avatarUrls.get(ident));
        }
        JsonNode account = byEmail.get(ident + "@example.com");
        if (account != null) {
            // The sample users signed up on this server's own (core) accounts, which lets them ask for
            // appointments in an event whose appointments are external.
            extra.put("invitation_extsource", "CORE");
        }
        if (account != null && account.path("admin").asBoolean(false)) {
            extra.putObject("admin_attributes").put("admin", true);
        }
        user.put("md5", ScheduleItemsEndpoint.md5(extra.toString()));
        return user;
    }

    /** Keeps the multipart's "data" part as the user's photo. */
    private Response avatar(Request request, String ident, String token) throws IOException {
        String type = String.valueOf(request.header("Content-Type"));
        int at = type.indexOf("boundary=");
        byte[] body = request.bytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"data\"");
        if (at < 0 || part < 0) {
            return Response.error(422, "a multipart body with the part data");
        }
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n--" + type.substring(at + "boundary=".length()).replace("\"", ""), start);
        byte[] photo = Arrays.copyOfRange(body, start, end);
        File file = File.createTempFile("avatar-" + ident, ".png");
        file.deleteOnExit();
        Files.write(file.toPath(), photo);
        avatars.put(ident, file);
        avatarUrls.put(ident, request.origin() + "/accounts/avatars/" + ident + "-" + (++photoCount) + ".png");
        ObjectNode kept = Response.JSON.createObjectNode();
        kept.put("avatar_url", avatarUrls.get(ident));
        kept.put("size", photo.length);
        kept.put("access_token", token);
        store.add("", UserPostStore.AVATARS, kept);
        ObjectNode answer = kept.deepCopy();
        answer.remove("access_token");
        return Response.json(200, answer);
    }

    private Response profilePage(Request request, String ident) {
        ObjectNode extra = (ObjectNode) user(ident).get("extra");
        return Response.text(200, "text/html; charset=utf-8", "<html><body><h1>Edit profile</h1>"
                + "<form method=\"post\" action=\"" + request.path() + query(request) + "\">"
                + "<input name=\"first_name\" value=\"" + extra.path("first_name").asText() + "\">"
                + "<input name=\"last_name\" value=\"" + extra.path("last_name").asText() + "\">"
                + "<button type=\"submit\">Save</button></form></body></html>");
    }

    private Response saveProfile(Request request, String ident, String redirectParam) {
        Map<String, String> form = form(request.body());
        Map<String, String> saved = new HashMap<String, String>();
        saved.put("first_name", String.valueOf(form.get("first_name")));
        saved.put("last_name", String.valueOf(form.get("last_name")));
        names.put(ident, saved);
        return Response.redirect(request.param(redirectParam));
    }

    /** The call's parameters as a query, for a form that posts back to the page's URL. */
    private static String query(Request request) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, java.util.List<String>> param : request.params().entrySet()) {
            for (String value : param.getValue()) {
                query.append(query.length() == 0 ? "?" : "&amp;").append(encode(param.getKey())).append('=').append(encode(value));
            }
        }
        return query.toString();
    }

    /** A form-encoded body's fields. */
    static Map<String, String> form(String body) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(Request.decode(pair.substring(0, equals)), Request.decode(pair.substring(equals + 1)));
            }
        }
        return fields;
    }

    private static String encode(String text) {
        try {
            return java.net.URLEncoder.encode(String.valueOf(text), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
