/*
 * Wraps an SQLCipher database handle behind the SQLiteDatabaseHolder interface, so callers use an
 * encrypted database through one set of calls. Most methods first check that the handle is
 * non-null and otherwise return a neutral value (0, null, false, or true for read-only) instead of
 * throwing. Writes and execSQL go through SQLiteInstrumentation when the held object is an
 * android.database.sqlite.SQLiteDatabase, and straight to the SQLCipher object otherwise.
 * rawQuery, the nine-argument query and update log some library exceptions through CCLogger and
 * return null or 0, so callers must treat those results as possible failures.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.Arrays;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class SQLCipherDatabase implements SQLiteDatabaseHolder {

    /**
     * The wrapped handle. It may be null, and the guarded methods treat null as "no database
     * held".
     */
    private SQLiteDatabase db = null;

    public SQLCipherDatabase(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public Object get() {
        return this.db;
    }

    @Override
    public boolean isOpen() {
        return (this.db != null) && this.db.isOpen();
    }

    @Override
    public boolean isReadOnly() {
        // A missing handle counts as read-only, so a caller that checks this before writing skips
        // the write when no database is held.
        return (this.db == null) || this.db.isReadOnly();
    }

    @Override
    public void close() {
        if (this.db != null) {
            this.db.close();
        }
    }

    @Override
    public void execSQL(String sql) {
        if (this.db != null) {
            // The cast through Object lets the compiler accept an instanceof test between the
            // SQLCipher type and android's SQLiteDatabase. The same dispatch is repeated in the
            // write methods below.
            if (!((Object) this.db instanceof android.database.sqlite.SQLiteDatabase)) {
                this.db.execSQL(sql);
            } else {
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) this.db, sql);
            }
        }
    }

    @Override
    public void updatePassword(String  newPassword) {
        if (this.db != null) {
            // Re-keys the encrypted database with the new password through SQLCipher's
            // changePassword. With no handle nothing happens, and the caller gets no error.
            this.db.changePassword(newPassword);
        }
    }

    @Override
    public void beginTransaction() {
        // With no handle, all three transaction calls do nothing. Otherwise callers pair
        // beginTransaction with endTransaction, and calling setTransactionSuccessful in between is
        // what commits the work.
        if (this.db != null) {
            this.db.beginTransaction();
        }
    }

    @Override
    public void setTransactionSuccessful() {
        if (this.db != null) {
            this.db.setTransactionSuccessful();
        }
    }

    @Override
    public void endTransaction() {
        if (this.db != null) {
            this.db.endTransaction();
        }
    }

    @Override
    public void yieldIfContendedSafely() {
        this.db.yieldIfContendedSafely();
    }

    @Override
    public boolean inTransaction() {
        return (this.db != null) && this.db.inTransaction();
    }

    @Override
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        // Holds the row ID returned by the insert, not a row count. It stays 0 when no handle is
        // held, and insert errors propagate because nothing is caught here.
        long rows = 0;
        if (this.db != null) {
            if (!((Object) this.db instanceof android.database.sqlite.SQLiteDatabase)) {
                rows = this.db.insertOrThrow(table, nullColumnHack, values);
            } else {
                rows = SQLiteInstrumentation.insertOrThrow((android.database.sqlite.SQLiteDatabase) (Object) this.db, table, nullColumnHack, values);
            }
        }
        return rows;
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        // The number of rows deleted. It is 0 both when nothing matched and when no handle is
        // held.
        int rows = 0;
        if (this.db != null) {
            if (!((Object) this.db instanceof android.database.sqlite.SQLiteDatabase)) {
                rows = this.db.delete(table, whereClause, whereArgs);
            } else {
                rows = SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) this.db, table, whereClause, whereArgs);
            }
        }
        return rows;
    }

    @Override
    public Cursor query(String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having,
            String orderBy, String limit) {
        if (!((Object) this instanceof android.database.sqlite.SQLiteDatabase)) {
            // Delegates to the nine-argument query with distinct set to false, so that method's
            // null check and error logging apply.
            return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } else {
            return SQLiteInstrumentation.query((android.database.sqlite.SQLiteDatabase) (Object) this, false, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }
    }

    @Override
    public Cursor query(String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having,
            String orderBy) {
        if (!((Object) this instanceof android.database.sqlite.SQLiteDatabase)) {
            // A null limit adds no LIMIT clause; otherwise this is the same delegation as the
            // eight-argument form.
            return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
        } else {
            return SQLiteInstrumentation.query((android.database.sqlite.SQLiteDatabase) (Object) this, false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
        }
    }

    @Override
    public Cursor rawQuery(String sql, String[] args) {
        // Null is returned both when no handle is held and when SQLCipher throws. The exception is
        // logged rather than rethrown, so callers must null-check the cursor.
        Cursor cursor = null;

        if (this.db != null) {
            try {
                cursor = this.db.rawQuery(sql, args);
            } catch (SQLiteException|IllegalStateException e) {
                CCLogger.error(getClass().getSimpleName(), "rawQuery", "rawQuery failed", e);
            }
        }
        return cursor;
    }

    @Override
    public Cursor query(boolean distinct, String table, String[] columns,
            String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy, String limit) {
        Cursor cursor = null;

        // Only IllegalArgumentException and IllegalStateException are caught here; any other
        // exception reaches the caller.
        try {
            if (this.db != null) {
                cursor = this.db.query(distinct, table, columns, selection,
                        selectionArgs, groupBy, having, orderBy, limit);
            }
        } catch (IllegalArgumentException|IllegalStateException e) {
            // Logs every query argument, rendering arrays with Arrays.toString and null arrays as
            // "null", so the failing call can be rebuilt from the log alone.
            CCLogger.error(getClass().getSimpleName(), "query",
                    "Illegal argument or state - distinct = " + distinct + ", table = " + table + ", columns = " + (columns != null ? Arrays.toString(columns) : columns) + ", selection = "
                            + selection + ", selectionArgs = " + (selectionArgs != null ? Arrays.toString(selectionArgs) : selectionArgs) + ", groupBy = "
                            + groupBy + ", having = " + having + ", orderBy = " + orderBy + ", limit = " + limit, e);
        }

        return cursor;
    }

    @Override
    public int update(String table, ContentValues values, String whereClause,
            String[] whereArgs) {
        // On SQLiteException the count stays 0, the same result as an update that matched no rows.
        int rows = 0;
        if (this.db != null) {
            try {
                if (!((Object) this.db instanceof android.database.sqlite.SQLiteDatabase)) {
                    rows = this.db.update(table, values, whereClause, whereArgs);
                } else {
                    rows = SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) this.db, table, values, whereClause,
                            whereArgs);
                }
            } catch (SQLiteException e) {
                CCLogger.error(SQLCipherDatabase.class.getSimpleName(), "update", "Error updating database table " + table + ".  Error: ", e);
            }
        }
        return rows;
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues values) {
        // The row ID of the new row, which the insert API reports as -1 on failure. It is 0 only
        // when no handle is held.
        long rows = 0;
        if (this.db != null) {
            if (!((Object) this.db instanceof android.database.sqlite.SQLiteDatabase)) {
                rows = this.db.insert(table, nullColumnHack, values);
            } else {
                rows = SQLiteInstrumentation.insert((android.database.sqlite.SQLiteDatabase) (Object) this.db, table, nullColumnHack, values);
            }
        }

        return rows;
    }

    @Override
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm) {
        // conflictAlgorithm is passed through unchanged, and the result is a row ID just as in
        // insert.
        long rows = 0;
        if (this.db != null) {
            if (!((Object) this.db instanceof android.database.sqlite.SQLiteDatabase)) {
                rows = this.db.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
            } else {
                rows = SQLiteInstrumentation.insertWithOnConflict((android.database.sqlite.SQLiteDatabase) (Object) this.db, table, nullColumnHack, initialValues,
                        conflictAlgorithm);
            }
        }
        return rows;
    }

    @Override
    public SQLiteQueryBuilderHolder getSQLiteQueryBuilder() {
        // A new builder is created on every call, and each one shares this wrapper's handle, so
        // its queries reach the same database and stop working once close() has run.
        return new SQLCipherQueryBuilder(this.db);
    }

}
