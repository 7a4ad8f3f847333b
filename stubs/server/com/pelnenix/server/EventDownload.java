/*
 * Replacement server: a stand-in for the app's servers, not the real one. The files one event's
 * download is made of, as EventDatabaseBuilder leaves them.
 */
package com.pelnenix.server;

import java.io.File;

/**
 * What the server hands out for one event (server-api.md 4.2-4.3): the zip behind the event record's
 * {@code database_url} (and a big sync's {@code full_database}), the zip behind every
 * {@code asset_packages.android-<bucket>.url}, and the theme that zip holds.
 */
public final class EventDownload {
    /** The event's oid. */
    public final String oid;
    /** A zip with one entry, {@code <oid>.sqlite3}: the plain (unencrypted) SQLite event database. */
    public final File databaseZip;
    /** A zip with {@code theme.json} at its root and the images under {@code drawable-<bucket>/}. */
    public final File assetsZip;
    /** The size in bytes of the unzipped {@code <oid>.sqlite3} (the event record's {@code database_size}). */
    public final long databaseSize;
    /** The contents of {@code theme.json}, also the answer of the event's theme call. */
    public final String themeJson;
    /**
     * When the database's content was taken, UTC {@code yyyy-MM-dd HH:mm:ss.SSS}: every row's
     * {@code created_at} and {@code updated_at}, and the database's {@code lastDownSyncUTC} setting. A
     * sync from then on has nothing new unless the server changed rows after it.
     */
    public final String snapshotUtc;
    /** The {@code schemaVersion} event setting, which the app sends back as {@code schema_version}. */
    public final String schemaVersion;

    EventDownload(String oid, File databaseZip, File assetsZip, long databaseSize, String themeJson,
            String snapshotUtc, String schemaVersion) {
        this.oid = oid;
        this.databaseZip = databaseZip;
        this.assetsZip = assetsZip;
        this.databaseSize = databaseSize;
        this.themeJson = themeJson;
        this.snapshotUtc = snapshotUtc;
        this.schemaVersion = schemaVersion;
    }

    @Override
    public String toString() {
        return "EventDownload{" + oid + ", " + databaseZip + " (" + databaseSize + " bytes unzipped), " + assetsZip + "}";
    }
}
