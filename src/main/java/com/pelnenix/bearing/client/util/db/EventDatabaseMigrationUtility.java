/*
 * Brings one event's database up to date by running the SQL asset scripts whose names start with a
 * ten-digit version. The static three-argument migrate first copies the database file to a sibling
 * ending in ".copy". It then asks getMigrationScriptsToRun for the scripts whose version is above
 * the one stored in the spec's migration table and runs them one by one through runMigration. If a
 * script fails, it stops and tries to put the copy back in place of the original. The spec chooses
 * the asset folder and the version table, and it defaults to the event schema spec;
 * SingleEventMigration instead hands a stored event to EventMigrationTask.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.eventdirectory.event.download.EventMigrationTask;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import de.greenrobot.dao.DbUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDiskIOException;
import net.sqlcipher.database.SQLiteException;

public class EventDatabaseMigrationUtility {

    private static final String TAG = EventDatabaseMigrationUtility.class.getSimpleName();
    /**
     * Held weakly, so once the context is collected getMigrationScriptsToRun returns null and
     * runMigration returns GENERAL_ERROR rather than using it.
     */
    private WeakReference<Context> contextRef;
    private SQLiteDatabaseHolder db;
    private MigrationSpec spec;

    public EventDatabaseMigrationUtility(Context context, SQLiteDatabaseHolder db, MigrationSpec spec){
        this.contextRef = new WeakReference<Context>(context);
        this.db = db;

        // The static migrate catches this IllegalStateException and turns it into GENERAL_ERROR.
        if (this.db == null){
            throw new IllegalStateException("database cannot be null while migrating");
        }

        if (spec == null){
            this.spec = new MigrationSpec.EventSchemaSpec();
        } else {
            this.spec = spec;
        }
    }

    /**
     * Opens the writable database for the event's DB context; a null result makes the delegated
     * constructor throw.
     */
    public EventDatabaseMigrationUtility(Context context, String eventOid, MigrationSpec spec){
        this(context,
                StorageManager.getInstance().getWritableDatabaseForDBContext(
                    new DBContext.EventDb(eventOid)),
                spec
            );
    }

    /**
     * OUT_OF_SPACE_ERROR is produced only by makeBackup; script failures are always GENERAL_ERROR.
     */
    public enum MigrationStatus {
        SUCCESS,
        OUT_OF_SPACE_ERROR,
        GENERAL_ERROR
    }

    /**
     * Returns script names in the order the asset listing gives them, since nothing here sorts
     * them. The list is empty when the schema is current and null on any failure, which the static
     * migrate turns into GENERAL_ERROR.
     */
    public List<String> getMigrationScriptsToRun() {
        Context context = contextRef.get();
        if (context == null){
            CCLogger.error(TAG, "getMigrationScriptsToRun", "Unable to get migration scripts - context was destroyed");
            return null;
        }

        String[] migrations = this.spec.getMigrations(context);
        if (migrations == null){
            CCLogger.error(TAG, "getMigrationScriptsToRun", "Unable to get migration scripts - asset listing failed");
            return null;
        }

        try {
            // When there is no version table, every listed name is returned without the version
            // check below.
            if (!schemaMigrationsTableExists()) {
                // All of the migrations need to be run on a new DB
                return Arrays.asList(migrations);
            }

            int schemaVersion = getSchemaVersion();
            // A missing row (-1) or a version of 0 counts as failure, not as "run everything".
            if (schemaVersion <= 0){
                CCLogger.error(TAG, "getMigrationScriptsToRun", "Unable to get migration scripts - schema version could not determined");
                return null;
            }

            List<String> migrationsToRun = new ArrayList<String>();

            // getMigrations returns null when the asset listing fails; that case returns null
            // above.
            if (migrations.length > 0) {
                for (String scriptName : migrations) {
                    // Example: with schemaVersion 40, "0000000042_x.sql" parses to 42 and is
                    // added, while "0000000040_y.sql" is skipped because the comparison is strict.
                    int version = getVersionFromName(scriptName);
                    // A single badly named script aborts the whole listing, so none are run.
                    if (version <= 0) {
                        CCLogger.error(TAG, "getMigrationScriptsToRun", "Unable to get migration scripts due to invalid script = " + scriptName);
                        return null;
                    } else if (schemaVersion < version) {
                        migrationsToRun.add(scriptName);
                    }
                }
            }

            return migrationsToRun;
        } catch (MigrationException e) {
            CCLogger.error(TAG, "getMigrationScriptsToRun", "Unable to get migration scripts due to migration error", e);
            return null;
        }
    }

    /**
     * Needs the ".sql" suffix, at least 14 characters in total, and a first ten characters that
     * parse as an int. "0000000007_users.sql" gives 7. "9999999999_x.sql" overflows int, so
     * parseInt throws and the result is -1. "-000000005_x.sql" parses to -5, which callers reject
     * because it is not positive.
     */
    int getVersionFromName(String scriptName) {
        if (scriptName.endsWith(".sql") && scriptName.length() >= ".sql".length() + 10) {
            String value = scriptName.substring(0,10);
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e){
                CCLogger.error(TAG, "getVersionFromName", "Invalid version in name = " + scriptName);
            }
        }

        return -1;
    }

    /**
     * Reads the version column of the first row and returns -1 if the table has no rows. Query
     * errors are not caught here and pass to the caller.
     */
    private int getSchemaVersion(){
        Cursor cursor = null;
        try {
            String sql = "select version from " + this.spec.getMigrationTable();
            // When the holder is a platform SQLiteDatabase, the query goes through New Relic's
            // SQLiteInstrumentation; otherwise the holder's own rawQuery runs it. Other queries in
            // these files use the same routing.
            cursor = (Object) this.db instanceof SQLiteDatabase ? SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this.db, sql, null) : this.db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }

            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private boolean schemaMigrationsTableExists() throws MigrationException {

        Cursor cursor = null;
        try {
            // The table name is spliced into a quoted literal. Any row in sqlite_master means the
            // table exists. A disk I/O error, such as from a corrupt file, is wrapped in
            // MigrationException so that the caller returns null.
            String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + this.spec.getMigrationTable() + "'";
            cursor = (Object) this.db instanceof SQLiteDatabase ? SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this.db, sql, null) : this.db.rawQuery(sql, null);
            if (cursor == null){
                return false;
            }
            return cursor.getCount() > 0;
        } catch (SQLiteDiskIOException e) {
            // If the DB is corrupt then it should get the exception here
            throw new MigrationException("Unable to check schema due to sqlite disk i/o error", e);
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Runs the asset at the spec folder plus the name, for example "migrations/0000000042_x.sql".
     * SQL, I/O and sqlcipher errors are logged and all become GENERAL_ERROR; other runtime
     * exceptions propagate.
     */
    public MigrationStatus runMigration(String scriptName){
        Context context = contextRef.get();
        if (context == null){
            return MigrationStatus.GENERAL_ERROR;
        }

        try {
            DbUtils.executeSqlScript(context, this.db, this.spec.getPath() + "/" + scriptName, true);
        } catch (SQLException e) {
            CCLogger.error(TAG, "runMigration", "Unable to run migration " + scriptName + " due to sql error.", e);
            return MigrationStatus.GENERAL_ERROR;
        } catch (IOException io) {
            CCLogger.error(TAG, "runMigration", "Unable to run migration " + scriptName + " due to I/O error.", io);
            return MigrationStatus.GENERAL_ERROR;
        } catch (SQLiteException sqlcipherError){
            CCLogger.error(TAG, "runMigration", "Unable to run migration " + scriptName + " due to sqlcipher error.", sqlcipherError);
            return MigrationStatus.GENERAL_ERROR;
        }

        return MigrationStatus.SUCCESS;
    }

    /**
     * Requires usable space on the copy's parent of at least the source length plus 1,000,000
     * bytes. For example, a 5,000,000-byte database needs 6,000,000 free. If the parent is null,
     * the check is skipped.
     */
    public MigrationStatus makeBackup(File source, File copy){
        if (source == null || copy == null){
            return MigrationStatus.GENERAL_ERROR;
        }

        try {
            File parentToCopy = copy.getParentFile();
            int fileCopy;
            if (parentToCopy != null) {
                long freeSpace = parentToCopy.getUsableSpace();
                long sizeSpace = source.length();
                if (freeSpace < sizeSpace + 1000000L) {
                    return MigrationStatus.OUT_OF_SPACE_ERROR;
                }
            }

            fileCopy = FileManager.copy(source, copy);
            // A copy result of zero or less falls through to GENERAL_ERROR.
            if (fileCopy > 0) {
                return MigrationStatus.SUCCESS;
            }
        } catch (IOException e){
            // Only an IOException whose message is exactly "No space left on device" becomes
            // OUT_OF_SPACE_ERROR; any other becomes GENERAL_ERROR.
            String message = e.getMessage();
            if ("No space left on device".equals(message)) {
                return MigrationStatus.OUT_OF_SPACE_ERROR;
            }
        }

        return MigrationStatus.GENERAL_ERROR;
    }

    public static MigrationStatus migrate(Context context, String eventOid) {
        return migrate(context, eventOid, new MigrationSpec.EventSchemaSpec());
    }

    /**
     * Brings a stored event's databases up to date before it opens; see {@link #forSingleEvent}.
     * A null event is a GENERAL_ERROR.
     */
    public static MigrationStatus migrateEventDatabase(Event event) {
        if (event == null) {
            return MigrationStatus.GENERAL_ERROR;
        }
        // A null oid from the event is turned into GENERAL_ERROR by SingleEventMigration.migrate.
        return forSingleEvent(event.getOid()).migrate();
    }

    /**
     * The migration of one stored event, as after its download (EventMigrationTask): the event
     * schema scripts, then (only if those succeed) the native ones; a stored event is then
     * recorded as the opened event and, with the game feature, its game settings are fetched.
     */
    public static SingleEventMigration forSingleEvent(String eventOid) {
        // The oid is not checked here; migrate checks it on each call.
        return new SingleEventMigration(eventOid);
    }

    public static class SingleEventMigration {
        private final String eventOid;

        SingleEventMigration(String eventOid) {
            this.eventOid = eventOid;
        }

        /**
         * Runs on the caller's thread; an empty oid is a GENERAL_ERROR.
         */
        public MigrationStatus migrate() {
            // Covers null as well as empty.
            if (eventOid == null || eventOid.length() == 0) {
                return MigrationStatus.GENERAL_ERROR;
            }
            // The backup-and-script path of the static migrate is not used here;
            // EventMigrationTask decides the outcome.
            return EventMigrationTask.newInstance(eventOid).migrateEvent();
        }
    }

    /**
     * Returns the backup status if the backup fails, otherwise the status of the last script run,
     * and SUCCESS when no scripts were needed.
     */
    public static MigrationStatus migrate(Context context, String eventOid, MigrationSpec spec) {
        MigrationStatus result = MigrationStatus.SUCCESS;
        try {
            // A null database makes this throw IllegalStateException, which the catch below maps
            // to GENERAL_ERROR.
            EventDatabaseMigrationUtility util = new EventDatabaseMigrationUtility(context, eventOid, spec);
            String source = DatabaseHelper.getEventDBFullPathForOid(eventOid);

            if (source == null){
                return MigrationStatus.GENERAL_ERROR;
            }

            File sourceFile = new File(source);
            // The copy sits beside the database, so "a.db" is backed up as "a.db.copy".
            String copy = source + ".copy";
            File copyFile = new File(copy);

            // Unless the backup succeeds, no scripts run and the backup's status is returned.
            result = util.makeBackup(sourceFile, copyFile);
            if (result == MigrationStatus.SUCCESS){

                // Gather the list of migrations that need to be run
                List<String> migrationsToRun = util.getMigrationScriptsToRun();
                if (migrationsToRun == null) {
                    return MigrationStatus.GENERAL_ERROR;
                }

                // Migrate
                for (String scriptName : migrationsToRun) {
                    // After a failure, result keeps that failing status, which is then returned.
                    result = util.runMigration(scriptName);
                    if (result != MigrationStatus.SUCCESS) {
                        // Not worth running anymore migrations as this could leave the schema in a bad state
                        break;
                    }
                }

                boolean closeDBOperationSuccess = true;

                if (result != MigrationStatus.SUCCESS){
                    // The rename is tried only if the delete succeeded. If either step fails, the
                    // copy is kept and is not deleted below.
                    if (!sourceFile.delete() || !copyFile.renameTo(sourceFile)){
                        CCLogger.error(TAG, "migrateAndLaunchEvent", "Unable to restore backup = " + copy + " to source = " + source);
                        closeDBOperationSuccess = false;
                    }
                }

                // After a successful restore the copy path no longer exists, so this delete only
                // removes a copy left by a successful run.
                if (closeDBOperationSuccess){
                    // Remove copy
                    copyFile.delete();
                }
            }
        } catch (IllegalStateException e){
            // Only IllegalStateException is caught; other runtime exceptions reach the caller.
            CCLogger.error(TAG, "doInBackground: ", e.getMessage());
            result = MigrationStatus.GENERAL_ERROR;
        }

        return result;
    }
}
