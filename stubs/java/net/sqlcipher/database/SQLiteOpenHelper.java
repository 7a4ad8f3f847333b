/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper: opens
 * context.getDatabasePath(name) through the stand-in SQLiteDatabase (platform SQLite, no
 * encryption) and runs onCreate/onUpgrade/onOpen by PRAGMA user_version, like the platform helper.
 */
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

public abstract class SQLiteOpenHelper {

    private final Context context;
    private final String name;
    private final SQLiteDatabase.CursorFactory factory;
    private final int newVersion;

    private SQLiteDatabase database = null;
    private boolean isInitializing = false;

    /**
     * name null means an in-memory database.
     */
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }
        this.context = context;
        this.name = name;
        this.factory = factory;
        this.newVersion = version;
    }

    /**
     * Returns the database already open for writing, whatever password is given; otherwise opens
     * it with this password. A wrong password throws SQLiteException and leaves nothing open.
     */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (database != null && database.isOpen() && !database.isReadOnly()) {
            return database;
        }
        if (isInitializing) {
            throw new IllegalStateException("getWritableDatabase called recursively");
        }

        boolean success = false;
        SQLiteDatabase db = null;
        try {
            isInitializing = true;
            if (name == null) {
                db = SQLiteDatabase.openOrCreateDatabase(":memory:", password, factory);
            } else {
                File file = context.getDatabasePath(name);
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                db = SQLiteDatabase.openOrCreateDatabase(file, password, factory);
            }

            int version = db.getVersion();
            if (version != newVersion) {
                if (version > newVersion) {
                    // A database whose stored version is newer always throws here. The SQLCipher
                    // and platform helpers instead pass this case to an overridable onDowngrade,
                    // whose default throws this same error. This stub has no such hook, so a
                    // subclass cannot handle a downgrade.
                    throw new SQLiteException("Can't downgrade database from version " + version + " to " + newVersion);
                }
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, version, newVersion);
                    }
                    db.setVersion(newVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            onOpen(db);
            success = true;
            return db;
        } finally {
            isInitializing = false;
            if (success) {
                if (database != null) {
                    try {
                        database.close();
                    } catch (Exception e) {
                        // the old handle is replaced either way
                    }
                }
                database = db;
            } else if (db != null) {
                db.close();
            }
        }
    }

    public synchronized void close() {
        if (isInitializing) {
            throw new IllegalStateException("Closed during initialization");
        }
        if (database != null && database.isOpen()) {
            database.close();
            database = null;
        }
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }
}
