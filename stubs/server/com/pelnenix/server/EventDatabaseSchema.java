/*
 * Replacement server: a stand-in for the app's servers, not the real one. The schema of the event
 * database it hands out (shared/notes/db.md 2.3-2.9): the tables, their metadata rows, the v_* views,
 * the full text search table and the list templates.
 */
package com.pelnenix.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every table has the SyncObject base columns first ({@code pk, oid, created_at, updated_at, updated_by,
 * last_sync}), then the columns of its model class ({@code propertyNamesAndTypes} in
 * com.pelnenix.bearing.client.model). The user-data tables are declared exactly as the app's own
 * native-migrations script 0000000001 declares them, so that its {@code CREATE TABLE IF NOT EXISTS}
 * finds them as it would have made them. The app's {@code a_v_*} schedule views and the table
 * {@code android_view_migrations} are not here: the app's native migrations make them after the
 * download.
 */
final class EventDatabaseSchema {

    /** The version in {@code schema_migrations}: the newest script in the app's assets/migrations. */
    static final int SCHEMA_MIGRATION_VERSION = 1;

    /** The event setting {@code schemaVersion}, sent back by the app as {@code schema_version}. */
    static final String SCHEMA_VERSION = "1";

    /** {@code PRAGMA user_version}: EventDatabaseOpenHelper's version, so that no onUpgrade step runs. */
    static final int USER_VERSION = 1;

    private static final String BASE_COLUMNS =
            "    pk INTEGER PRIMARY KEY AUTOINCREMENT,\n"
            + "    oid varchar(255) UNIQUE,\n"
            + "    created_at datetime,\n"
            + "    updated_at datetime,\n"
            + "    updated_by varchar(255),\n"
            + "    last_sync datetime";

    /** One table: its name, model class, display names and columns beyond the base ones. */
    static final class Table {
        final String name;
        final String modelClass;
        final String singular;
        final String plural;
        final boolean upsync;
        /** Column name to declared type, the base columns included. */
        final Map<String, String> columns;
        /** Whether the server fills it (content) or it starts empty (user data). */
        final boolean content;

        Table(String name, String modelClass, String singular, String plural, boolean upsync, boolean content,
                String... columnsAndTypes) {
            this.name = name;
            this.modelClass = modelClass;
            this.singular = singular;
            this.plural = plural;
            this.upsync = upsync;
            this.content = content;
            Map<String, String> all = new LinkedHashMap<String, String>();
            all.put("pk", "INTEGER PRIMARY KEY AUTOINCREMENT");
            all.put("oid", "varchar(255) UNIQUE");
            all.put("created_at", "datetime");
            all.put("updated_at", "datetime");
            all.put("updated_by", "varchar(255)");
            all.put("last_sync", "datetime");
            for (String columnAndType : columnsAndTypes) {
                int space = columnAndType.indexOf(' ');
                all.put(columnAndType.substring(0, space), columnAndType.substring(space + 1));
            }
            this.columns = Collections.unmodifiableMap(all);
        }

        String ddl() {
            StringBuilder sql = new StringBuilder("CREATE TABLE ").append(name).append(" (\n").append(BASE_COLUMNS);
            for (Map.Entry<String, String> column : columns.entrySet()) {
                if (!isBaseColumn(column.getKey())) {
                    sql.append(",\n    ").append(column.getKey()).append(' ').append(column.getValue());
                }
            }
            return sql.append("\n)").toString();
        }

        static boolean isBaseColumn(String column) {
            return "pk".equals(column) || "oid".equals(column) || "created_at".equals(column)
                    || "updated_at".equals(column) || "updated_by".equals(column) || "last_sync".equals(column);
        }
    }

    private static final String V = "varchar(255)";

