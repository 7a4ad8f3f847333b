/*
 * Declares the database operations the app calls, such as raw SQL, re-keying, transactions, row
 * inserts, updates and deletes, and queries that return platform Cursors. Callers depend on this
 * type and not on the library object that get() exposes. Query builders for joins come from
 * getSQLiteQueryBuilder and are bound to the same database.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * The database API the app uses, independent of the library that opens the file. Implemented by
 * {@link SQLCipherDatabase}.
 */
public interface SQLiteDatabaseHolder {

    /**
     * Returns the wrapped library database object, which may be null.
     */
    Object get();

    boolean isOpen();

    boolean isReadOnly();

    void close();

    /**
     * Returns nothing, so statements whose rows are needed go through query or rawQuery instead.
     */
    void execSQL(String sql);

    /**
     * Re-keys the open database with a new password.
     */
    void updatePassword(String newPassword);

    /**
     * Used together with setTransactionSuccessful and endTransaction: begin, do the work, mark it
     * successful, then end, with the end call in a finally block so that a failing step still
     * closes the transaction.
     */
    void beginTransaction();

    void setTransactionSuccessful();

    void endTransaction();

    void yieldIfContendedSafely();

    boolean inTransaction();

    /**
     * The three insert forms share table, nullColumnHack and values and each returns a long; only
     * insertWithOnConflict takes a conflict algorithm.
     */
    long insertOrThrow(String table, String nullColumnHack, ContentValues values);

    long insert(String table, String nullColumnHack, ContentValues values);

    long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm);

    int delete(String table, String whereClause, String[] whereArgs);

    int update(String table, ContentValues values, String whereClause, String[] whereArgs);

    Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy);

    Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit);

    Cursor query(boolean distinct, String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having, String orderBy, String limit);

    Cursor rawQuery(String sql, String[] args);

    /**
     * Returns a new query builder bound to this database.
     */
    SQLiteQueryBuilderHolder getSQLiteQueryBuilder();
}
