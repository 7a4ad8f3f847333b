/*
 * Collects table, projection-map and WHERE settings in an SQLCipher SQLiteQueryBuilder, then runs
 * queries against the handle given at construction. Setters must be called before query, because
 * each query reads the builder's current state. A query failure caused by SQLiteException or
 * IllegalStateException is logged and returned as a null cursor.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.database.Cursor;

import com.pelnenix.util.CCLogger;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class SQLCipherQueryBuilder implements SQLiteQueryBuilderHolder {

    public static final String TAG = SQLCipherQueryBuilder.class.getSimpleName();

    /**
     * One builder per instance, and its settings accumulate: repeated appendWhere calls extend the
     * same WHERE text for every later query.
     */
    private SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    private SQLiteDatabase db = null;

    public SQLCipherQueryBuilder (SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public void appendWhere(CharSequence inWhere) {
        builder.appendWhere(inWhere);
    }

    @Override
    public Cursor query(String[] projectionIn, String selection,
            String[] selectionArgs, String groupBy, String having,
            String sortOrder) {
        Cursor cursor = null;
        try {
            // db is passed on each call, so a closed or null handle shows up here as a caught
            // exception or a propagated one, depending on its type.
            cursor = builder.query(db, projectionIn, selection, selectionArgs, groupBy, having, sortOrder);
        } catch (SQLiteException|IllegalStateException e) {
            CCLogger.error(TAG, "query", "query failed", e);
        }

        return cursor;
    }

    @Override
    public Cursor query(String[] projectionIn, String selection,
            String[] selectionArgs, String groupBy, String having,
            String sortOrder, String limit) {
        Cursor cursor = null;
        try {
            // The same as the six-argument form, except that limit adds a LIMIT clause.
            cursor = builder.query(db, projectionIn, selection, selectionArgs, groupBy, having, sortOrder, limit);
        } catch (SQLiteException|IllegalStateException e) {
            CCLogger.error(TAG, "query", "query failed", e);
        }

        return cursor;
    }

    @Override
    public void setProjectionMap(Map<String, String> columnMap) {
        builder.setProjectionMap(columnMap);

    }

    @Override
    public void setTables(String inTables) {
        builder.setTables(inTables);

    }
}
