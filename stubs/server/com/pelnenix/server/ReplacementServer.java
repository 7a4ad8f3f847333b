/*
 * Replacement server: a stand-in for the app's servers, run on this machine for the tests and the start
 * command. It is not the real server. It answers the calls the app makes, computing each answer from the
 * sample data in stubs/server/data.
 */
package com.pelnenix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts and stops the replacement server: plain http on 127.0.0.1:8089, the app's own proxy setting
 * ({@code R.string.proxy_server}; paths /hub, /accounts, /ec, /eg), and TLS on 127.0.0.1:443 for the fixed
 * https host names, which the JVM's hosts file ({@code -Djdk.net.hosts.file=stubs/server/hosts}) sends to
 * 127.0.0.1. The TLS key is the self-signed one the build makes with keytool
 * ({@code target/replacement-server/server.p12}); the JVM trusts it through {@code -Djavax.net.ssl.trustStore}.
 *
 * One server runs per JVM. Robolectric loads this class once per sandbox class loader, so the running
 * server is found through a JDK object that every loader sees: the keeper thread named {@link #THREAD_NAME},
 * which holds the server until it is interrupted.
 */
public final class ReplacementServer {

    /** The proxy address the app is built with (R.string.proxy_server). */
    public static final String PROXY_HOST = "127.0.0.1";
    public static final int PROXY_PORT = 8089;
    public static final int TLS_PORT = 443;

    /** Base of the URLs that the app's CompassUriBuilder sends through the proxy. */
    public static final String PROXY_BASE = "http://" + PROXY_HOST + ":" + PROXY_PORT;

    static final String THREAD_NAME = "replacement-server";

    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService executor;
    private final UserPostStore posts = new UserPostStore();
    private final EventDownloadEndpoint downloads;

    private ReplacementServer(EventCatalog catalog, SSLContext tls) throws IOException {
        executor = Executors.newFixedThreadPool(8, new ThreadFactory() {
            private int count;

            @Override
            public synchronized Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, THREAD_NAME + "-worker-" + (++count));
                thread.setDaemon(true);
                return thread;
            }
        });
        ScheduleItemsEndpoint scheduleItems = new ScheduleItemsEndpoint(catalog, posts);
        downloads = new EventDownloadEndpoint(catalog);
        Router router = new Router(new EventDirectoryEndpoint(catalog), downloads,
                new NotificationsEndpoint(catalog, posts), new EventGuideEndpoint(catalog), new AppVersionEndpoint(dataDirectory()),
                new UpSyncEndpoint(catalog, posts), new SessionExtrasEndpoint(catalog, posts), new LiveQAEndpoint(catalog, posts),
                new ScheduledActivitiesEndpoint(catalog, posts), scheduleItems,
                new SurveyEndpoint(catalog, posts), new MapTilesEndpoint(catalog), new FeedEndpoint(catalog, posts),
                new ChatEndpoint(catalog, posts), new ExtrasEndpoint(catalog, posts),
                new AccountsEndpoint(dataDirectory(), scheduleItems, posts), new GameEndpoint(catalog, posts, dataDirectory()),
                new AttendeesEndpoint(catalog, posts));
        http = HttpServer.create(new InetSocketAddress(PROXY_HOST, PROXY_PORT), 0);
        http.createContext("/", router);
        http.setExecutor(executor);
        try {
            https = HttpsServer.create(new InetSocketAddress(PROXY_HOST, TLS_PORT), 0);
        } catch (IOException e) {
            http.stop(0);
            throw e;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", router);
        https.setExecutor(executor);
    }

    /**
     * Starts the server unless one already runs in this JVM.
     */
    public static synchronized void start() throws IOException {
        if (keeperThread() != null) {
            return;
        }
        ReplacementServer server = new ReplacementServer(EventCatalog.load(dataDirectory()), serverTls());
        server.http.start();
        server.https.start();
        Keeper keeper = new Keeper(server);
        keeper.setDaemon(true);
        keeper.start();
    }

    /**
     * What users have sent to an event and the server keeps, for tests to check what reached it:
     * {@code kind} is "bookmarks", "notes", "ratings" (UpSyncEndpoint), "photos" (SessionExtrasEndpoint),
     * "questions" (LiveQAEndpoint), "scheduled_activities" (the seats users hold in sessions,
     * ScheduledActivitiesEndpoint), "schedule_items" or "schedule_item_invitees" (ScheduleItemsEndpoint),
     * "shares", "likes", "flags" or "comments" (FeedEndpoint), "chat_channels", "chat_messages" or
     * "chat_carbon_copies" (ChatEndpoint), "survey_responses" or "survey_answers" (SurveyEndpoint), "analytics" (the
     * Mixpanel events tracked, under the app's Mixpanel token R.string.metrics_token, ExtrasEndpoint),
     * "notification_subscriptions" (the devices subscribed to the event, NotificationsEndpoint), or with
     * the event oid "" "avatars" (the profile photos users uploaded, AccountsEndpoint),
     * "player_actions" (GameEndpoint: the actions players posted, with {@code player_uuid}),
     * "event_associations", "contact_shares" or "leads" (AttendeesEndpoint), "external_appointments" (the
     * appointments asked for on the pages of an event whose appointments are external, ScheduleItemsEndpoint).
     * Each item, oldest first, is the object the app sent (the
     * bookmark, note or rating, or the question's attributes) with the server's {@code oid} (questions:
     * {@code id}), {@code created_at}, {@code updated_at} and the sender's {@code access_token};
     * questions also hold {@code session_oid}. Plain maps and lists, copies. Works from any class loader
     * (Robolectric's sandboxes) as it asks the running server through its keeper thread.
     *
     * @throws IllegalStateException when no server runs in this JVM
     */
    public static List<Map<String, Object>> stored(String eventOid, String kind) {
        return call(new String[] {eventOid, kind});
    }

    /**
     * For tests: the server sets a column of a row of the event's database (table and column as in
     * EventDatabaseSchema; the value as text, or null), as an organiser changes the event; the app's
     * next down-sync picks it up.
     */
    public static void changeRow(String eventOid, String table, String oid, String column, String value) {
        call(new String[] {"row", eventOid, table, oid, column, value});
    }

    /** For tests: the server deletes a row of the event's database; the app's next down-sync removes it. */
    public static void deleteRow(String eventOid, String table, String oid) {
        call(new String[] {"delete", eventOid, table, oid});
    }

    /** For tests: the server changes a colour of the event's theme ({@code #RRGGBB}); the app's next theme sync takes it. */
    public static void changeThemeColor(String eventOid, String key, String rgb) {
        call(new String[] {"color", eventOid, key, rgb});
    }

    /** Asks the running server through its keeper thread: {event, kind} for {@link #stored}, else an edit. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> call(String[] arguments) {
        Thread keeper = keeperThread();
        if (!(keeper instanceof Function)) {
            throw new IllegalStateException("no replacement server runs");
        }
        return ((Function<String[], List<Map<String, Object>>>) keeper).apply(arguments);
    }

    /**
     * The thread that holds a started server until stop() interrupts it. It answers {@link #stored}
     * and takes the edits of the server's data through a JDK interface, which the class loaders of every Robolectric sandbox share.
     */
    private static final class Keeper extends Thread implements Function<String[], List<Map<String, Object>>> {
        private final ReplacementServer server;

        Keeper(ReplacementServer server) {
            super(THREAD_NAME);
            this.server = server;
        }

        @Override
        public void run() {
            try {
                // Parked until stop() interrupts it.
                while (true) {
                    Thread.sleep(Long.MAX_VALUE);
                }
            } catch (InterruptedException stopped) {
                server.shutDown();
            }
        }

        @Override
        public List<Map<String, Object>> apply(String[] arguments) {
            if (arguments.length == 2) {
                return server.posts.snapshot(arguments[0], arguments[1]);
            }
            server.downloads.edit(arguments);
            return java.util.Collections.emptyList();
        }
    }

    /**
     * Stops the server of this JVM, if one runs, and waits until its ports are free.
     */
    public static synchronized void stop() {
        Thread keeper = keeperThread();
        if (keeper != null) {
            keeper.interrupt();
            try {
                keeper.join(10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static boolean isRunning() {
        return keeperThread() != null;
    }

    private void shutDown() {
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    private static Thread keeperThread() {
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        while (group.getParent() != null) {
            group = group.getParent();
        }
        Thread[] threads = new Thread[group.activeCount() + 16];
        int count = group.enumerate(threads, true);
        for (int i = 0; i < count; i++) {
            if (THREAD_NAME.equals(threads[i].getName()) && threads[i].isAlive()) {
                return threads[i];
            }
        }
        return null;
    }

    /** stubs/server/data, or -Dreplacement.server.data. */
    static File dataDirectory() {
        return new File(System.getProperty("replacement.server.data", "stubs/server/data"));
    }

    private static SSLContext serverTls() throws IOException {
        File file = new File(System.getProperty("replacement.server.keystore", "target/replacement-server/server.p12"));
        char[] password = System.getProperty("replacement.server.keystore.password", "replacement").toCharArray();
        if (!file.isFile()) {
            throw new IOException("No TLS key at " + file.getAbsolutePath()
                    + ": the build makes it (mvn generate-test-resources)");
        }
        try (InputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            // The first provider's TLS: under Robolectric that is Conscrypt, which the sandbox puts first
            // and the app's clients use too. (The JDK's own SunJSSE cannot start once Conscrypt is
            // first: its named groups ask the first provider for curves Conscrypt does not know.)
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot load the TLS key " + file, e);
        }
    }

    /**
     * Runs the server until the process is stopped (README's start command runs it in the test JVM
     * instead; this is for running it on its own).
     */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Replacement server: " + PROXY_BASE + " (proxy) and https on " + PROXY_HOST + ":" + TLS_PORT
                + "; data from " + dataDirectory().getAbsolutePath());
        keeperThread().join();
    }

    /**
     * Sends each call to its endpoint: plain http calls by their proxy path (/hub, /accounts, /ec, /eg; /downloads for event files and photos),
     * TLS calls by their host name. Paths are taken with runs of '/' folded, as the app's proxy URLs
     * may hold "//".
     */
    static final class Router implements HttpHandler {
        private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

        private final EventDirectoryEndpoint directory;
        private final EventDownloadEndpoint downloads;
        private final NotificationsEndpoint notifications;
        private final EventGuideEndpoint guide;
        private final AppVersionEndpoint versions;
        private final UpSyncEndpoint upSync;
        private final SessionExtrasEndpoint sessionExtras;
        private final LiveQAEndpoint liveQa;
        private final ScheduledActivitiesEndpoint seats;
        private final ScheduleItemsEndpoint scheduleItems;
        private final SurveyEndpoint surveys;
        private final MapTilesEndpoint mapTiles;
        private final FeedEndpoint feed;
        private final ChatEndpoint chat;
        private final ExtrasEndpoint extras;
        private final AccountsEndpoint accounts;
        private final GameEndpoint game;
        private final AttendeesEndpoint attendees;

        Router(EventDirectoryEndpoint directory, EventDownloadEndpoint downloads, NotificationsEndpoint notifications,
                EventGuideEndpoint guide, AppVersionEndpoint versions, UpSyncEndpoint upSync,
                SessionExtrasEndpoint sessionExtras, LiveQAEndpoint liveQa, ScheduledActivitiesEndpoint seats,
                ScheduleItemsEndpoint scheduleItems, SurveyEndpoint surveys, MapTilesEndpoint mapTiles, FeedEndpoint feed, ChatEndpoint chat,
                ExtrasEndpoint extras, AccountsEndpoint accounts,
                GameEndpoint game, AttendeesEndpoint attendees) {
            this.directory = directory;
            this.downloads = downloads;
            this.notifications = notifications;
            this.guide = guide;
            this.versions = versions;
            this.upSync = upSync;
            this.sessionExtras = sessionExtras;
            this.liveQa = liveQa;
            this.seats = seats;
            this.scheduleItems = scheduleItems;
            this.surveys = surveys;
            this.mapTiles = mapTiles;
            this.feed = feed;
            this.chat = chat;
            this.extras = extras;
            this.accounts = accounts;
            this.game = game;
            this.attendees = attendees;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Response response;
            Request request = null;
            try {
                request = Request.of(exchange);
                response = route(request);
            } catch (RuntimeException e) {
                response = Response.error(500, "server error: " + e);
            }
            if (Boolean.getBoolean("replacement.server.log") || System.getenv("REPLACEMENT_SERVER_LOG") != null) {
                System.err.println("replacement-server: " + exchange.getRequestMethod() + " "
                        + (request != null ? request.host() : "?") + exchange.getRequestURI()
                        + (exchange.getRequestHeaders().getFirst("Range") != null ? " Range: " + exchange.getRequestHeaders().getFirst("Range") : "")
                        + " -> " + response.status);
            }
            send(exchange, response);
        }

        private Response route(Request request) {
            if (request.isTls()) {
                if (EventDirectoryEndpoint.servesHost(request.host())) {
                    return directory.handle(request);
                }
                if (EventGuideEndpoint.servesHost(request.host())) {
                    return guide.handleAttendees(request);
                }
                if (AppVersionEndpoint.servesHost(request.host())) {
                    return versions.handle(request);
                }
                if (LiveQAEndpoint.servesHost(request.host())) {
                    return liveQa.handle(request);
                }
                if (SurveyEndpoint.servesHost(request.host())) {
                    return surveys.handle(request);
                }
                if (ChatEndpoint.servesHost(request.host())) {
                    return chat.handle(request);
                }
                if (AccountsEndpoint.servesHost(request.host())) {
                    Response response = accounts.handleTls(request);
                    if (response != null) {
                        return response;
                    }
                }
                if (ScheduleItemsEndpoint.servesHost(request.host())) {
                    return scheduleItems.handleExternal(request);
                }
                if (GameEndpoint.servesHost(request.host())) {
                    Response response = game.handle(request);
                    if (response != null) {
                        return response;
                    }
                }
            } else {
                Response response = downloads.handle(request);
                if (response == null) {
                    response = accounts.handle(request);
                }
                if (response == null) {
                    response = notifications.handle(request);
                }
                if (response == null) {
                    response = guide.handle(request);
                }
                if (response == null) {
                    response = upSync.handle(request);
                }
                if (response == null) {
                    response = sessionExtras.handle(request);
                }
                if (response == null) {
                    response = seats.handle(request);
                }
                if (response == null) {
                    response = scheduleItems.handle(request);
                }
                if (response == null) {
                    response = mapTiles.handle(request);
                }
                if (response == null) {
                    response = feed.handle(request);
                }
                if (response == null) {
                    response = chat.handlePubNub(request);
                }
                if (response == null) {
                    response = extras.handle(request);
                }
                if (response == null) {
                    response = attendees.handle(request);
                }
                if (response == null && request.path().startsWith("/hub/")) {
                    response = directory.handleHub(request);
                }
                if (response != null) {
                    return response;
                }
            }
            return Response.error(404, "no such resource: " + request.host() + request.path());
        }

        private static void send(HttpExchange exchange, Response response) throws IOException {
            if (response.file != null) {
                sendFile(exchange, response);
                return;
            }
            byte[] body = response.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
            exchange.getResponseHeaders().set("Date", httpDate(new Date()));
            if (response.location != null) {
                exchange.getResponseHeaders().set("Location", response.location);
            }
            String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            if (accept != null && accept.toLowerCase(Locale.US).contains("gzip") && body.length > 0) {
                java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write(body);
                }
                body = zipped.toByteArray();
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(response.status, head || body.length == 0 ? -1 : body.length);
            if (!head && body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        }

        /**
         * A file download: 200 with the whole file, or for {@code Range: bytes=a-b}, {@code bytes=a-} or
         * {@code bytes=-n} 206 with that part and {@code Content-Range}; a range that starts past the end
         * is 416 with {@code Content-Range: bytes * /length}. A Range this server cannot read (several
         * ranges, other units) is ignored, as HTTP allows. Never gzipped.
         */
        private static void sendFile(HttpExchange exchange, Response response) throws IOException {
            long length = response.file.length();
            long from = 0;
            long to = length - 1;
            int status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
            if (matcher != null && matcher.matches() && !(matcher.group(1).isEmpty() && matcher.group(2).isEmpty())) {
                if (matcher.group(1).isEmpty()) {
                    long suffix = Long.parseLong(matcher.group(2));
                    from = Math.max(0, length - suffix);
                } else {
                    from = Long.parseLong(matcher.group(1));
                    if (!matcher.group(2).isEmpty()) {
                        to = Math.min(to, Long.parseLong(matcher.group(2)));
                    }
                }
                if (from >= length || from > to) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    exchange.getResponseHeaders().set("Date", httpDate(new Date()));
                    exchange.sendResponseHeaders(416, -1);
                    exchange.close();
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
            }
            long count = Math.max(0, to - from + 1);
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.getResponseHeaders().set("Date", httpDate(new Date()));
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(status, head || count == 0 ? -1 : count);
            if (!head && count > 0) {
                try (RandomAccessFile in = new RandomAccessFile(response.file, "r");
                        OutputStream out = exchange.getResponseBody()) {
                    in.seek(from);
                    byte[] buffer = new byte[16384];
                    long left = count;
                    while (left > 0) {
                        int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                        if (read < 0) {
                            break;
                        }
                        out.write(buffer, 0, read);
                        left -= read;
                    }
                }
            }
            exchange.close();
        }

        private static String httpDate(Date date) {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format.format(date);
        }
    }
}
