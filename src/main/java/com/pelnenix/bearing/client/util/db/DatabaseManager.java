/*
 * Replaces whole databases and reports progress to a delegate. The app database is deleted and
 * recreated from the schema script. A bundled database is unzipped into the cache, moved over the
 * current file, reloaded and then migrated. In both flows DataMigrationManager saves the user data
 * while the old database is still in place and writes it back after the swap. Sync results are
 * also turned into change notifications on EventContentProvider uris.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventMigrationTask;
import com.pelnenix.bearing.client.eventguide.sync.SyncObservable;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;

import de.greenrobot.dao.DbUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates and replaces whole databases: builds the app database, swaps in a bundled database and
 * migrates it, and tells observers which synced tables changed.
 */
public class DatabaseManager {

    private static final String TAG = DatabaseManager.class.getSimpleName();

    /**
     * Asset script that creates the app database's tables. It only creates what is missing, so it
     * can run on any app database.
     */
    public static final String APP_DB_SCHEMA_SCRIPT = "app-db/create_app_tables.sql";

    /**
     * Builds the app database: the user data of an existing app database is saved, the file is
     * replaced by a new one with the current schema, and the saved data is written back.
     *
     * The delegate hears the progress; processDidComplete is called only when the database was
     * built, so a failed run is repeated at the next start.
     */
    public void inflateAndMigrateBundledAppDb(ILongRunningProcessDelegate delegate) {
        // Progress runs in steps: 0 at the start, 20 after the save, 50 once the file is rebuilt,
        // 100 at the end.
        reportProgress(delegate, 0);

        StorageManager storageManager = StorageManager.getInstance();
        DatabaseHelper helper = storageManager.getAppDatabaseOpenHelper();
        String path = helper.getFullDBPath();
        if (path == null) {
            reportError(delegate, "no path for the app database", null);
            return;
        }

        DataMigrationManager migrationManager = DataMigrationManager.getInstance();
        File appDbFile = new File(path);
        boolean userDataSaved = false;
        // With no existing file there is nothing to save, and the restore step below is skipped.
        if (appDbFile.exists()) {
            userDataSaved = migrationManager.saveUserData(DBContextType.APP);
        }
        reportProgress(delegate, 20);

        // Close, delete and reopen run under StorageManager's APP mutex, so they form one step for
        // any code that takes the same lock.
        synchronized (StorageManager.getMutexObject(DBContextType.APP)) {
            storageManager.closeAppDatabase();
            // The -journal, -wal and -shm files are deleted as well, so the new file cannot pick
            // up the old file's journal.
            deleteDatabaseFiles(appDbFile);

            try {
                // The file was just deleted, so this open creates a new one keyed with the stored
                // app-level password, or with a newly generated one when none is stored.
                SQLiteDatabaseHolder db = storageManager.getWritableDatabaseForDBContext(DBContextType.APP);
                if (db == null) {
                    reportError(delegate, "could not open the app database", null);
                    return;
                }
                createAppTables(db);
            } catch (IOException | RuntimeException e) {
                reportError(delegate, "failed to create the app database", e);
                return;
            }
        }
        reportProgress(delegate, 50);

        if (userDataSaved) {
            // Reports 50 to 100.
            migrationManager.restoreUserData(delegate);
        }

        reportProgress(delegate, 100);
        // Every failure above returns early, so processDidComplete is reached only after the file
        // has been recreated and the schema script has run.
        if (delegate != null) {
            delegate.processDidComplete(this);
        }
    }

