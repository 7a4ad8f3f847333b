/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase: delegates to
 * android.database.sqlite; no encryption on a JVM. The platform class is final, so this wraps one.
 *
 * Every call translates the platform's exceptions into SQLCipher's: SQLiteDiskIOException to
 * net.sqlcipher.database.SQLiteDiskIOException, any other android SQLiteException to
 * net.sqlcipher.database.SQLiteException, any other android.database.SQLException to
 * net.sqlcipher.SQLException. Cursors are net.sqlcipher.Cursor wrappers that do the same.
 *
 * Keys: the file is not encrypted, but the key it was created (or re-keyed) with is remembered as a
 * hash in the file's own header (PRAGMA application_id; 0 = no key), so it travels with copies of
 * the file. Opening a file that already has content with a different key fails with
 * SQLiteException("file is not a database"), as SQLCipher does. A file that is not a plain SQLite
 * database (for example one really encrypted by SQLCipher) cannot be opened.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseErrorHandler;

import java.io.File;

public class SQLiteDatabase {

    public static final int OPEN_READWRITE = 0x00000000;
    public static final int OPEN_READONLY = 0x00000001;
    public static final int NO_LOCALIZED_COLLATORS = 0x00000010;
    public static final int CREATE_IF_NECESSARY = 0x10000000;

    /**
     * Only ever passed as null by the app; a factory given here is not used.
     */
    public interface CursorFactory {
    }

    /**
     * Keeps a file the platform reports as corrupt; the platform default would delete it.
     */
    private static final DatabaseErrorHandler KEEP_FILE_ON_CORRUPTION = new DatabaseErrorHandler() {
        @Override
        public void onCorruption(android.database.sqlite.SQLiteDatabase dbObj) {
        }
    };

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * SQLCipher loads its native libraries here; the platform SQLite needs nothing.
     */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
        return openDatabase(path, password, factory, CREATE_IF_NECESSARY);
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return openOrCreateDatabase(file.getPath(), password, factory);
    }

    /**
     * Opens the file at path with the platform flags of the same values; password null or "" means
     * no key.
     */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        File file = new File(path);
        boolean isNew = ":memory:".equals(path) || !file.exists() || file.length() == 0;
        android.database.sqlite.SQLiteDatabase raw;
        try {
            raw = android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags, KEEP_FILE_ON_CORRUPTION);
        } catch (RuntimeException e) {
            throw translate(e);
        }
        boolean keyAccepted = false;
        try {
            checkKey(raw, password, isNew);
            keyAccepted = true;
        } catch (RuntimeException e) {
            throw translate(e);
        } finally {
            if (!keyAccepted) {
                raw.close();
            }
        }
        return new SQLiteDatabase(raw);
    }

    /**
     * 0 for no key, otherwise a non-zero hash of the key.
     */
    static int keyTag(String password) {
        if (password == null || password.length() == 0) {
            return 0;
        }
        int hash = password.hashCode();
        return hash != 0 ? hash : 1;
    }

    /**
     * isNew: the file did not exist or was empty before this open; it takes the key it is first
     * opened with.
     */
    private static void checkKey(android.database.sqlite.SQLiteDatabase raw, String password, boolean isNew) {
        int wanted = keyTag(password);
        int stored = (int) android.database.DatabaseUtils.longForQuery(raw, "PRAGMA application_id", null);
        if (stored == wanted) {
            return;
        }
        if (isNew && stored == 0 && !raw.isReadOnly()) {
            setKeyTag(raw, wanted);
            return;
        }
        throw new SQLiteException("file is not a database");
    }

    private static void setKeyTag(android.database.sqlite.SQLiteDatabase raw, int tag) {
        // A pragma value cannot be bound as a parameter; tag is an int computed here.
        raw.execSQL("PRAGMA application_id = " + tag);
    }

    /**
     * Returns e as SQLCipher's exception type when it is one of the platform's SQL exceptions,
     * otherwise e itself.
     */
    static RuntimeException translate(RuntimeException e) {
        net.sqlcipher.SQLException translated;
        if (e instanceof android.database.sqlite.SQLiteDiskIOException) {
            translated = new SQLiteDiskIOException(e.getMessage());
        } else if (e instanceof android.database.sqlite.SQLiteException) {
            translated = new SQLiteException(e.getMessage());
        } else if (e instanceof android.database.SQLException) {
            translated = new net.sqlcipher.SQLException(e.getMessage());
        } else {
            return e;
        }
        translated.initCause(e);
        return translated;
    }

    /**
     * The wrapped platform database, for the query builder and the open helper.
     */
    android.database.sqlite.SQLiteDatabase raw() {
        return db;
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public boolean isReadOnly() {
        return db.isReadOnly();
    }

    public void close() {
        try {
            db.close();
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public int getVersion() {
        try {
            return db.getVersion();
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public void setVersion(int version) {
        try {
            db.setVersion(version);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public void execSQL(String sql) throws net.sqlcipher.SQLException {
        try {
            db.execSQL(sql);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    /**
     * Re-keys the file: later opens must use the new password (null or "" removes the key).
     */
    public void changePassword(String password) throws SQLiteException {
        if (!db.isOpen()) {
            throw new SQLiteException("database not open");
        }
        try {
            // A null password writes tag 0, so later opens need no key. SQLCipher's changePassword
            // does nothing for null and keeps the old key.
            setKeyTag(db, keyTag(password));
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public void beginTransaction() {
        try {
            db.beginTransaction();
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public void setTransactionSuccessful() {
        try {
            db.setTransactionSuccessful();
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public void endTransaction() {
        try {
            db.endTransaction();
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public boolean inTransaction() {
        try {
            return db.inTransaction();
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public boolean yieldIfContendedSafely() {
        try {
            return db.yieldIfContendedSafely();
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    /**
     * Returns the new row id, or -1 when the insert fails (the error is logged, not thrown).
     */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return db.insert(table, nullColumnHack, values);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws net.sqlcipher.SQLException {
        try {
            return db.insertOrThrow(table, nullColumnHack, values);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm) {
        try {
            return db.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return db.delete(table, whereClause, whereArgs);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return SQLiteCursor.wrap(db.rawQuery(sql, selectionArgs));
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public net.sqlcipher.Cursor query(boolean distinct, String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        try {
            return SQLiteCursor.wrap(db.query(distinct, table, columns, selection, selectionArgs,
                    groupBy, having, orderBy, limit));
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }
}