    /** The tables the server fills, in the order they are made. */
    static final List<Table> CONTENT_TABLES = Collections.unmodifiableList(Arrays.asList(
            new Table("md_entities", "MdEntity", "Entity", "Entities", false, true,
                    "db_table_name " + V, "model_class_base_name " + V, "singular_display_name " + V,
                    "plural_display_name " + V, "is_upsync boolean"),
            new Table("md_views", "MdView", "View", "Views", false, true,
                    "entity_table_name " + V, "view_name " + V),
            new Table("activities", "Activity", "Session", "Sessions", false, true,
                    "name " + V, "session_description text", "start_datetime datetime", "end_datetime datetime",
                    "location_oid " + V, "location_name " + V, "track_oid " + V, "parent_activity_oid " + V,
                    "icon_name " + V, "session_code " + V, "session_state " + V, "capacity_type " + V,
                    "session_external_source " + V, "external_ref " + V, "asset_path text"),
            new Table("people", "Person", "Speaker", "Speakers", false, true,
                    "first_name " + V, "last_name " + V, "display_name " + V, "title " + V, "bio text",
                    "organization_oid " + V, "organization_name " + V, "address " + V, "address_2 " + V,
                    "city " + V, "state " + V, "country " + V, "zipcode " + V, "phone_work " + V,
                    "phone_mobile " + V, "phone_other " + V, "phone_other_type " + V, "email " + V,
                    "email_2 " + V, "website text", "website_2 text", "twitter_url text", "facebook_url text",
                    "linkedin_url text", "role_list text"),
            new Table("presenters", "Presenter", "Presenter", "Presenters", false, true,
                    "person_oid " + V, "activity_oid " + V, "role " + V, "sort_order_key integer"),
            new Table("sponsorship_levels", "SponsorshipLevel", "Sponsorship Level", "Sponsorship Levels", false, true,
                    "name " + V, "position integer"),
            new Table("organizations", "Organization", "Exhibitor", "Exhibitors", false, true,
                    "organization_name " + V, "address " + V, "address_2 " + V, "city " + V, "state " + V,
                    "zipcode " + V, "country " + V, "phone_work " + V, "phone_mobile " + V, "phone_other " + V,
                    "phone_other_type " + V, "email " + V, "email_2 " + V, "website text", "website_2 text",
                    "twitter_url text", "facebook_url text", "linkedin_url text", "org_description text",
                    "location_name " + V, "location_oid " + V, "is_sponsor boolean",
                    "lead_retrieval_survey_oid " + V, "custom_one text", "custom_two text", "custom_three text",
                    "custom_four text", "custom_five text", "sponsorship_level_oid " + V),
            new Table("maps", "Map", "Map", "Maps", false, true,
                    "name " + V, "map_type " + V, "tile_package_url text", "image_updated_at datetime"),
            new Table("map_settings", "MapSetting", "Map Setting", "Map Settings", false, true,
                    "map_oid " + V, "name " + V, "value text"),
            new Table("locations", "Location", "Location", "Locations", false, true,
                    "map_oid " + V, "name " + V, "location_description text", "main_sponsor " + V,
                    "latitude real", "longitude real", "coordinates " + V, "address " + V, "address_2 " + V,
                    "city " + V, "state " + V, "country " + V, "zipcode " + V, "is_persisted boolean",
                    "website text", "website_2 text", "phone_mobile " + V, "phone_work " + V, "phone_other " + V,
                    "phone_other_type " + V, "email " + V, "email_2 " + V, "twitter_url text",
                    "linkedin_url text", "facebook_url text"),
            new Table("pages", "Page", "Page", "Pages", false, true,
                    "name " + V, "description text"),
            new Table("tracks", "Track", "Track", "Tracks", false, true,
                    "name " + V, "track_description text", "color " + V, "sequence_number integer"),
            new Table("tags", "Tag", "Tag", "Tags", false, true,
                    "name " + V, "tag_type " + V),
            new Table("taggings", "Tagging", "Tagging", "Taggings", false, true,
                    "entity_table_name " + V, "entity_record_oid " + V, "tag_oid " + V),
            new Table("related_activities", "RelatedSession", "Related Session", "Related Sessions", false, true,
                    "activity_oid_one " + V, "activity_oid_two " + V),
            new Table("assets", "Asset", "Asset", "Assets", false, true,
                    "entity_table_name " + V, "entity_record_oid " + V, "name " + V, "asset_type " + V,
                    "caption text", "asset_url text", "asset_path text", "original_asset_size integer"),
            new Table("banners", "Banner", "Banner", "Banners", false, true,
                    "entity_table_name " + V, "entity_record_oid " + V, "name " + V, "caption text",
                    "asset_url text", "asset_path text", "asset_tablet_path text", "asset_tablet_url text",
                    "url text", "banner_interval_seconds integer"),
            new Table("launch_items", "LaunchItem", "Launch Item", "Launch Items", false, true,
                    "name " + V, "display_name " + V, "url text", "sequence_number integer", "icon_name " + V,
                    "auth_required boolean", "app_url text"),
            new Table("custom_list_items", "CustomListItem", "List Item", "List Items", false, true,
                    "url text", "list_name " + V, "list_item_name " + V, "sort_index integer", "platform " + V,
                    "app_url text"),
            new Table("external_links", "ExternalLink", "Link", "Links", false, true,
                    "url text", "display_name " + V, "entity_table_name " + V, "entity_record_oid " + V,
                    "type " + V),
            new Table("list_templates", "ListTemplate", "List", "Lists", false, true,
                    "list_name " + V, "list_level integer", "javascript_template text", "bind_variables text"),
            new Table("surveys", "Survey", "Survey", "Surveys", false, true,
                    "name " + V, "zenlavo_survey_id integer", "status " + V, "published_at datetime",
                    "end_at datetime", "related_entities text", "survey_type " + V, "caption text",
                    "sequence_number integer", "context_uuid_generator_type " + V),
            new Table("beacon_triggers", "BeaconTrigger", "Beacon Trigger", "Beacon Triggers", false, true,
                    "name " + V, "proximity " + V, "beacon_id_uuid " + V, "beacon_id_major integer",
                    "beacon_id_minor integer", "start_at datetime", "end_at datetime", "url text",
                    "notify_when " + V),
            new Table("group_restrictions", "GroupRestriction", "Group Restriction", "Group Restrictions", false, true,
                    "group_oid " + V, "entity_table_name " + V, "entity_record_oid " + V),
            new Table("entity_policies", "EntityPolicy", "Policy", "Policies", false, true,
                    "policy_type text", "parameters text"),
            new Table("entity_policy_memberships", "EntityPolicyMembership", "Policy Membership",
                    "Policy Memberships", false, true,
                    "entity_policy_oid " + V, "entity_type " + V, "entity_oid " + V)));

