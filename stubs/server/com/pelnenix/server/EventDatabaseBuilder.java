/*
 * Replacement server: a stand-in for the app's servers, not the real one. Builds each sample event's
 * downloads (server-api.md 4.3): the event database zip and the assets zip, from the sample data in
 * stubs/server/data.
 */
package com.pelnenix.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Builds, for every event in {@code data/events}, the files its download is made of:
 * <pre>
 * &lt;out&gt;/&lt;oid&gt;/database.zip   one entry &lt;oid&gt;.sqlite3: plain SQLite, the schema of EventDatabaseSchema,
 *                         the rows of data/content/&lt;name&gt;.json (or default.json)
 * &lt;out&gt;/&lt;oid&gt;/assets.zip     theme.json, then drawable-&lt;bucket&gt;/events/&lt;oid&gt;/images/*.png
 * &lt;out&gt;/&lt;oid&gt;/theme.json     the same theme, for the theme call
 * &lt;out&gt;/&lt;oid&gt;/images/*.png   the event's icon and the launch items' (xhdpi), which the server answers by URL
 * &lt;out&gt;/build.fingerprint   what the files were built from
 * </pre>
 * The output is deterministic: the same data, the same day and the same builder give the same bytes
 * (fixed zip entry times, rows in file order, the content's dates taken from the event's dates, which
 * EventCatalog makes relative to today). {@link #build} builds once: later calls, in this JVM or
 * another, find the fingerprint and reuse the files; they build again only when the data, the day (UTC
 * or in an event's time zone) or this builder's classes changed.
 */
public final class EventDatabaseBuilder {

