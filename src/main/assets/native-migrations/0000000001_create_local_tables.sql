-- Local event tables: the user data tables and the tables only the app writes.
-- Every one is created only when missing, so tables the server database brings are kept as they are.
-- Each statement ends with a semicolon at the end of a line, and comments hold no semicolon.
CREATE TABLE IF NOT EXISTS android_view_migrations (
    version INTEGER NOT NULL
);

-- Event settings. The server database normally has this table already.
CREATE TABLE IF NOT EXISTS event_settings (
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

CREATE TABLE IF NOT EXISTS themes (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid varchar(255) UNIQUE,
    created_at datetime,
    updated_at datetime,
    updated_by varchar(255),
    last_sync datetime,
    theme_json text
);

-- User data: the user's own rows, synced with the user aggregate.
CREATE TABLE IF NOT EXISTS bookmarks (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid varchar(255) UNIQUE,
    created_at datetime,
    updated_at datetime,
    updated_by varchar(255),
    last_sync datetime,
    entity_table_name varchar(255),
    entity_record_oid varchar(255)
);

CREATE TABLE IF NOT EXISTS ratings (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid varchar(255) UNIQUE,
    created_at datetime,
    updated_at datetime,
    updated_by varchar(255),
    last_sync datetime,
    entity_table_name varchar(255),
    entity_record_oid varchar(255),
    rating integer
);

CREATE TABLE IF NOT EXISTS compass_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid varchar(255) UNIQUE,
    created_at datetime,
    updated_at datetime,
    updated_by varchar(255),
    last_sync datetime,
    share_type varchar(255),
    entity_table_name varchar(255),
    entity_record_oid varchar(255),
    message text,
    social_networks text,
    attachment_path text,
    attachment_type varchar(255),
    attachment_status varchar(255),
    status varchar(255)
);

CREATE TABLE IF NOT EXISTS reminders (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid varchar(255) UNIQUE,
    created_at datetime,
    updated_at datetime,
    updated_by varchar(255),
    last_sync datetime,
    entity_table_name varchar(255),
    entity_record_oid varchar(255),
    reminder_text text,
    fire_date datetime,
    viewed boolean,
    start_datetime datetime,
    notification_state varchar(255),
    event_oid varchar(255)
);

CREATE TABLE IF NOT EXISTS contacts (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid varchar(255) UNIQUE,
    created_at datetime,
    updated_at datetime,
    updated_by varchar(255),
    last_sync datetime,
    is_public boolean,
    first_name varchar(255),
    last_name varchar(255),
    suffix varchar(255),
    account_email varchar(255),
    display_email varchar(255),
    bio text,
    compass_url text,
    organization_name varchar(255),
    job_title varchar(255),
    avatar_url text,
    phone_work varchar(255),
    phone_mobile varchar(255),
    phone_other varchar(255),
    phone_other_type varchar(255),
    address varchar(255),
    address_2 varchar(255),
    city varchar(255),
    state varchar(255),
    country varchar(255),
    zipcode varchar(255),
    website text,
    website_2 text,
    twitter_url text,
    facebook_url text,
    linkedin_url text,
    custom_fields text,
    custom_fields_search_data text,
    is_linkedin_connection boolean DEFAULT ('f'),
    is_saved integer,
    display_name varchar(255),
    source varchar(255),
    status varchar(255),
    shared_or_received varchar(255)
);