    /**
     * The user-data tables: present and empty in a fresh download. Declared as the app's native
     * migration declares them (its CREATE TABLE IF NOT EXISTS then keeps these).
     */
    static final List<Table> USER_TABLES = Collections.unmodifiableList(Arrays.asList(
            new Table("event_settings", "EventSetting", "Setting", "Settings", false, true,
                    "attribute_name " + V, "attribute_value text", "is_user_setting boolean"),
            new Table("themes", "Theme", "Theme", "Themes", false, false,
                    "theme_json text"),
            new Table("bookmarks", "Bookmark", "Bookmark", "Bookmarks", true, false,
                    "entity_table_name " + V, "entity_record_oid " + V),
            new Table("ratings", "Rating", "Rating", "Ratings", true, false,
                    "entity_table_name " + V, "entity_record_oid " + V, "rating integer"),
            new Table("compass_items", "CompassItem", "Post", "Posts", true, false,
                    "share_type " + V, "entity_table_name " + V, "entity_record_oid " + V, "message text",
                    "social_networks text", "attachment_path text", "attachment_type " + V,
                    "attachment_status " + V, "status " + V),
            new Table("reminders", "Reminder", "Reminder", "Reminders", false, false,
                    "entity_table_name " + V, "entity_record_oid " + V, "reminder_text text",
                    "fire_date datetime", "viewed boolean", "start_datetime datetime", "notification_state " + V,
                    "event_oid " + V),
            new Table("contacts", "Contact", "Contact", "Contacts", false, false,
                    contactablePersonColumns("is_saved integer", "display_name " + V, "source " + V,
                            "status " + V, "shared_or_received " + V)),
            new Table("attendees", "Attendee", "Attendee", "Attendees", false, false,
                    contactablePersonColumns("visible_on_attendee_list boolean DEFAULT ('t')", "sort_index " + V,
                            "sort_key " + V, "ident " + V, "contact_id " + V, "messaging_id " + V,
                            "generation integer", "is_confirmed boolean", "messaging_activated boolean",
                            "organization_oid " + V)),
            new Table("notifications", "Notification", "Notification", "Notifications", false, false,
                    "message text", "published_at datetime", "nx_url text", "notification_state " + V),
            new Table("schedule_items", "ScheduleItem", "Schedule Item", "Schedule Items", true, false,
                    "entity_table_name " + V, "entity_record_oid " + V, "name " + V, "location " + V,
                    "note text", "start_datetime datetime", "end_datetime datetime", "latitude real",
                    "longitude real", "appointment_type " + V, "available_actions text", "status " + V,
                    "registration_status " + V, "registration_status_url text", "is_user_updated boolean",
                    "mandatory boolean"),
            new Table("schedule_item_invitees", "ScheduleItemInvitee", "Invitee", "Invitees", true, false,
                    "schedule_item_oid " + V, "ident " + V, "state " + V, "is_organizer boolean DEFAULT 0"),
            new Table("deleted_items", "DeletedItem", "Deleted Item", "Deleted Items", false, false,
                    "entity_table_name " + V, "entity_record_oid " + V)));

    /**
     * User-data tables that are not SyncObject tables (no md_entities row): DDL as the app's native
     * migration has it.
     */
    static final List<String> RAW_USER_TABLES = Collections.unmodifiableList(Arrays.asList(
            "CREATE TABLE user_groups (\n"
                    + "    pk INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "    oid varchar(255) UNIQUE\n"
                    + ")",
            "CREATE TABLE socialwall_items (\n"
                    + "    pk INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "    oid varchar(255) UNIQUE,\n"
                    + "    verb varchar(20),\n"
                    + "    published datetime,\n"
                    + "    actor text,\n"
                    + "    object text\n"
                    + ")",
            "CREATE TABLE feed_items (\n"
                    + "    pk INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "    oid varchar(255) NOT NULL,\n"
                    + "    verb varchar(20) NOT NULL,\n"
                    + "    published datetime,\n"
                    + "    actor text,\n"
                    + "    object text,\n"
                    + "    target text,\n"
                    + "    created_at datetime,\n"
                    + "    updated_at datetime,\n"
                    + "    updated_by varchar(255),\n"
                    + "    last_sync datetime\n"
                    + ")",
            "CREATE TABLE attachments (\n"
                    + "    pk INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "    oid varchar(255) UNIQUE,\n"
                    + "    disposition varchar(255),\n"
                    + "    kind varchar(255),\n"
                    + "    content_length integer,\n"
                    + "    content_url text,\n"
                    + "    content_checksum varchar(255),\n"
                    + "    content text,\n"
                    + "    created_at datetime,\n"
                    + "    updated_at datetime,\n"
                    + "    deleted_at datetime,\n"
                    + "    last_sync datetime\n"
                    + ")",
            "CREATE TABLE http_retry (\n"
                    + "    pk INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "    oid varchar(255) UNIQUE,\n"
                    + "    httpMethod integer,\n"
                    + "    url text,\n"
                    + "    body text,\n"
                    + "    context text,\n"
                    + "    callbackClassName varchar(255)\n"
                    + ")"));