    /** The density buckets of BucketUtil; every one has a copy of the images. */
    static final String[] BUCKETS = {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi"};
    private static final int[] IMAGE_SIDES = {36, 48, 72, 96, 144};

    static final String DATABASE_ZIP = "database.zip";
    static final String ASSETS_ZIP = "assets.zip";
    static final String THEME_JSON = "theme.json";
    /** The name of the event's own icon, the record's {@code event_thumb_url}: {@code /downloads/<oid>/images/event_icon.png}. */
    static final String EVENT_ICON = "event_icon";
    private static final String FINGERPRINT_FILE = "build.fingerprint";
    private static final String LOCK_FILE = "build.lock";

    /**
     * Held while building. A string literal is one object in the whole JVM, so this also holds off the
     * copies of this class that other class loaders (Robolectric's sandboxes) load.
     */
    private static final String JVM_LOCK = "com.pelnenix.server.EventDatabaseBuilder";

    private static final String[] OWN_CLASSES = {
        "EventDatabaseBuilder", "EventDatabaseSchema", "EventDatabaseSchema$Table", "EventContent",
        "EventContent$Image", "EventContent$Resolver", "EventDownload", "EventCatalog", "EventCatalog$SampleEvent"
    };

    private static String lastFingerprint;
    private static File lastOutput;
    private static Map<String, EventDownload> lastBuilt;

    private EventDatabaseBuilder() {
    }

    /** {@code target/replacement-server/downloads}, or {@code -Dreplacement.server.downloads}. */
    public static File defaultOutputDirectory() {
        return new File(System.getProperty("replacement.server.downloads", "target/replacement-server/downloads"));
    }

    /** {@link #build(File, File)} from stubs/server/data (or -Dreplacement.server.data) into the default directory. */
    public static Map<String, EventDownload> build() throws IOException {
        return build(ReplacementServer.dataDirectory(), defaultOutputDirectory());
    }

    /**
     * Builds the downloads of every sample event into {@code outputDirectory}, unless they are already
     * there, built from the same data on the same day.
     *
     * @return the files by event oid, in the order of the event files' names
     */
    @SuppressWarnings("try")
    public static Map<String, EventDownload> build(File dataDirectory, File outputDirectory) throws IOException {
        synchronized (JVM_LOCK) {
            List<Source> sources = sources(dataDirectory);
            LocalDateTime snapshot = LocalDate.now(ZoneOffset.UTC).atStartOfDay();
            String fingerprint = fingerprint(sources, snapshot);
            File output = outputDirectory.getAbsoluteFile();
            synchronized (EventDatabaseBuilder.class) {
                if (fingerprint.equals(lastFingerprint) && output.equals(lastOutput) && filesPresent(output, sources)) {
                    return lastBuilt;
                }
            }
            if (!output.isDirectory() && !output.mkdirs()) {
                throw new IOException("Cannot make " + output);
            }
            Map<String, EventDownload> built;
            try (RandomAccessFile lockFile = new RandomAccessFile(new File(output, LOCK_FILE), "rw");
                    FileChannel channel = lockFile.getChannel();
                    FileLock lock = channel.lock()) {
                File stamp = new File(output, FINGERPRINT_FILE);
                boolean current = stamp.isFile()
                        && fingerprint.equals(new String(Files.readAllBytes(stamp.toPath()), StandardCharsets.UTF_8).trim())
                        && filesPresent(output, sources);
                if (!current) {
                    Files.deleteIfExists(stamp.toPath());
                    for (Source source : sources) {
                        buildEvent(source, snapshot, new File(output, source.event.oid));
                    }
                    writeAtomically(stamp, (fingerprint + "\n").getBytes(StandardCharsets.UTF_8));
                }
                built = read(output, sources, snapshot);
            }
            synchronized (EventDatabaseBuilder.class) {
                lastFingerprint = fingerprint;
                lastOutput = output;
                lastBuilt = built;
            }
            return built;
        }
    }

    /** Builds (or finds) the downloads and lists them: {@code [data directory] [output directory]}. */
    public static void main(String[] args) throws Exception {
        File data = args.length > 0 ? new File(args[0]) : ReplacementServer.dataDirectory();
        File out = args.length > 1 ? new File(args[1]) : defaultOutputDirectory();
        for (EventDownload download : build(data, out).values()) {
            System.out.println(download);
        }
    }

    // ------------------------------------------------------------------------------------------

    /** One event: its record file, its catalog entry and its content file. */
    private static final class Source {
        final File eventFile;
        final EventCatalog.SampleEvent event;
        final File contentFile;

        Source(File eventFile, EventCatalog.SampleEvent event, File contentFile) {
            this.eventFile = eventFile;
            this.event = event;
            this.contentFile = contentFile;
        }
    }

    private static List<Source> sources(File dataDirectory) throws IOException {
        EventCatalog catalog = EventCatalog.load(dataDirectory);
        File[] files = new File(dataDirectory, "events").listFiles();
        if (files == null) {
            throw new IOException("No sample events in " + dataDirectory.getAbsolutePath());
        }
        Arrays.sort(files);
        List<Source> sources = new ArrayList<Source>();
        for (File file : files) {
            if (!file.getName().endsWith(".json")) {
                continue;
            }
            String oid = Response.JSON.readTree(file).path("event").path("oid").asText("");
            EventCatalog.SampleEvent event = catalog.byOid(oid);
            if (event == null) {
                throw new IOException(file.getName() + ": no event " + oid + " in the catalog");
            }
            for (Source other : sources) {
                if (other.event.oid.equals(oid)) {
                    throw new IOException(file.getName() + " and " + other.eventFile.getName() + " have the same oid " + oid);
                }
            }
            sources.add(new Source(file, event, EventContent.contentFile(dataDirectory, file.getName())));
        }
        return sources;
    }

    private static String fingerprint(List<Source> sources, LocalDateTime snapshot) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        update(digest, "snapshot " + snapshot);
        for (String name : OWN_CLASSES) {
            try (InputStream in = EventDatabaseBuilder.class.getResourceAsStream(name + ".class")) {
                if (in != null) {
                    update(digest, "class " + name);
                    digest.update(readAll(in));
                }
            }
        }
        for (Source source : sources) {
            update(digest, "event " + source.eventFile.getName() + " " + source.event.startDate() + " " + source.event.endDate());
            digest.update(Files.readAllBytes(source.eventFile.toPath()));
            update(digest, "content " + source.contentFile.getName());
            if (source.contentFile.isFile()) {
                digest.update(Files.readAllBytes(source.contentFile.toPath()));
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static void update(MessageDigest digest, String text) {
        digest.update((text + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static boolean filesPresent(File output, List<Source> sources) {
        for (Source source : sources) {
            File dir = new File(output, source.event.oid);
            if (!new File(dir, DATABASE_ZIP).isFile() || !new File(dir, ASSETS_ZIP).isFile()
                    || !new File(dir, THEME_JSON).isFile()) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, EventDownload> read(File output, List<Source> sources, LocalDateTime snapshot) throws IOException {
        Map<String, EventDownload> downloads = new LinkedHashMap<String, EventDownload>();
        for (Source source : sources) {
            File dir = new File(output, source.event.oid);
            File database = new File(dir, DATABASE_ZIP);
            long size;
            try (ZipFile zip = new ZipFile(database)) {
                ZipEntry entry = zip.getEntry(source.event.oid + ".sqlite3");
                if (entry == null || zip.size() != 1) {
                    throw new IOException(database + " does not hold exactly " + source.event.oid + ".sqlite3");
                }
                size = entry.getSize();
            }
            String theme = new String(Files.readAllBytes(new File(dir, THEME_JSON).toPath()), StandardCharsets.UTF_8);
            downloads.put(source.event.oid, new EventDownload(source.event.oid, database, new File(dir, ASSETS_ZIP), size,
                    theme, dbDateTime(snapshot), EventDatabaseSchema.SCHEMA_VERSION));
        }
        return Collections.unmodifiableMap(downloads);
    }

    // ------------------------------------------------------------------------------------------
    // One event

    private static void buildEvent(Source source, LocalDateTime snapshot, File dir) throws IOException {
        EventContent content = EventContent.load(source.contentFile, source.event);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot make " + dir);
        }
        String oid = source.event.oid;

        File sqlite = new File(dir, oid + ".sqlite3.building");
        Files.deleteIfExists(sqlite.toPath());
        Files.deleteIfExists(new File(sqlite.getPath() + "-journal").toPath());
        try {
            writeDatabase(sqlite, source.event, content, dbDateTime(snapshot));
            byte[] database = Files.readAllBytes(sqlite.toPath());
            Map<String, byte[]> databaseEntries = new LinkedHashMap<String, byte[]>();
            databaseEntries.put(oid + ".sqlite3", database);
            writeAtomically(new File(dir, DATABASE_ZIP), zip(databaseEntries));
        } finally {
            Files.deleteIfExists(sqlite.toPath());
        }

        byte[] theme = themeJson(source.event, content).getBytes(StandardCharsets.UTF_8);
        Map<String, byte[]> assetEntries = new LinkedHashMap<String, byte[]>();
        assetEntries.put(THEME_JSON, theme);
        int iconColor = EventContent.parseColor(colors(content).get("event_icons_tint"), "event_icons_tint");
        for (int bucket = 0; bucket < BUCKETS.length; bucket++) {
            for (EventContent.Image image : content.images) {
                assetEntries.put("drawable-" + BUCKETS[bucket] + "/" + image.assetPath, png(image.rgb, IMAGE_SIDES[bucket]));
            }
            for (String icon : iconNames(content)) {
                assetEntries.put("drawable-" + BUCKETS[bucket] + "/events/" + oid + "/images/" + icon + ".png", plainIcon(iconColor, IMAGE_SIDES[bucket]));
            }
        }
        writeAtomically(new File(dir, ASSETS_ZIP), zip(assetEntries));
        writeAtomically(new File(dir, THEME_JSON), theme);
        List<String> served = new ArrayList<String>(iconNames(content));
        served.add(EVENT_ICON);
        new File(dir, "images").mkdirs();
        for (String icon : served) {
            writeAtomically(new File(dir, "images/" + icon + ".png"), plainIcon(iconColor, IMAGE_SIDES[3]));
        }
    }

    private static void writeDatabase(File file, EventCatalog.SampleEvent event, EventContent content, String snapshot)
            throws IOException {
        Properties properties = new Properties();
        try (Connection db = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file.getAbsolutePath(), properties)) {
            if (db == null) {
                throw new IOException("sqlite-jdbc did not open " + file);
            }
            db.setAutoCommit(false);
            try (Statement statement = db.createStatement()) {
                for (EventDatabaseSchema.Table table : EventDatabaseSchema.CONTENT_TABLES) {
                    statement.execute(table.ddl());
                }
                for (EventDatabaseSchema.Table table : EventDatabaseSchema.USER_TABLES) {
                    statement.execute(table.ddl());
                }
                for (String ddl : EventDatabaseSchema.RAW_USER_TABLES) {
                    statement.execute(ddl);
                }
                for (String ddl : EventDatabaseSchema.EXTRA_DDL) {
                    statement.execute(ddl);
                }
                for (Map.Entry<String, String> view : EventDatabaseSchema.VIEWS.entrySet()) {
                    statement.execute("CREATE VIEW " + view.getKey() + " AS\n" + view.getValue());
                }
                statement.execute("INSERT INTO schema_migrations (version) VALUES (" + EventDatabaseSchema.SCHEMA_MIGRATION_VERSION + ")");
                statement.execute("PRAGMA user_version = " + EventDatabaseSchema.USER_VERSION);
            }
            Rows rows = new Rows(db, snapshot);
            writeMetadata(rows);
            writeSettings(rows, content, snapshot);
            for (String[] template : EventDatabaseSchema.LIST_TEMPLATES) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                row.put("oid", "lt-" + template[0] + "-" + template[1]);
                row.put("list_name", template[0]);
                row.put("list_level", Long.valueOf(template[1]));
                row.put("javascript_template", template[3]);
                row.put("bind_variables", template[2]);
                rows.insert("list_templates", row);
            }
            for (Map.Entry<String, List<Map<String, Object>>> table : content.rows.entrySet()) {
                for (Map<String, Object> row : table.getValue()) {
                    rows.insert(table.getKey(), row);
                }
            }
            for (EventContent.Image image : content.images) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                row.put("oid", image.rowOid + "-image");
                row.put("entity_table_name", image.table);
                row.put("entity_record_oid", image.rowOid);
                row.put("name", image.name);
                row.put("asset_type", "IMAGE_MAIN");
                row.put("asset_path", image.assetPath);
                rows.insert("assets", row);
            }
            writeFullTextSearch(db, content);
            db.commit();
            db.setAutoCommit(true);
            try (Statement statement = db.createStatement()) {
                statement.execute("VACUUM");
            }
        } catch (SQLException e) {
            throw new IOException("Cannot build the database of " + event.oid + " (" + content.source.getName() + "): "
                    + e.getMessage(), e);
        }
    }

    /** Inserts rows, filling in the base columns. */
    private static final class Rows {
        private final Connection db;
        private final String snapshot;

        Rows(Connection db, String snapshot) {
            this.db = db;
            this.snapshot = snapshot;
        }

        void insert(String table, Map<String, Object> values) throws SQLException {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("created_at", snapshot);
            row.put("updated_at", snapshot);
            row.put("updated_by", "S");
            row.putAll(values);
            StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
            StringBuilder marks = new StringBuilder();
            for (String column : row.keySet()) {
                if (marks.length() > 0) {
                    sql.append(", ");
                    marks.append(", ");
                }
                sql.append(column);
                marks.append('?');
            }
            sql.append(") VALUES (").append(marks).append(')');
            try (PreparedStatement insert = db.prepareStatement(sql.toString())) {
                int index = 1;
                for (Object value : row.values()) {
                    insert.setObject(index++, value);
                }
                insert.executeUpdate();
            }
        }
    }

    private static void writeMetadata(Rows rows) throws SQLException {
        List<EventDatabaseSchema.Table> tables = new ArrayList<EventDatabaseSchema.Table>(EventDatabaseSchema.CONTENT_TABLES);
        tables.addAll(EventDatabaseSchema.USER_TABLES);
        for (EventDatabaseSchema.Table table : tables) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("oid", "md-" + table.name);
            row.put("db_table_name", table.name);
            row.put("model_class_base_name", table.modelClass);
            row.put("singular_display_name", table.singular);
            row.put("plural_display_name", table.plural);
            row.put("is_upsync", Long.valueOf(table.upsync ? 1 : 0));
            rows.insert("md_entities", row);
        }
        for (Map.Entry<String, String> view : EventDatabaseSchema.VIEW_TABLES.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("oid", "mv-" + view.getKey());
            row.put("entity_table_name", view.getValue());
            row.put("view_name", view.getKey());
            rows.insert("md_views", row);
        }
    }

    private static void writeSettings(Rows rows, EventContent content, String snapshot) throws SQLException {
        Map<String, String> settings = new LinkedHashMap<String, String>();
        settings.put("schemaVersion", EventDatabaseSchema.SCHEMA_VERSION);
        settings.put("lastDownSyncUTC", snapshot);
        settings.put("attendeeOrder", "lname");
        settings.put("attendeeDisplay", "fnln");
        settings.putAll(content.settings);
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("oid", "setting-" + setting.getKey());
            row.put("attribute_name", setting.getKey());
            row.put("attribute_value", setting.getValue());
            row.put("is_user_setting", Long.valueOf(0));
            rows.insert("event_settings", row);
        }
    }

    /**
     * One full_text_search row per session, person, organization, location and page: the title, and
     * the words to match (the title again, descriptions without their markup, speakers, places).
     */
    private static void writeFullTextSearch(Connection db, EventContent content) throws SQLException {
        Map<String, String> peopleNames = new LinkedHashMap<String, String>();
        for (Map<String, Object> person : content.rows("people")) {
            peopleNames.put((String) person.get("oid"), personName(person));
        }
        Map<String, String> locationNames = new LinkedHashMap<String, String>();
        for (Map<String, Object> location : content.rows("locations")) {
            locationNames.put((String) location.get("oid"), EventContent.firstText(location, "name"));
        }
        try (PreparedStatement insert = db.prepareStatement(
                "INSERT INTO full_text_search (entity_table_name, entity_record_oid, title, content) VALUES (?, ?, ?, ?)")) {
            for (Map<String, Object> session : content.rows("activities")) {
                List<String> words = new ArrayList<String>();
                words.add(text(session.get("name")));
                words.add(text(session.get("session_code")));
                words.add(plain(session.get("session_description")));
                words.add(locationNames.containsKey(session.get("location_oid"))
                        ? locationNames.get(session.get("location_oid")) : text(session.get("location_name")));
                for (Map<String, Object> presenter : content.rows("presenters")) {
                    if (session.get("oid").equals(presenter.get("activity_oid"))) {
                        words.add(peopleNames.get(presenter.get("person_oid")));
                    }
                }
                addSearchRow(insert, "activities", session, text(session.get("name")), words);
            }
            for (Map<String, Object> person : content.rows("people")) {
                addSearchRow(insert, "people", person, personName(person), Arrays.asList(personName(person),
                        text(person.get("title")), text(person.get("organization_name")), plain(person.get("bio"))));
            }
            for (Map<String, Object> organization : content.rows("organizations")) {
                String name = text(organization.get("organization_name"));
                addSearchRow(insert, "organizations", organization, name,
                        Arrays.asList(name, plain(organization.get("org_description"))));
            }
            for (Map<String, Object> location : content.rows("locations")) {
                String name = text(location.get("name"));
                addSearchRow(insert, "locations", location, name, Arrays.asList(name, plain(location.get("location_description"))));
            }
            for (Map<String, Object> page : content.rows("pages")) {
                String name = text(page.get("name"));
                addSearchRow(insert, "pages", page, name, Arrays.asList(name, plain(page.get("description"))));
            }
        }
    }

    private static void addSearchRow(PreparedStatement insert, String table, Map<String, Object> row, String title,
            List<String> words) throws SQLException {
        StringBuilder text = new StringBuilder();
        for (String word : words) {
            if (word != null && !word.trim().isEmpty()) {
                text.append(text.length() == 0 ? "" : " ").append(word.trim());
            }
        }
        insert.setString(1, table);
        insert.setString(2, (String) row.get("oid"));
        insert.setString(3, title);
        insert.setString(4, text.toString());
        insert.executeUpdate();
    }

    private static String personName(Map<String, Object> person) {
        String display = text(person.get("display_name"));
        if (display != null && !display.trim().isEmpty()) {
            return display.trim();
        }
        String first = text(person.get("first_name"));
        String last = text(person.get("last_name"));
        return ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /** Text without HTML markup. */
    private static String plain(Object value) {
        if (value == null) {
            return null;
        }
        return String.valueOf(value).replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&amp;", "&")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replaceAll("\\s+", " ").trim();
    }

    // ------------------------------------------------------------------------------------------
    // Theme

    /** Colours every theme has, under the app's R.color names; the content's colours override them. */
    private static final String[][] DEFAULT_COLORS = {
        {"nav_bar_background", "#2E5E8C"},
        {"nav_bar_text", "#FFFFFF"},
        {"event_icons_tint", "#2E5E8C"},
        {"button_highlight", "#F2A541"},
        {"subtitle_link", "#2E5E8C"},
        {"list_section_header_base", "#ECEFF1"},
        {"list_section_header_text", "#37474F"},
    };

    /** The theme's colours: the defaults, with the content's over them. */
    private static Map<String, String> colors(EventContent content) {
        Map<String, String> colors = new LinkedHashMap<String, String>();
        for (String[] color : DEFAULT_COLORS) {
            colors.put(color[0], color[1]);
        }
        colors.putAll(content.colors);
        return colors;
    }

    /** The launch items' icons made for the event: {@code ic_<icon_name>} of each. */
    private static List<String> iconNames(EventContent content) {
        List<String> names = new ArrayList<String>();
        for (Map<String, Object> item : content.rows("launch_items")) {
            if (item.get("icon_name") != null && !names.contains("ic_" + item.get("icon_name"))) {
                names.add("ic_" + item.get("icon_name"));
            }
        }
        return names;
    }

    /**
     * {@code {"theme": {"name", "colors": {key: {"rgb": "#RRGGBB"}}, "images": {icon_name: {"path", "uri"}}}}},
     * the form ResourceProxy and ThemeSync read. The images are the launch items' icons, plain
     * placeholders in the assets zip (path) and on this server (uri); the app's own drawables do the rest.
     */
    static String themeJson(EventCatalog.SampleEvent event, EventContent content) throws IOException {
        Map<String, String> colors = colors(content);
        ObjectNode root = Response.JSON.createObjectNode();
        ObjectNode theme = root.putObject("theme");
        theme.put("name", event.name());
        ObjectNode colorNode = theme.putObject("colors");
        for (Map.Entry<String, String> color : colors.entrySet()) {
            colorNode.putObject(color.getKey()).put("rgb", color.getValue());
        }
        ObjectNode images = theme.putObject("images");
        for (String icon : iconNames(content)) {
            images.putObject(icon.substring(3)).put("path", "events/" + event.oid + "/images/" + icon + ".png")
                    .put("uri", ReplacementServer.PROXY_BASE + "/downloads/" + event.oid + "/images/" + icon + ".png");
        }
        JsonNode check = Response.JSON.readTree(Response.JSON.writeValueAsString(root));
        return Response.JSON.writerWithDefaultPrettyPrinter().writeValueAsString(check) + "\n";
    }

    // ------------------------------------------------------------------------------------------
    // Files

    /** Entry time of every zip entry: 2000-01-01 00:00 in the zip's own (local, DOS) time. */
    private static long entryTime() {
        return LocalDateTime.of(2000, 1, 1, 0, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.setLevel(Deflater.DEFAULT_COMPRESSION);
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                zipEntry.setTime(entryTime());
                zipEntry.setMethod(ZipEntry.DEFLATED);
                zip.putNextEntry(zipEntry);
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Writes beside the target, then renames, so a reader never sees half a file. */
    private static void writeAtomically(File target, byte[] content) throws IOException {
        File temporary = new File(target.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(temporary)) {
            out.write(content);
        }
        try {
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    static String dbDateTime(LocalDateTime time) {
        return String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d", time.getYear(), time.getMonthValue(), time.getDayOfMonth(),
                time.getHour(), time.getMinute(), time.getSecond(), time.getNano() / 1000000);
    }

    /**
     * A square RGB PNG of the given colour with a lighter disc in the middle and a darker edge (no
     * text, so no fonts), written without java.awt.
     */
    static byte[] png(int rgb, int side) throws IOException {
        int red = (rgb >> 16) & 0xff;
        int green = (rgb >> 8) & 0xff;
        int blue = rgb & 0xff;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        double centre = (side - 1) / 2.0;
        double radius = side * 0.3;
        int edge = Math.max(1, side / 24);
        for (int y = 0; y < side; y++) {
            raw.write(0);
            for (int x = 0; x < side; x++) {
                double distance = Math.sqrt((x - centre) * (x - centre) + (y - centre) * (y - centre));
                int r = red;
                int g = green;
                int b = blue;
                if (x < edge || y < edge || x >= side - edge || y >= side - edge) {
                    r = r * 3 / 4;
                    g = g * 3 / 4;
                    b = b * 3 / 4;
                } else if (distance <= radius) {
                    r = r + (255 - r) * 2 / 5;
                    g = g + (255 - g) * 2 / 5;
                    b = b + (255 - b) * 2 / 5;
                }
                raw.write(r);
                raw.write(g);
                raw.write(b);
            }
        }
        return encode(side, raw.toByteArray());
    }

    /** A square PNG of one colour: the plain placeholder of an icon that the sample has no art for. */
    static byte[] plainIcon(int rgb, int side) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < side; y++) {
            raw.write(0);
            for (int x = 0; x < side; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        return encode(side, raw.toByteArray());
    }

    /** The PNG of a square RGB image from its filtered rows (a filter byte, then each pixel's red, green, blue). */
    private static byte[] encode(int side, byte[] raw) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerData = new DataOutputStream(header);
        headerData.writeInt(side);
        headerData.writeInt(side);
        headerData.writeByte(8);
        headerData.writeByte(2);
        headerData.writeByte(0);
        headerData.writeByte(0);
        headerData.writeByte(0);
        chunk(png, "IHDR", header.toByteArray());
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        try (DeflaterOutputStream out = new DeflaterOutputStream(compressed, deflater)) {
            out.write(raw);
        } finally {
            deflater.end();
        }
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        out.writeInt(data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
