/*
 * Builds SELECTs over one or more tables and runs them against the database that created the
 * builder, returning a platform Cursor.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.database.Cursor;

import java.util.Map;

/**
 * Query builder over a {@link SQLiteDatabaseHolder}, for joins and projection maps. Implemented by
 * {@link SQLCipherQueryBuilder}.
 */
public interface SQLiteQueryBuilderHolder {

    void appendWhere(CharSequence inWhere);

    void setTables(String inTables);

    void setProjectionMap(Map<String, String> columnMap);

    Cursor query(String[] projectionIn, String selection, String[] selectionArgs,
            String groupBy, String having, String sortOrder);

    /**
     * Same as the six-argument query, plus a limit string.
     */
    Cursor query(String[] projectionIn, String selection, String[] selectionArgs,
            String groupBy, String having, String sortOrder, String limit);
}
