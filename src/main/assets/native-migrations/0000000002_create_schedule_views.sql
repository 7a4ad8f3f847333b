-- Views the schedule lists read through EventContentProvider.
--   a_v_schedule_activity_tracks     one row per session (activity) and schedule item of it
--   a_v_my_schedule_activity_tracks  one row per schedule item of the user and invitee of it
--   ..._outline                      the columns the date lists group on
-- A session is left out when group restrictions name it and the user is in none of the groups.
-- Each view has a rowid column (the base row's rowid), which the date lists read.
-- Each statement ends with a semicolon at the end of a line, and comments hold no semicolon.
DROP VIEW IF EXISTS a_v_schedule_activity_tracks_outline;

DROP VIEW IF EXISTS a_v_my_schedule_activity_tracks_outline;

DROP VIEW IF EXISTS a_v_schedule_activity_tracks;

DROP VIEW IF EXISTS a_v_my_schedule_activity_tracks;

CREATE VIEW a_v_schedule_activity_tracks AS
SELECT
    a.rowid AS rowid,
    a.oid AS oid,
    a.name AS name,
    a.session_description AS description,
    COALESCE(l.name, a.location_name) AS location_name,
    a.location_oid AS location_oid,
    a.track_oid AS track_oid,
    t.name AS track_name,
    t.color AS track_color,
    a.start_datetime AS start_datetime,
    a.end_datetime AS end_datetime,
    (SELECT asset.asset_url FROM assets asset
        WHERE asset.entity_table_name = 'activities' AND asset.entity_record_oid = a.oid AND asset.asset_type = 'IMAGE_MAIN'
        LIMIT 1) AS asset_url,
    a.icon_name AS icon_name,
    si.oid AS schedule_item_oid,
    si.registration_status AS registration_status,
    a.oid AS activity_oid,
    NULL AS my_invitation_ident,
    NULL AS my_invitation_state,
    NULL AS my_invitation_is_organizer,
    0 AS is_editable,
    0 AS sent_invitees_count,
    0 AS non_declined_sent_invitees_count,
    a.session_state AS session_state,
    a.capacity_type AS capacity_type,
    a.session_external_source AS session_external_source,
    NULL AS appointment_type
FROM activities a
LEFT OUTER JOIN tracks t ON t.oid = a.track_oid
LEFT OUTER JOIN locations l ON l.oid = a.location_oid
LEFT OUTER JOIN schedule_items si ON si.entity_table_name = 'activities' AND si.entity_record_oid = a.oid
    AND ifnull(si.status, '') != 'deleted'
LEFT OUTER JOIN (SELECT gr.entity_record_oid AS entity_record_oid, COUNT(g.oid) > 0 AS accessible
    FROM group_restrictions gr LEFT JOIN user_groups g ON (gr.group_oid = g.oid)
    WHERE gr.entity_table_name = 'activities' GROUP BY gr.entity_record_oid) grs ON grs.entity_record_oid = a.oid
WHERE grs.accessible IS NULL OR grs.accessible = 1;

CREATE VIEW a_v_my_schedule_activity_tracks AS
SELECT
    si.rowid AS rowid,
    COALESCE(a.oid, si.oid) AS oid,
    COALESCE(a.name, si.name) AS name,
    COALESCE(a.session_description, si.note) AS description,
    COALESCE(l.name, a.location_name, si.location) AS location_name,
    a.location_oid AS location_oid,
    a.track_oid AS track_oid,
    t.name AS track_name,
    t.color AS track_color,
    COALESCE(a.start_datetime, si.start_datetime) AS start_datetime,
    COALESCE(a.end_datetime, si.end_datetime) AS end_datetime,
    (SELECT asset.asset_url FROM assets asset
        WHERE asset.entity_table_name = 'activities' AND asset.entity_record_oid = a.oid AND asset.asset_type = 'IMAGE_MAIN'
        LIMIT 1) AS asset_url,
    a.icon_name AS icon_name,
    si.oid AS schedule_item_oid,
    si.registration_status AS registration_status,
    a.oid AS activity_oid,
    inv.ident AS my_invitation_ident,
    inv.state AS my_invitation_state,
    inv.is_organizer AS my_invitation_is_organizer,
    CASE WHEN ifnull(si.available_actions, '') LIKE '%edit%' THEN 1 ELSE 0 END AS is_editable,
    (SELECT COUNT(*) FROM schedule_item_invitees sent
        WHERE sent.schedule_item_oid = si.oid AND ifnull(sent.is_organizer, 0) IN (0, '0', 'f', 'false')) AS sent_invitees_count,
    (SELECT COUNT(*) FROM schedule_item_invitees sent
        WHERE sent.schedule_item_oid = si.oid AND ifnull(sent.is_organizer, 0) IN (0, '0', 'f', 'false')
        AND lower(ifnull(sent.state, '')) != 'declined') AS non_declined_sent_invitees_count,
    a.session_state AS session_state,
    a.capacity_type AS capacity_type,
    a.session_external_source AS session_external_source,
    si.appointment_type AS appointment_type
FROM schedule_items si
LEFT OUTER JOIN activities a ON si.entity_table_name = 'activities' AND a.oid = si.entity_record_oid
LEFT OUTER JOIN tracks t ON t.oid = a.track_oid
LEFT OUTER JOIN locations l ON l.oid = a.location_oid
LEFT OUTER JOIN schedule_item_invitees inv ON inv.schedule_item_oid = si.oid
WHERE ifnull(si.status, '') != 'deleted';

CREATE VIEW a_v_schedule_activity_tracks_outline AS
SELECT rowid, start_datetime, appointment_type, my_invitation_ident, my_invitation_state, activity_oid
FROM a_v_schedule_activity_tracks;

CREATE VIEW a_v_my_schedule_activity_tracks_outline AS
SELECT rowid, start_datetime, appointment_type, my_invitation_ident, my_invitation_state, activity_oid
FROM a_v_my_schedule_activity_tracks;

DELETE FROM android_view_migrations;

INSERT INTO android_view_migrations (version) VALUES (2);