    private static String[] contactablePersonColumns(String... own) {
        List<String> columns = new ArrayList<String>(Arrays.asList(
                "is_public boolean", "first_name " + V, "last_name " + V, "suffix " + V, "account_email " + V,
                "display_email " + V, "bio text", "compass_url text", "organization_name " + V, "job_title " + V,
                "avatar_url text", "phone_work " + V, "phone_mobile " + V, "phone_other " + V,
                "phone_other_type " + V, "address " + V, "address_2 " + V, "city " + V, "state " + V,
                "country " + V, "zipcode " + V, "website text", "website_2 text", "twitter_url text",
                "facebook_url text", "linkedin_url text", "custom_fields text", "custom_fields_search_data text",
                "is_linkedin_connection boolean DEFAULT ('f')"));
        columns.addAll(Arrays.asList(own));
        return columns.toArray(new String[columns.size()]);
    }

    /** Other statements made after the tables. */
    static final List<String> EXTRA_DDL = Collections.unmodifiableList(Arrays.asList(
            "CREATE TABLE schema_migrations (\n    version INTEGER NOT NULL\n)",
            // FTS4 (the app's SQLite has fts3 and fts4); MATCH on the content column, rowid as _id.
            "CREATE VIRTUAL TABLE full_text_search USING fts4(entity_table_name, entity_record_oid, title, content)",
            "CREATE INDEX index_activities_on_start_datetime ON activities (start_datetime)",
            "CREATE INDEX index_activities_on_parent_activity_oid ON activities (parent_activity_oid)",
            "CREATE INDEX index_presenters_on_activity_oid ON presenters (activity_oid)",
            "CREATE INDEX index_presenters_on_person_oid ON presenters (person_oid)",
            "CREATE INDEX index_taggings_on_entity ON taggings (entity_table_name, entity_record_oid)",
            "CREATE INDEX index_assets_on_entity ON assets (entity_table_name, entity_record_oid)",
            "CREATE INDEX index_group_restrictions_on_entity ON group_restrictions (entity_table_name, entity_record_oid)",
            "CREATE INDEX index_event_settings_on_attribute_name ON event_settings (attribute_name)",
            "CREATE INDEX index_bookmarks_on_entity ON bookmarks (entity_table_name, entity_record_oid)",
            "CREATE INDEX index_schedule_items_on_entity ON schedule_items (entity_table_name, entity_record_oid)"));

    /** Every table by name, content first. */
    static Map<String, Table> tablesByName() {
        Map<String, Table> tables = new LinkedHashMap<String, Table>();
        for (Table table : CONTENT_TABLES) {
            tables.put(table.name, table);
        }
        for (Table table : USER_TABLES) {
            tables.put(table.name, table);
        }
        return tables;
    }

    // ------------------------------------------------------------------------------------------
    // Views

    /** Keeps the rows of a table that group restrictions hide from a user in none of their groups. */
    private static String accessibleJoin(String table, String alias) {
        return "LEFT OUTER JOIN (SELECT gr.entity_record_oid AS entity_record_oid, COUNT(g.oid) > 0 AS accessible\n"
                + "    FROM group_restrictions gr LEFT JOIN user_groups g ON (gr.group_oid = g.oid)\n"
                + "    WHERE gr.entity_table_name = '" + table + "' GROUP BY gr.entity_record_oid) grs"
                + " ON grs.entity_record_oid = " + alias + ".oid\n";
    }

    private static final String ACCESSIBLE = "(grs.accessible IS NULL OR grs.accessible = 1)";

    private static String mainImage(String table, String alias, String column) {
        return "(SELECT x.asset_" + column + " FROM assets x WHERE x.entity_table_name = '" + table
                + "' AND x.entity_record_oid = " + alias + ".oid AND x.asset_type = 'IMAGE_MAIN' ORDER BY x.pk LIMIT 1)";
    }