-- Attendees are filled by the attendee sync, not by the database download.
CREATE TABLE IF NOT EXISTS attendees (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid varchar(255) UNIQUE,
    created_at datetime,
    updated_at datetime,
    updated_by varchar(255),
    last_sync datetime,
    is_public boolean,
    first_name varchar(255),
    last_name varchar(255),
    suffix varchar(255),
    account_email varchar(255),
    display_email varchar(255),
    bio text,
    compass_url text,
    organization_name varchar(255),
    job_title varchar(255),
    avatar_url text,
    phone_work varchar(255),
    phone_mobile varchar(255),
    phone_other varchar(255),
    phone_other_type varchar(255),
    address varchar(255),
    address_2 varchar(255),
    city varchar(255),
    state varchar(255),
    country varchar(255),
    zipcode varchar(255),
    website text,
    website_2 text,
    twitter_url text,
    facebook_url text,
    linkedin_url text,
    custom_fields text,
    custom_fields_search_data text,
    is_linkedin_connection boolean DEFAULT ('f'),
    visible_on_attendee_list boolean DEFAULT ('t'),
    sort_index varchar(255),
    sort_key varchar(255),
    ident varchar(255),
    contact_id varchar(255),
    messaging_id varchar(255),
    generation integer,
    is_confirmed boolean,
    messaging_activated boolean,
    organization_oid varchar(255)
);

CREATE TABLE IF NOT EXISTS notifications (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid varchar(255) UNIQUE,
    created_at datetime,
    updated_at datetime,
    updated_by varchar(255),
    last_sync datetime,
    message text,
    published_at datetime,
    nx_url text,
    notification_state varchar(255)
);

CREATE TABLE IF NOT EXISTS schedule_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid varchar(255) UNIQUE,
    created_at datetime,
    updated_at datetime,
    updated_by varchar(255),
    last_sync datetime,
    entity_table_name varchar(255),
    entity_record_oid varchar(255),
    name varchar(255),
    location varchar(255),
    note text,
    start_datetime datetime,
    end_datetime datetime,
    latitude real,
    longitude real,
    appointment_type varchar(255),
    available_actions text,
    status varchar(255),
    registration_status varchar(255),
    registration_status_url text,
    is_user_updated boolean,
    mandatory boolean
);

CREATE TABLE IF NOT EXISTS schedule_item_invitees (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid varchar(255) UNIQUE,
    created_at datetime,
    updated_at datetime,
    updated_by varchar(255),
    last_sync datetime,
    schedule_item_oid varchar(255),
    ident varchar(255),
    state varchar(255),
    is_organizer boolean DEFAULT 0
);

CREATE TABLE IF NOT EXISTS deleted_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid varchar(255) UNIQUE,
    created_at datetime,
    updated_at datetime,
    updated_by varchar(255),
    last_sync datetime,
    entity_table_name varchar(255),
    entity_record_oid varchar(255)
);

-- The groups of the signed-in user (UserGroup).
CREATE TABLE IF NOT EXISTS user_groups (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid varchar(255) UNIQUE
);

-- Social wall posts (SocialWallItem).
CREATE TABLE IF NOT EXISTS socialwall_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid varchar(255) UNIQUE,
    verb varchar(20),
    published datetime,
    actor text,
    object text
);

-- Activity feed items (FeedItem), as DatabaseQueryHelper.createFeedItemTable makes them.
CREATE TABLE IF NOT EXISTS feed_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid varchar(255) NOT NULL,
    verb varchar(20) NOT NULL,
    published datetime,
    actor text,
    object text,
    target text,
    created_at datetime,
    updated_at datetime,
    updated_by varchar(255),
    last_sync datetime
);

-- Travel data attachments (Attachment), replaced by oid.
CREATE TABLE IF NOT EXISTS attachments (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid varchar(255) UNIQUE,
    disposition varchar(255),
    kind varchar(255),
    content_length integer,
    content_url text,
    content_checksum varchar(255),
    content text,
    created_at datetime,
    updated_at datetime,
    deleted_at datetime,
    last_sync datetime
);

-- Requests to send again later (CachedHttpRetry).
CREATE TABLE IF NOT EXISTS http_retry (
    pk INTEGER PRIMARY KEY AUTOINCREMENT,
    oid varchar(255) UNIQUE,
    httpMethod integer,
    url text,
    body text,
    context text,
    callbackClassName varchar(255)
);

DELETE FROM android_view_migrations;

INSERT INTO android_view_migrations (version) VALUES (1);
