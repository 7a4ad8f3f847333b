-- Tables of the app database (tumbleweed.sqlite3), run by DatabaseManager on a new app database.
-- Each statement ends with a semicolon at the end of a line, and comments hold no semicolon.
-- Every table has the SyncObject base columns (pk, oid, created_at, updated_at, updated_by, last_sync).
CREATE TABLE IF NOT EXISTS app_settings (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid varchar(255) UNIQUE,
    created_at datetime,
    updated_at datetime,
    updated_by varchar(255),
    last_sync datetime,
    attribute_name varchar(255),
    attribute_value text,
    is_user_setting boolean
);

CREATE INDEX IF NOT EXISTS index_app_settings_on_attribute_name ON app_settings (attribute_name);

CREATE TABLE IF NOT EXISTS events (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid varchar(255) UNIQUE,
    created_at datetime,
    updated_at datetime,
    updated_by varchar(255),
    last_sync datetime,
    name varchar(255),
    short_name varchar(255),
    event_description text,
    time_zone varchar(255),
    start_date varchar(255),
    end_date varchar(255),
    sync_url text,
    database_url text,
    database_size varchar(255),
    asset_packages text,
    event_directory_icon_url text,
    event_url text,
    api_url text,
    event_thumb_url text,
    features text,
    invite_only boolean,
    locality varchar(255),
    venue varchar(255),
    published boolean,
    is_private boolean,
    is_hidden boolean,
    cc_branding boolean,
    checkin_disabled boolean,
    rating_disabled boolean,
    activity_scheduling_disabled boolean,
    is_downloaded boolean,
    event_secret varchar(255),
    feeds text,
    last_update datetime,
    game_settings_url text,
    inactive_limit_seconds integer,
    default_home varchar(255),
    content_mode varchar(255),
    compliance text,
    attendee_attachments_api text,
    appointment_mode varchar(255),
    session_capacity_integration_enabled boolean
);

CREATE TABLE IF NOT EXISTS users (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid varchar(255) UNIQUE,
    created_at datetime,
    updated_at datetime,
    updated_by varchar(255),
    last_sync datetime,
    event_oid varchar(255),
    access_token text,
    user_json text,
    last_user_json text,
    associated_events text,
    ident varchar(255)
);

CREATE INDEX IF NOT EXISTS index_users_on_event_oid ON users (event_oid);