    private static String bookmark(String table, String alias) {
        return "(SELECT b.oid FROM bookmarks b WHERE b.entity_table_name = '" + table
                + "' AND b.entity_record_oid = " + alias + ".oid ORDER BY b.pk LIMIT 1)";
    }

    private static String sortLetter(String expression) {
        return "upper(substr(trim(" + expression + "), 1, 1))";
    }

    /** The columns of every session view (alias a for activities, t tracks, l locations). */
    private static final String ACTIVITY_COLUMNS =
            "    a.pk AS pk,\n"
            + "    a.oid AS oid,\n"
            + "    a.name AS name,\n"
            + "    a.name AS activity_name,\n"
            + "    a.session_description AS session_description,\n"
            + "    a.session_description AS description,\n"
            + "    a.start_datetime AS start_datetime,\n"
            + "    a.end_datetime AS end_datetime,\n"
            + "    date(a.start_datetime) AS activity_date,\n"
            + "    CASE strftime('%w', a.start_datetime) WHEN '0' THEN 'Sunday' WHEN '1' THEN 'Monday'"
            + " WHEN '2' THEN 'Tuesday' WHEN '3' THEN 'Wednesday' WHEN '4' THEN 'Thursday'"
            + " WHEN '5' THEN 'Friday' ELSE 'Saturday' END || ', ' || date(a.start_datetime) AS activity_day_label,\n"
            + "    strftime('%H:%M', a.start_datetime) || ' - ' || strftime('%H:%M', a.end_datetime) AS time_range,\n"
            + "    a.location_oid AS location_oid,\n"
            + "    COALESCE(l.name, a.location_name) AS location_name,\n"
            + "    a.track_oid AS track_oid,\n"
            + "    t.name AS track_name,\n"
            + "    t.color AS track_color,\n"
            + "    a.parent_activity_oid AS parent_activity_oid,\n"
            + "    a.icon_name AS icon_name,\n"
            + "    a.session_code AS session_code,\n"
            + "    COALESCE(NULLIF(a.asset_path, ''), " + mainImage("activities", "a", "path") + ") AS asset_path,\n"
            + "    " + mainImage("activities", "a", "url") + " AS asset_url,\n"
            + "    " + bookmark("activities", "a") + " AS bookmark_oid";

    private static final String ACTIVITY_JOINS =
            "LEFT OUTER JOIN tracks t ON t.oid = a.track_oid\n"
            + "LEFT OUTER JOIN locations l ON l.oid = a.location_oid\n"
            + accessibleJoin("activities", "a");

    private static final String PERSON_COLUMNS =
            "    pe.pk AS pk,\n"
            + "    pe.oid AS oid,\n"
            + "    pe.first_name AS first_name,\n"
            + "    pe.last_name AS last_name,\n"
            + "    pe.display_name AS display_name,\n"
            + "    COALESCE(NULLIF(pe.display_name, ''), trim(ifnull(pe.first_name, '') || ' ' || ifnull(pe.last_name, ''))) AS full_name,\n"
            + "    pe.title AS title,\n"
            + "    pe.organization_oid AS organization_oid,\n"
            + "    pe.organization_name AS organization_name,\n"
            + "    pe.bio AS bio,\n"
            + "    pe.role_list AS role_list,\n"
            + "    " + sortLetter("COALESCE(NULLIF(pe.last_name, ''), pe.display_name, pe.first_name)") + " AS sort_letter,\n"
            + "    " + mainImage("people", "pe", "path") + " AS asset_path,\n"
            + "    " + mainImage("people", "pe", "url") + " AS asset_url,\n"
            + "    " + bookmark("people", "pe") + " AS bookmark_oid";

    private static final String ORGANIZATION_COLUMNS =
            "    o.pk AS pk,\n"
            + "    o.oid AS oid,\n"
            + "    o.organization_name AS organization_name,\n"
            + "    o.org_description AS org_description,\n"
            + "    o.website AS website,\n"
            + "    o.location_oid AS location_oid,\n"
            + "    COALESCE(l.name, o.location_name) AS location_name,\n"
            + "    o.is_sponsor AS is_sponsor,\n"
            + "    o.sponsorship_level_oid AS sponsorship_level_oid,\n"
            + "    s.name AS sponsorship_level,\n"
            + "    s.position AS sponsorship_position,\n"
            + "    " + sortLetter("o.organization_name") + " AS sort_letter,\n"
            + "    " + mainImage("organizations", "o", "path") + " AS asset_path,\n"
            + "    " + mainImage("organizations", "o", "url") + " AS asset_url,\n"
            + "    " + bookmark("organizations", "o") + " AS bookmark_oid";

    private static final String ORGANIZATION_JOINS =
            "LEFT OUTER JOIN locations l ON l.oid = o.location_oid\n"
            + "LEFT OUTER JOIN sponsorship_levels s ON s.oid = o.sponsorship_level_oid\n"
            + accessibleJoin("organizations", "o");

