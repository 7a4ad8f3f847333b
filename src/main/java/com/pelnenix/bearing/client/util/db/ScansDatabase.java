package com.pelnenix.bearing.client.util.db;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.database.SQLCipherDatabase;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * {@link SQLiteOpenHelper} managing the scans database.
 */
public class ScansDatabase extends SQLiteOpenHelper {
    public static final String TAG = ScansDatabase.class.getSimpleName();

    private Context context;

    public ScansDatabase(Context context) {
        // Schema version 2 added first_name, last_name and organization_name; raising this number
        // requires a matching step in onUpgrade.
        super(context, "scans.db", null, 2);
        // The SQLCipher native libraries must be loaded before any database is opened through this
        // helper.
        SQLiteDatabase.loadLibs(context);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase unencryptedDatabase) {
        // Creation goes through the same holder type the rest of the class uses, so setUpDatabase
        // serves both fresh installs and callers holding an SQLiteDatabaseHolder.
        SQLiteDatabaseHolder db = new SQLCipherDatabase(unencryptedDatabase);
        setUpDatabase(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase unencryptedDatabase, int oldVersion, int newVersion) {
        // Each step is keyed on the old version so a database several versions behind runs every
        // missing step in turn.
        if (oldVersion < 2) {
            unencryptedDatabase.execSQL("ALTER TABLE scans ADD first_name TEXT");
            unencryptedDatabase.execSQL("ALTER TABLE scans ADD last_name TEXT");
            unencryptedDatabase.execSQL("ALTER TABLE scans ADD organization_name TEXT");
        }
    }

    public void setUpDatabase(SQLiteDatabaseHolder db) {
        // The table is dropped first, so calling this on an existing database discards every
        // stored scan.
        db.execSQL("DROP TABLE IF EXISTS scans");
        db.execSQL("CREATE TABLE scans("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "raw_code TEXT,"
            + "scanned_at INTEGER DEFAULT 0,"
            + "uploaded_at INTEGER DEFAULT 0,"
            + "event_oid TEXT,"
            + "submit_url TEXT,"
            + "uuid TEXT,"
            + "first_name TEXT,"
            + "last_name TEXT,"
            + "organization_name TEXT"
            + ")");
    }

    /**
     * Inserts a scan into the database.
     *
     * @param scan the scan to insert
     * @return the scan with {@link Scan#id} set correctly
     */
    public Scan addScan(Scan scan) {
        // This is the package-level override below, which negotiates the password, not the
        // SQLCipher overload.
        SQLiteDatabaseHolder db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("raw_code", scan.getRawCode());
        // The time is taken at insert, so any scanned time on the Scan object is ignored;
        // uploaded_at is left at its default of 0, which marks the row as unsynced.
        values.put("scanned_at", System.currentTimeMillis());
        values.put("event_oid", scan.getEventOid());
        values.put("submit_url", scan.getSubmitUrl());
        values.put("uuid", scan.getOid());

        // insert returns -1 on failure, and that value is stored on the scan as its id.
        long id = db.insert("scans", null, values);
        scan.setId(id);
        // Listeners are told of the change even when the insert failed.
        onDataChanged();

        return scan;
    }

    /**
     * Queries the database for scans associated with the current Lead Gatherer, which
     * consists of the combination of the current {@link Event} oid
     * and {@link User#getLeadSubmitUrl()}.
     * <p/>
     * Listen for updates to the database with {@link ScansDatabase#registerReceiver(Context, BroadcastReceiver)}.
     *
     * @return a list of scans
     */
    public List<Scan> getScansForCurrentLeadGatherer() {
        List<Scan> scanList = new ArrayList<Scan>();
        String selectAllQuery = "SELECT * FROM scans " +
                                    "WHERE event_oid = ? " +
                                    "AND submit_url = ? " +
                                    "ORDER BY scanned_at DESC";
        // String.valueOf turns a null oid or URL into the text "null", so such a lookup matches
        // only rows stored with that literal rather than failing.
        String[] selectionArgs = new String[] {
                String.valueOf(Event.getSelectedEventOid()),
                String.valueOf(User.getInstance().getLeadSubmitUrl()) };
        SQLiteDatabaseHolder db = getWritableDatabase();
        Cursor cursor = db.rawQuery(selectAllQuery, selectionArgs);

        try {
            // moveToFirst is false on an empty result, so no scan is built and an empty list is
            // returned.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Scan connection = createScan(cursor);
                    scanList.add(connection);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return scanList;
    }

    /**
     * Queries the database for scans that need to be synced with an external server.
     * <p/>
     * Listen for updates to the database with {@link ScansDatabase#registerReceiver(Context, BroadcastReceiver)}.
     *
     * @return a list of unsynced scans
     */
    public List<Scan> getUnsyncedScans() {
        List<Scan> scanList = new ArrayList<Scan>();
        // Only rows whose uploaded_at is still the default 0 count as unsynced; setting
        // uploaded_at to any non-zero value removes a scan from this list.
        String selectAllQuery = "SELECT * FROM scans WHERE uploaded_at = 0" + " ORDER BY scanned_at DESC";
        SQLiteDatabaseHolder db = getWritableDatabase();
        Cursor cursor = db.rawQuery(selectAllQuery, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Scan connection = createScan(cursor);
                    scanList.add(connection);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return scanList;
    }

    /**
     * Updates an existing scan
     *
     * @param scan the scan to update
     */
    public int updateScan(Scan scan) {
        SQLiteDatabaseHolder db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("raw_code", scan.getRawCode());
        values.put("uploaded_at", scan.getUploadedAt());
        values.put("first_name", scan.getFirstName());
        values.put("last_name", scan.getLastName());
        values.put("organization_name", scan.getOrganizationName());

        // updating row
        int code = db.update("scans", values, "_id = ?", new String[] { String.valueOf(scan.getId()) });
        // The broadcast is sent even when no row matched the id and zero rows were updated.
        onDataChanged();

        return code;
    }

    /**
     * Builds a scan from a cursor
     *
     * @param cursor a cursor from which a scan should be constructed
     * @return a scan with attributes set from the cursor fields
     */
    private Scan createScan(Cursor cursor) {
        // Columns are read by position, so this order must match the column order in
        // setUpDatabase's CREATE TABLE; columns added through onUpgrade's ALTER TABLE are appended
        // at the end in the same order.
        Scan connection = new Scan(
                cursor.getLong(0),
                cursor.getString(1),
                cursor.getLong(2),
                cursor.getLong(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(7),
                cursor.getString(8),
                cursor.getString(9));
        return connection;
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver) {
        // The action string must match the one sent in onDataChanged.
        IntentFilter filter = new IntentFilter("scans-database-changed");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    void onDataChanged() {
        Intent intent = new Intent("scans-database-changed");
        // The broadcast is local to this process, so only receivers registered through
        // registerReceiver see it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Opening tries, in order, the app-level password, the legacy password, then an empty password
     * for an unencrypted file. A database opened with the legacy password is re-keyed to the
     * app-level password so later opens succeed on the first try.
     */
    SQLiteDatabaseHolder getWritableDatabase() {
        SQLiteDatabase db = null;
        String databasePassword = DatabaseHelper.getAppLevelDatabasePassword();

        // Use app level password to open scan database
        if (!TextUtils.isEmpty(databasePassword)) {
            try {
                db = this.getWritableDatabase(databasePassword);
            } catch (SQLiteException e) {
                // thrown when the password doesn't match
                CCLogger.warn(TAG, "getWritableDatabase", "Can not open scan db using app level db password.");
            }
        }
        // app level password failed, use the legacy password to open the database
        if (db == null) {
            // An app-level password is generated and stored before the fallbacks so the re-key
            // below has a password to switch to.
            if (TextUtils.isEmpty(databasePassword)) {
                // initialize app level password first
                databasePassword = DatabaseHelper.generateRandomDatabasePassword();
                DatabaseHelper.setAppLevelDatabasePassword(databasePassword);
            }

            try {
                db = this.getWritableDatabase(DatabaseHelper.getLegacyDatabasePassword());
            } catch (SQLiteException e) {
                CCLogger.warn(TAG, "getWritableDatabase", "Can not open scan db using legacy password.");
            }
            // bad luck, the database has not encrypted with legacy password
            // let's try with empty string which means the database has no encryption
            if (db == null) {
                try {
                    db = this.getWritableDatabase("");
                } catch (SQLiteException e) {
                    CCLogger.warn(TAG, "getWritableDatabase", "Can not open scan db as an unencrypted one.");
                }
            }
            // re-encrypt the database using the app level password once it could be opened with the legacy password
            else {
                // Only the legacy-password branch re-keys; a database opened with the empty
                // password stays unencrypted.
                db.changePassword(databasePassword);
            }
        }
        // When every attempt fails, db is still null and is wrapped as-is.
        return new SQLCipherDatabase(db);
    }
}