    /**
     * Replaces a database with one bundled in the assets and migrates it. The user data of the
     * current database is saved first and written back at the end. For an event database the
     * event must be the active one (its user data is read from the active database).
     *
     * @param destinationFolder   folder of the database file
     * @param destinationFileName file name of the database, "oid.sqlite3" for an event
     * @param bundledZip          asset path of the zip holding the database
     * @param dbContextType       which kind of database is replaced
     * @param delegate            hears the unzip progress; may be null
     * @return true if the database was replaced and migrated
     */
    public boolean inflateBundledDatabaseAndMigrateDb(String destinationFolder, String destinationFileName, String bundledZip,
            DBContextType dbContextType, ILongRunningProcessDelegate delegate) {
        if (TextUtils.isEmpty(destinationFolder) || TextUtils.isEmpty(destinationFileName) || TextUtils.isEmpty(bundledZip)) {
            return false;
        }

        Context context = ApplicationDelegate.getContext();
        StorageManager storageManager = StorageManager.getInstance();
        DataMigrationManager migrationManager = DataMigrationManager.getInstance();
        // Any type other than APP is handled as an event database.
        boolean isEvent = DBContextType.APP != dbContextType;
        String eventOid = isEvent ? eventOidFromFileName(destinationFileName) : null;
        if (isEvent && eventOid == null) {
            CCLogger.error(TAG, "inflateBundledDatabaseAndMigrateDb", "not an event database file name: " + destinationFileName);
            return false;
        }

        File destination = new File(destinationFolder, destinationFileName);
        boolean userDataSaved = false;
        if (destination.exists()) {
            // saveUserData reads from the active database, so the user data is kept only for the
            // app database or the active event; any other event's file is replaced without it.
            if (!isEvent || eventOid.equals(StorageManager.getEventDatabaseOid())) {
                userDataSaved = migrationManager.saveUserData(dbContextType);
            } else {
                CCLogger.warn(TAG, "inflateBundledDatabaseAndMigrateDb", "event " + eventOid + " is not active, its user data is not kept");
            }
        }

        // Unzip next to the cache first, so a broken bundle leaves the current database as it is.
        File unzipFolder = new File(context.getCacheDir(), "bundled-db");
        // When the returned name is not empty, it is the unzipped file's name inside unzipFolder,
        // and the move source is built from it below.
        String unzippedName = FileManager.getInstance().unzipZipArchiveFromPathToPathWithTargetFilename(
                bundledZip, unzipFolder.getPath(), destinationFileName, true, delegate);
        if (TextUtils.isEmpty(unzippedName)) {
            CCLogger.error(TAG, "inflateBundledDatabaseAndMigrateDb", "failed to unzip " + bundledZip);
            FileManager.getInstance().deleteDirectory(unzipFolder);
            return false;
        }

        boolean success;
        if (isEvent) {
            // The database is closed before the move, so no open handle still points at the file
            // being replaced.
            storageManager.closeEventDatabase(eventOid);
        } else {
            storageManager.closeAppDatabase();
        }

        File destinationDir = new File(destinationFolder);
        if (!destinationDir.isDirectory() && !destinationDir.mkdirs()) {
            CCLogger.error(TAG, "inflateBundledDatabaseAndMigrateDb", "failed to create " + destinationFolder);
        }
        // A failed move sets success to false, but the flow still goes on to the reload below.
        success = FileManager.getInstance().moveFileSafely(new File(unzipFolder, unzippedName).getPath(), destination.getPath());
        FileManager.getInstance().deleteDirectory(unzipFolder);

        if (isEvent) {
            // The reload runs whether or not the move worked, so the database that was closed
            // above is opened again either way.
            storageManager.forceReloadDatabase(new DBContext.EventDb(eventOid));
        } else {
            storageManager.forceReloadAppDatabase();
        }

        if (success) {
            if (isEvent) {
                // Only a MigrationStatus of SUCCESS counts; any other status makes the method
                // return false.
                success = EventMigrationTask.newInstance(eventOid).migrateEvent() == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS;
            } else {
                try {
                    // The schema script creates only what is missing, so it completes a bundled
                    // app database and leaves its existing tables as they are.
                    createAppTables(storageManager.getWritableDatabaseForDBContext(DBContextType.APP));
                } catch (IOException | RuntimeException e) {
                    CCLogger.error(TAG, "inflateBundledDatabaseAndMigrateDb", "failed to complete the app database", e);
                    success = false;
                }
            }
        }

        // User data is written back even when the move or the migration failed, into whichever
        // database is open at this point.
        if (userDataSaved) {
            migrationManager.restoreUserData();
        }

        return success;
    }

    /**
     * Tells the observers of the active event's content that a sync changed data: the lists of the
     * synced tables, or all of the event's content when the tables are not known.
     */
    public void notifySyncedTablesChanged(SyncObservable syncObservable) {
        String eventOid = StorageManager.getEventDatabaseOid();
        Context context = ApplicationDelegate.getContext();
        if (TextUtils.isEmpty(eventOid) || context == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();

        List<String> tables = syncObservable != null ? syncObservable.getTables() : null;
        if (tables == null || tables.isEmpty()) {
            Uri eventUri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(EventContentProvider.AUTHORITY)
                    .appendPath(eventOid)
                    .build();
            // Observers of any of the event's uris hear about a change of this parent uri.
            resolver.notifyChange(eventUri, null);
            return;
        }

        // The provider names lists by table ("notifications") or with dashes ("schedule-items").
        List<String> names = new ArrayList<String>();
        for (String table : tables) {
            if (TextUtils.isEmpty(table)) {
                continue;
            }
            // Both spellings are notified: "schedule_items" adds "schedule_items" and
            // "schedule-items", while "notifications" adds one name because its dashed form is the
            // same; names keeps the entries unique, so no uri is notified twice.
            if (!names.contains(table)) {
                names.add(table);
            }
            String dashed = table.replace('_', '-');
            if (!names.contains(dashed)) {
                names.add(dashed);
            }
        }
        for (String name : names) {
            resolver.notifyChange(EventContentProvider.buildEntityUri(eventOid, name).build(), null);
        }
    }

    /**
     * Runs the app schema script on the app database.
     */
    private void createAppTables(SQLiteDatabaseHolder db) throws IOException {
        if (db == null) {
            throw new IOException("the app database is not open");
        }
        DbUtils.executeSqlScript(ApplicationDelegate.getContext(), db, APP_DB_SCHEMA_SCRIPT, true);
    }

    private static String eventOidFromFileName(String fileName) {
        String suffix = ".sqlite3";
        // The length check rejects a bare ".sqlite3": "abc.sqlite3" gives "abc", while ".sqlite3"
        // gives null.
        if (fileName.endsWith(suffix) && fileName.length() > suffix.length()) {
            return fileName.substring(0, fileName.length() - suffix.length());
        }
        return null;
    }

    /**
     * Deletes a database file together with its journal files.
     */
    private static void deleteDatabaseFiles(File databaseFile) {
        // The empty suffix is the database file itself.
        String[] suffixes = {"", "-journal", "-wal", "-shm"};
        for (String suffix : suffixes) {
            File file = new File(databaseFile.getPath() + suffix);
            if (file.exists() && !file.delete()) {
                CCLogger.error(TAG, "deleteDatabaseFiles", "failed to delete " + file);
            }
        }
    }

    private static void reportProgress(ILongRunningProcessDelegate delegate, int percent) {
        if (delegate != null) {
            delegate.processDidUpdateToPercentComplete(percent);
        }
    }

    private static void reportError(ILongRunningProcessDelegate delegate, String message, Exception e) {
        // Always logs under the name inflateAndMigrateBundledAppDb, because that method is the
        // only one that calls this.
        CCLogger.error(TAG, "inflateAndMigrateBundledAppDb", message, e);
        if (delegate != null) {
            delegate.processDidError(message, e);
        }
    }
}