    /** View name to its select, in the order they are made; each is also a md_views row. */
    static final Map<String, String> VIEWS;
    /** View name to the table md_views maps it to. */
    static final Map<String, String> VIEW_TABLES;

    static {
        Map<String, String> views = new LinkedHashMap<String, String>();
        Map<String, String> tables = new LinkedHashMap<String, String>();

        // Top-level sessions (no parent), by day.
        views.put("v_activities", "SELECT\n" + ACTIVITY_COLUMNS + "\nFROM activities a\n" + ACTIVITY_JOINS
                + "WHERE a.parent_activity_oid IS NULL AND " + ACCESSIBLE);
        tables.put("v_activities", "activities");

        // Every session, subsessions included (ItemsAtLocationModel, MLL).
        views.put("v_all_activities", "SELECT\n" + ACTIVITY_COLUMNS + "\nFROM activities a\n" + ACTIVITY_JOINS
                + "WHERE " + ACCESSIBLE);
        tables.put("v_all_activities", "activities");

        // Sessions of a track (bound by track_oid).
        views.put("v_activity_tracks", "SELECT\n" + ACTIVITY_COLUMNS + ",\n    t.sequence_number AS track_sequence_number"
                + "\nFROM activities a\n" + ACTIVITY_JOINS
                + "WHERE a.track_oid IS NOT NULL AND " + ACCESSIBLE);
        tables.put("v_activity_tracks", "activities");

        // Sessions of a person (bound by person_oid).
        views.put("v_activities_people", "SELECT\n" + ACTIVITY_COLUMNS
                + ",\n    p.person_oid AS person_oid,\n    p.role AS role,\n    p.sort_order_key AS sort_order_key"
                + "\nFROM presenters p\nJOIN activities a ON a.oid = p.activity_oid\n" + ACTIVITY_JOINS
                + "WHERE " + ACCESSIBLE);
        tables.put("v_activities_people", "activities");

        // Sessions of a topic tag (bound by tag_oid).
        views.put("v_activity_topic_tags", "SELECT\n" + ACTIVITY_COLUMNS
                + ",\n    tag.oid AS tag_oid,\n    tag.name AS tag_name"
                + "\nFROM taggings tg\nJOIN tags tag ON tag.oid = tg.tag_oid AND ifnull(tag.tag_type, 'topic') = 'topic'\n"
                + "JOIN activities a ON tg.entity_table_name = 'activities' AND a.oid = tg.entity_record_oid\n"
                + ACTIVITY_JOINS + "WHERE " + ACCESSIBLE);
        tables.put("v_activity_topic_tags", "activities");

        views.put("v_organizations", "SELECT\n" + ORGANIZATION_COLUMNS + "\nFROM organizations o\n"
                + ORGANIZATION_JOINS + "WHERE " + ACCESSIBLE);
        tables.put("v_organizations", "organizations");

        // Organizations of a category tag (bound by tag_oid).
        views.put("v_organization_category_tags", "SELECT\n" + ORGANIZATION_COLUMNS
                + ",\n    tag.oid AS tag_oid,\n    tag.name AS tag_name"
                + "\nFROM taggings tg\nJOIN tags tag ON tag.oid = tg.tag_oid AND tag.tag_type = 'category'\n"
                + "JOIN organizations o ON tg.entity_table_name = 'organizations' AND o.oid = tg.entity_record_oid\n"
                + ORGANIZATION_JOINS + "WHERE " + ACCESSIBLE);
        tables.put("v_organization_category_tags", "organizations");

        views.put("v_people", "SELECT\n" + PERSON_COLUMNS + "\nFROM people pe\n" + accessibleJoin("people", "pe")
                + "WHERE " + ACCESSIBLE);
        tables.put("v_people", "people");

        // The people who present at least one session.
        views.put("v_presenters", "SELECT\n" + PERSON_COLUMNS + "\nFROM people pe\n" + accessibleJoin("people", "pe")
                + "WHERE " + ACCESSIBLE + " AND EXISTS (SELECT 1 FROM presenters p WHERE p.person_oid = pe.oid)");
        tables.put("v_presenters", "people");

        // Both directions of each pair.
        views.put("v_related_activities", "SELECT activity_oid_one AS activity_oid_one, activity_oid_two AS activity_oid_two"
                + " FROM related_activities\n"
                + "UNION\nSELECT activity_oid_two, activity_oid_one FROM related_activities");
        tables.put("v_related_activities", "related_activities");

        // What is placed at each location of a map: sessions, organizations and the location itself.
        views.put("v_map_locations", "SELECT\n"
                + "    a.oid AS oid,\n"
                + "    'activities' AS entity_table_name,\n"
                + "    a.oid AS entity_record_oid,\n"
                + "    a.name AS entity_name,\n"
                + "    a.name AS activity_name,\n"
                + "    l.oid AS location_oid,\n"
                + "    l.name AS location_name,\n"
                + "    l.map_oid AS map_oid,\n"
                + "    a.start_datetime AS start_datetime,\n"
                + "    a.end_datetime AS end_datetime,\n"
                + "    l.coordinates AS coordinates,\n"
                + "    l.latitude AS latitude,\n"
                + "    l.longitude AS longitude\n"
                + "FROM activities a JOIN locations l ON l.oid = a.location_oid\n"
                + "UNION ALL\n"
                + "SELECT o.oid, 'organizations', o.oid, o.organization_name, NULL, l.oid, l.name, l.map_oid, NULL, NULL,"
                + " l.coordinates, l.latitude, l.longitude\n"
                + "FROM organizations o JOIN locations l ON l.oid = o.location_oid\n"
                + "UNION ALL\n"
                + "SELECT l.oid, 'locations', l.oid, l.name, NULL, l.oid, l.name, l.map_oid, NULL, NULL,"
                + " l.coordinates, l.latitude, l.longitude\n"
                + "FROM locations l");
        tables.put("v_map_locations", "locations");

        // The notifications list: received notifications, reminders that are due, and contact
        // requests received.
        views.put("v_notifications", "SELECT\n"
                + "    n.pk AS pk,\n"
                + "    n.oid AS oid,\n"
                + "    n.created_at AS created_at,\n"
                + "    n.updated_at AS updated_at,\n"
                + "    n.updated_by AS updated_by,\n"
                + "    n.last_sync AS last_sync,\n"
                + "    'notifications' AS entity_table_name,\n"
                + "    n.oid AS entity_record_oid,\n"
                + "    NULL AS contact_first_name,\n"
                + "    NULL AS contact_last_name,\n"
                + "    NULL AS contact_display_name,\n"
                + "    NULL AS contact_organization_name,\n"
                + "    NULL AS contact_email,\n"
                + "    NULL AS contact_job_title,\n"
                + "    NULL AS contact_avatar_url,\n"
                + "    NULL AS reminder_activity_name,\n"
                + "    NULL AS reminder_activity_oid,\n"
                + "    NULL AS reminder_activity_start_datetime,\n"
                + "    n.message AS notification_message,\n"
                + "    n.nx_url AS notification_url,\n"
                + "    n.published_at AS received_at,\n"
                + "    ifnull(n.notification_state, 'unread') AS notification_state\n"
                + "FROM notifications n\n"
                + "UNION ALL\n"
                + "SELECT r.pk, r.oid, r.created_at, r.updated_at, r.updated_by, r.last_sync, 'reminders', r.oid,"
                + " NULL, NULL, NULL, NULL, NULL, NULL, NULL, a.name, a.oid, COALESCE(a.start_datetime, r.start_datetime),"
                + " r.reminder_text, NULL, r.fire_date, ifnull(r.notification_state, 'unread')\n"
                + "FROM reminders r LEFT OUTER JOIN activities a ON r.entity_table_name = 'activities'"
                + " AND a.oid = r.entity_record_oid\n"
                + "WHERE r.fire_date IS NOT NULL AND datetime(r.fire_date) <= datetime('now')\n"
                + "UNION ALL\n"
                + "SELECT c.pk, c.oid, c.created_at, c.updated_at, c.updated_by, c.last_sync, 'contacts', c.oid,"
                + " c.first_name, c.last_name, c.display_name, c.organization_name,"
                + " COALESCE(c.display_email, c.account_email), c.job_title, c.avatar_url, NULL, NULL, NULL,"
                + " NULL, NULL, COALESCE(c.updated_at, c.created_at),"
                + " CASE WHEN ifnull(c.status, '') IN ('pending', 'requested') THEN 'unread' ELSE 'read' END\n"
                + "FROM contacts c WHERE c.shared_or_received = 'received'");
        tables.put("v_notifications", "notifications");

        VIEWS = Collections.unmodifiableMap(views);
        VIEW_TABLES = Collections.unmodifiableMap(tables);
    }

