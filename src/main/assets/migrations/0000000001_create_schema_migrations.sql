-- Event schema migrations: scripts named with a 10 digit version run once, in name order, on every
-- event database whose schema_migrations version is lower (all of them when the table is missing).
-- Each script records its version as the single row of schema_migrations.
-- Each statement ends with a semicolon at the end of a line, and comments hold no semicolon.
CREATE TABLE IF NOT EXISTS schema_migrations (
    version INTEGER NOT NULL
);

DELETE FROM schema_migrations;

INSERT INTO schema_migrations (version) VALUES (1);
