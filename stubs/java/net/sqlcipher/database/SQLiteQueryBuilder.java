/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteQueryBuilder: delegates to
 * android.database.sqlite.SQLiteQueryBuilder on the platform database that the stand-in
 * SQLiteDatabase wraps, translating exceptions and cursors the same way.
 */
package net.sqlcipher.database;

import java.util.Map;

public class SQLiteQueryBuilder {

    private final android.database.sqlite.SQLiteQueryBuilder builder = new android.database.sqlite.SQLiteQueryBuilder();

    public SQLiteQueryBuilder() {
    }

    public void setTables(String inTables) {
        builder.setTables(inTables);
    }

    public void appendWhere(CharSequence inWhere) {
        builder.appendWhere(inWhere);
    }

    public void setProjectionMap(Map<String, String> columnMap) {
        builder.setProjectionMap(columnMap);
    }

    public net.sqlcipher.Cursor query(SQLiteDatabase db, String[] projectionIn, String selection,
            String[] selectionArgs, String groupBy, String having, String sortOrder) {
        return query(db, projectionIn, selection, selectionArgs, groupBy, having, sortOrder, null);
    }

    public net.sqlcipher.Cursor query(SQLiteDatabase db, String[] projectionIn, String selection,
            String[] selectionArgs, String groupBy, String having, String sortOrder, String limit) {
        try {
            return SQLiteCursor.wrap(builder.query(db.raw(), projectionIn, selection, selectionArgs,
                    groupBy, having, sortOrder, limit));
        } catch (RuntimeException e) {
            throw SQLiteDatabase.translate(e);
        }
    }
}