    // ------------------------------------------------------------------------------------------
    // List templates (multi-level lists, JavaScriptListQueryCursor)

    /**
     * The lists every event has; launch items open them as
     * {@code nx://multilevelList?listName=<name>&listLevel=1&title=<title>}. Each script is the body of
     * a function of {@code params} (the bind variables) that returns
     * {@code queryCursor(listParams, table, queryParams, callback)}; the callback fills the row's
     * display item (title, subtitle, sectionTitle, assetPath, assetUrl, and the next level's bind
     * variables). The word queryCursor appears once per script, as the app rewrites its first
     * occurrence.
     */
    static final List<String[]> LIST_TEMPLATES = Collections.unmodifiableList(Arrays.asList(
            // {list_name, list_level, bind_variables, javascript_template}
            new String[] {"sessions", "1", null,
                    "return queryCursor({title: 'Sessions'}, 'v_activities',"
                    + " {includeOnlyColumns: {activity_date: 'activity_date', activity_day_label: 'activity_day_label'},"
                    + " orderBy: ['activity_date']},"
                    + " function(row, item) { item.title = row.activity_day_label; item.activity_date = row.activity_date; });"},
            new String[] {"sessions", "2", "activity_date",
                    "return queryCursor({title: 'Sessions', cellFavoriting: 1}, 'v_activities',"
                    + " {whereEqualsAlpha: {activity_date: params.activity_date}, orderBy: ['start_datetime', 'name']},"
                    + " function(row, item) { item.title = row.name;"
                    + " item.subtitle = row.location_name ? row.time_range + ', ' + row.location_name : row.time_range;"
                    + " item.sectionTitle = row.time_range; item.assetPath = row.asset_path; item.assetUrl = row.asset_url; });"},
            new String[] {"speakers", "1", null,
                    "return queryCursor({title: 'Speakers', cellFavoriting: 1}, 'v_presenters',"
                    + " {orderBy: ['sort_letter', 'last_name', 'first_name']},"
                    + " function(row, item) { item.title = row.full_name;"
                    + " var subtitle = row.title ? row.title : '';"
                    + " if (row.organization_name) { subtitle = subtitle ? subtitle + ', ' + row.organization_name : row.organization_name; }"
                    + " item.subtitle = subtitle; item.sectionTitle = row.sort_letter;"
                    + " item.assetPath = row.asset_path; item.assetUrl = row.asset_url; });"},
            new String[] {"people", "1", null,
                    "return queryCursor({title: 'People', cellFavoriting: 1}, 'v_people',"
                    + " {orderBy: ['sort_letter', 'last_name', 'first_name']},"
                    + " function(row, item) { item.title = row.full_name;"
                    + " item.subtitle = row.organization_name ? row.organization_name : row.title;"
                    + " item.sectionTitle = row.sort_letter; item.assetPath = row.asset_path; item.assetUrl = row.asset_url; });"},
            new String[] {"exhibitors", "1", null,
                    "return queryCursor({title: 'Exhibitors', cellFavoriting: 1}, 'v_organizations',"
                    + " {orderBy: ['sort_letter', 'organization_name']},"
                    + " function(row, item) { item.title = row.organization_name; item.subtitle = row.location_name;"
                    + " item.sectionTitle = row.sort_letter; item.assetPath = row.asset_path; item.assetUrl = row.asset_url; });"},
            new String[] {"sponsors", "1", null,
                    "return queryCursor({title: 'Sponsors'}, 'v_organizations',"
                    + " {whereEqualsNumeric: {is_sponsor: '1'}, orderBy: ['sponsorship_position', 'organization_name']},"
                    + " function(row, item) { item.title = row.organization_name; item.subtitle = row.location_name;"
                    + " item.sectionTitle = row.sponsorship_level; item.assetPath = row.asset_path; item.assetUrl = row.asset_url; });"},
            new String[] {"tracks", "1", null,
                    "return queryCursor({title: 'Tracks'}, 'tracks', {orderBy: ['sequence_number', 'name']},"
                    + " function(row, item) { item.title = row.name; item.subtitle = row.track_description;"
                    + " item.track_oid = row.oid; });"},
            new String[] {"tracks", "2", "track_oid",
                    "return queryCursor({title: 'Track', cellFavoriting: 1}, 'v_activity_tracks',"
                    + " {whereEqualsAlpha: {track_oid: params.track_oid}, orderBy: ['start_datetime', 'name']},"
                    + " function(row, item) { item.title = row.name;"
                    + " item.subtitle = row.activity_day_label + ', ' + row.time_range;"
                    + " item.sectionTitle = row.activity_day_label; item.assetPath = row.asset_path; item.assetUrl = row.asset_url; });"},
            new String[] {"topics", "1", null,
                    "return queryCursor({title: 'Topics'}, 'tags', {whereEqualsAlpha: {tag_type: 'topic'}, orderBy: ['name']},"
                    + " function(row, item) { item.title = row.name; item.tag_oid = row.oid; });"},
            new String[] {"topics", "2", "tag_oid",
                    "return queryCursor({title: 'Topic', cellFavoriting: 1}, 'v_activity_topic_tags',"
                    + " {whereEqualsAlpha: {tag_oid: params.tag_oid}, orderBy: ['start_datetime', 'name']},"
                    + " function(row, item) { item.title = row.name;"
                    + " item.subtitle = row.activity_day_label + ', ' + row.time_range; item.assetPath = row.asset_path; });"},
            new String[] {"locations", "1", null,
                    "return queryCursor({title: 'Locations'}, 'locations', {orderBy: ['name']},"
                    + " function(row, item) { item.title = row.name; item.subtitle = row.location_description; });"},
            new String[] {"pages", "1", null,
                    "return queryCursor({title: 'Information'}, 'pages', {orderBy: ['name']},"
                    + " function(row, item) { item.title = row.name; });"}));

    private EventDatabaseSchema() {
    }
}
