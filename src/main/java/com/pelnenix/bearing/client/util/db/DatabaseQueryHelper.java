/*
 * Runs SQL reads, writes and small schema changes against the app's databases. Most calls pick the
 * database by a DBContext type or object and fetch a writable SQLiteDatabaseHolder from the
 * StorageManager singleton on every call. When that holder is itself an Android SQLiteDatabase,
 * the call goes through New Relic's SQLiteInstrumentation wrappers; otherwise it goes straight to
 * the holder. Caught SQLCipher or Android SQL exceptions are rethrown as DatabaseException.
 * Overloads without a context use EVENT, and resultsForQuery drains a raw-query cursor into
 * ContentValues and closes it. Static helpers cover LIKE escaping and reading boolean strings.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.CursorIndexOutOfBoundsException;
import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;

/**
 * The helper keeps no state besides TAG, because each method looks up its database again when
 * called, so one instance can serve any context.
 */
@Deprecated
public class DatabaseQueryHelper {

    /**
     * Log tag used by every CCLogger call in this class.
     */
    public static final String TAG = DatabaseQueryHelper.class.getSimpleName();

    /**
     * Uses the EVENT database with no bound arguments and no row cap.
     */
    public List<ContentValues> resultsForQuery(final String query) {
        return resultsForQuery(query, DBContext.DBContextType.EVENT);
    }

    public List<ContentValues> resultsForQuery(final String query, final DBContext.DBContextType dbContextType) {
        return resultsForQuery(query, (String[])null, dbContextType);
    }

    public List<ContentValues> resultsForQuery(final String query, final String[] selectionArgs, final DBContext.DBContextType dbContextType) {
        // A limit of -1 means every row is returned.
        return resultsForQuery(query, selectionArgs, dbContextType, -1);
    }
    
    /**
     * Runs a raw query and copies each row into its own ContentValues. The list is never null:
     * with no database the cursor is null, and the loop is skipped, so an empty list comes back.
     * The cursor is closed here, so callers never see it.
     */
    public List<ContentValues> resultsForQuery(final String query, final String[] selectionArgs, final DBContext.DBContextType dbContextType, final int limit) {
        final ArrayList<ContentValues> results = new ArrayList<>();
        Cursor cursor = null;
        
        try {
            cursor = cursorForRawQuery(query, selectionArgs, dbContextType);
            if(cursor != null) {
                // The cap is tested before moveToNext, so the cursor is not advanced once enough
                // rows are kept. For example, with limit 2 and rows {a}, {}, {b}, three rows are
                // read and two are kept.
                while((limit < 0 || results.size() < limit) && cursor.moveToNext()) {
                    final ContentValues cv = new ContentValues();
                    cursorRowToContentValues(cursor, cv);
                    // A row that produced no values is dropped and does not count toward the
                    // limit.
                    if(cv.size() > 0) {
                        results.add(cv);
                    }
                }
            }
        } catch (DatabaseException e) {
            // A DatabaseException is logged and swallowed, so the caller gets the rows copied
            // before the failure.
            CCLogger.error(TAG, "resultsForQuery: ", e.getLocalizedMessage(), e);
        } finally {
            // Runs even when copying a row throws, so the cursor is released on every path.
            if(cursor != null) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Builds a table query without HAVING; the limit is passed as SQL text, for example "10". The
     * caller owns the returned cursor and must close it; null is returned when no database exists
     * for the context.
     */
    public Cursor cursorForQuery(final String table,
                                 final String[] columns,
                                 final String selection,
                                 final String[] selectionArgs,
                                 final String groupBy,
                                 final String orderBy,
                                 final String limit, final DBContext.DBContextType dbContextType) throws DatabaseException {
        Cursor cursor = null;
        final SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContextType);
        try {
            if (db != null) {
                if ((Object) db instanceof SQLiteDatabase) {
                    cursor = SQLiteInstrumentation.query((SQLiteDatabase) (Object) db, table, columns, selection,
                            selectionArgs, groupBy, null, orderBy, limit);
                } else {
                    cursor = db.query(table, columns, selection, selectionArgs, groupBy, null, orderBy, limit);
                }
            }
            return cursor;
        } catch (SQLException | SQLiteException e) {
            throw new DatabaseException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Returns an open cursor the caller must close, or null when no database is available.
     * SQLCipher and Android SQLite errors are both rethrown as DatabaseException.
     */
    public Cursor cursorForRawQuery(final String query, final String[] selectionArgs, final DBContext.DBContextType dbContextType) {
        Cursor cursor = null;
        final SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContextType);
        try {
            if (db != null) {
                if ((Object) db instanceof SQLiteDatabase) {
                    cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) db, query, selectionArgs);
                } else {
                    cursor = db.rawQuery(query, selectionArgs);
                }
            }
            return cursor;
        } catch (SQLException | SQLiteException e) {
            throw new DatabaseException(e.getLocalizedMessage(), e);
        }
    }

    public Cursor cursorForRawQuery(final String query) {
        // This overload and the next two fill the missing context with EVENT and the missing
        // arguments with null.
        return cursorForRawQuery(query, null, DBContext.DBContextType.EVENT);
    }

    public Cursor cursorForRawQuery(final String query, final DBContext.DBContextType dbContextType) {
        return cursorForRawQuery(query, null, dbContextType);
    }

    public Cursor cursorForRawQuery(final String query, final String[] selectionArgs) {
        return cursorForRawQuery(query, selectionArgs, DBContext.DBContextType.EVENT);
    }

    /**
     * @return json array from query results
     */
    public QueryJSONArray jsonResultsForQuery(final String query) {
        return jsonResultsForQuery(query, DBContext.DBContextType.EVENT);
    }

    /**
     * @return json array from query results
     */
    public QueryJSONArray jsonResultsForQuery(final String query, final DBContext.DBContextType dbContextType) {
        // The query and context are handed to QueryJSONArray; no cursor is opened in this method.
        return new QueryJSONArray(query, dbContextType);
    }

    /**
     * Execute queries in transaction
     */
    public boolean executeInTransaction(final DBContext.DBContextType contextType, final DBTransaction transaction) {
        // The holder goes to the transaction as fetched, possibly null, and the transaction's own
        // result is returned.
        final SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(contextType);
        return transaction.run(db);
    }

    /**
     * Full query with DISTINCT and HAVING; the caller owns the returned cursor, which is null when
     * no database exists.
     */
    public Cursor query(final DBContext.DBContextType contextType, final boolean distinct, final String table, final String[] columns,
                        final String selection, final String[] selectionArgs, final String groupBy,
                        final String having, final String orderBy, final String limit) throws DatabaseException {

        Cursor cursor = null;
        final SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(contextType);

        try {
            if (db != null) {

                if ((Object) db instanceof SQLiteDatabase) {
                    cursor = SQLiteInstrumentation.query((SQLiteDatabase) (Object) db, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
                } else {
                    cursor = db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
                }
            }

        } catch (SQLException | android.database.SQLException e) {
            throw new DatabaseException(e.getLocalizedMessage(), e);
        }

        return cursor;
    }

    /**
     * Same as the previous query, but the database is chosen by a DBContext object instead of a
     * context type.
     */
    public Cursor query(final com.pelnenix.bearing.client.util.db.DBContext dbContext, final boolean distinct, final String table, final String[] columns,
                        final String selection, final String[] selectionArgs, final String groupBy,
                        final String having, final String orderBy, final String limit) throws DatabaseException {

        Cursor cursor = null;
        final SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContext);

        try {
            if (db != null) {

                if ((Object) db instanceof SQLiteDatabase) {
                    cursor = SQLiteInstrumentation.query((SQLiteDatabase) (Object) db, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
                } else {
                    cursor = db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
                }
            }

        } catch (SQLException | android.database.SQLException e) {
            throw new DatabaseException(e.getLocalizedMessage(), e);
        }

        return cursor;
    }

    /**
     * Query the given table, returning a {@link Cursor} over the result set.
     *
     * @param table         The table name to compile the query against.
     * @param columns       A list of which columns to return. Passing null will
     *                      return all columns, which is discouraged to prevent reading data from
     *                      storage that isn't going to be used.
     * @param selection     A filter declaring which rows to return, formatted as an
     *                      SQL WHERE clause (excluding the WHERE itself). Passing null will return
     *                      all rows for the given table.
     * @param groupBy       A filter declaring how to group rows, formatted as an SQL
     *                      GROUP BY clause (excluding the GROUP BY itself). Passing null will cause
     *                      the rows to not be grouped.
     * @param orderBy       How to order the rows, formatted as an SQL ORDER BY clause
     *                      (excluding the ORDER BY itself). Passing null will use the default sort
     *                      order, which may be unordered.
     * @return A {@link Cursor} object, which is positioned before the first entry. Note that
     * {@link Cursor}s are not synchronized, see the documentation for more details.
     * @see Cursor
     */
    public Cursor query(final DBContext.DBContextType dbContextType, final String table, final String[] columns,
                        final String selection, final String[] selectionArgs, final String groupBy,
                        final String having, final String orderBy) throws DatabaseException {

        // Non-distinct and without a limit, so every matching row is returned.
        return query(dbContextType, false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    /**
     * Returns the new row id from the insert. The conflict algorithm is passed through unchanged
     * to the chosen database call.
     */
    public long insertWithOnConflict(final DBContext.DBContextType dbContextType, final String table, final String nullColumnHack, final ContentValues initialValues,
                                     final int conflictAlgorythm) throws DatabaseException {
        final SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContextType);
        try {
            if (db != null) {
                if ((Object) db instanceof SQLiteDatabase) {
                    return SQLiteInstrumentation.insertWithOnConflict((SQLiteDatabase) (Object) db, table, nullColumnHack, initialValues, conflictAlgorythm);
                }
                return db.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorythm);
            }
        } catch (SQLException | SQLiteException e) {
            throw new DatabaseException(e.getLocalizedMessage(), e);
        }
        // Reached only when no database exists for the context, so -1 also signals that case.
        return -1;
    }

    /**
     * Only SQLCipher's SQLException is rewrapped here; an Android SQLiteException from the
     * instrumented path propagates unchanged.
     */
    public long insertOrThrow(final DBContext.DBContextType dbContextType, final String table, final String nullColumnHack, final ContentValues initialValues) throws DatabaseException {
        final SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContextType);
        try {
            if (db != null) {
                if ((Object) db instanceof SQLiteDatabase) {
                    return SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) db, table, nullColumnHack, initialValues);
                }
                return db.insertOrThrow(table, nullColumnHack, initialValues);
            }
        } catch (SQLException e) {
            throw new DatabaseException(e.getLocalizedMessage(), e);
        }
        return -1;
    }

    /**
     * Builds an IN filter with one placeholder per value; for column "id" and size 3 it returns
     * "id IN (?,?,?)".
     */
    private String buildWhereClause(final String column, final int size) {
        String clause;
        if (size == 0) {
            clause = "";
        } else {
            final StringBuilder builder = new StringBuilder(column)
                    .append(" IN (");
            for (int i = 0; i < size; i++) {
                builder.append("?,");
            }
            // Drops the trailing comma left by the loop before closing the parenthesis.
            clause = builder.toString().substring(0, builder.toString().length() - 1) + ")";
        }
        return clause;
    }

    public void delete(final DBContext.DBContextType dbContextType, final String tableName, final String columnName, final List<String> list) throws DatabaseException {
        // An empty list is only logged, so no delete runs without a filter.
        if (list.isEmpty()) {
            CCLogger.warn(TAG, "delete: ", "called to delete without where filter. ignoring.");
        } else {
            final String whereClause = buildWhereClause(columnName, list.size());
            // Values are bound in list order, matching the placeholders built for the same size.
            delete(dbContextType, tableName, whereClause, list.toArray(new String[list.size()]));
        }
    }

    public int deleteAll(final DBContext.DBContextType dbContextType, final String tableName) {
        // A null where clause removes every row of the table; the number of deleted rows is
        // returned.
        return delete(dbContextType, tableName, null, (String[]) null);
    }

    /**
     * Returns the number of deleted rows, or 0 when no database exists for the context.
     */
    public int delete(final DBContext.DBContextType dbContextType, final String table, final String whereClause, final String[] whereArgs) throws DatabaseException {
        final SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContextType);
        try {
            if (db != null) {
                if ((Object) db instanceof SQLiteDatabase) {
                    return SQLiteInstrumentation.delete((SQLiteDatabase) (Object) db, table, whereClause, whereArgs);
                }
                return db.delete(table, whereClause, whereArgs);
            }
            return 0;
        } catch (SQLException | SQLiteException e) {
            throw new DatabaseException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Returns the number of updated rows, or 0 when no database exists for the context.
     */
    public int update(final DBContext.DBContextType dbContextType, final String table, final ContentValues values, final String whereClause, final String[] whereArgs) throws DatabaseException {
        final SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContextType);
        try {
            if (db != null) {
                if ((Object) db instanceof SQLiteDatabase) {
                    return SQLiteInstrumentation.update((SQLiteDatabase) (Object) db, table, values, whereClause, whereArgs);
                }
                return db.update(table, values, whereClause, whereArgs);
            }
            return 0;
        } catch (SQLException | SQLiteException e) {
            throw new DatabaseException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Same as the previous update, but the database is chosen by a DBContext object.
     */
    public int update(final com.pelnenix.bearing.client.util.db.DBContext dbContext, final String table, final ContentValues values, final String whereClause, final String[] whereArgs) throws DatabaseException {
        final SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContext);
        try {
            if (db != null) {
                if ((Object) db instanceof SQLiteDatabase) {
                    return SQLiteInstrumentation.update((SQLiteDatabase) (Object) db, table, values, whereClause, whereArgs);
                }
                return db.update(table, values, whereClause, whereArgs);
            }
            return 0;
        } catch (SQLException | SQLiteException e) {
            throw new DatabaseException(e.getLocalizedMessage(), e);
        }
    }

    public void execSQL(final String sql) {
        // Runs against the EVENT database.
        execSQL(DBContext.DBContextType.EVENT, sql);
    }

    /**
     * Runs a statement with no result rows. Only SQLCipher's SQLException is rewrapped; Android
     * SQLite errors propagate as they are.
     */
    public void execSQL(final DBContext.DBContextType dbContextType, final String sql) throws SQLException {
        final SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContextType);
        try {
            if (db != null) {
                if ((Object) db instanceof SQLiteDatabase) {
                    SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) db, sql);
                } else {
                    db.execSQL(sql);
                }
            }
        } catch (SQLException e) {
            throw new DatabaseException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Copies the cursor's current row; the caller must already have moved the cursor onto a row.
     */
    public static void cursorRowToContentValues(final Cursor cursor, final ContentValues values) throws DatabaseException {
        // For a null, closed or empty cursor, nothing is copied and values is left as it was; in
        // resultsForQuery, such a row ends up empty and is dropped.
        if (cursor != null && !cursor.isClosed() && cursor.getCount() != 0) {
            try {
                // SQLCipher cursors need SQLCipher's DatabaseUtils; any other cursor uses
                // Android's version.
                if (cursor instanceof net.sqlcipher.Cursor) {
                    DatabaseUtils.cursorRowToContentValues((net.sqlcipher.Cursor) cursor, values);
                } else {
                    android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
                }
            } catch (SQLException e) {
                throw new DatabaseException(e.getLocalizedMessage(), e);
            } catch (CursorIndexOutOfBoundsException | IllegalStateException e) {
                CCLogger.warn(TAG, "cursorRowToContentValues: attempting to load list while cursor is invalid. e=", e.getLocalizedMessage());
                throw new DatabaseException(String.format("%s", e.getLocalizedMessage()), e);
            }
        } else {
            CCLogger.error(TAG, "cursorRowToContentValues: cursor null or invalid. cursor=" + cursor);
        }
    }

    /**
     * Recreates a feed table in the EVENT database. Dropping first discards any rows already in a
     * table of that name. The table name is concatenated into the SQL, so it must be a valid
     * identifier.
     */
    public void createFeedItemTable(final String tableName) {

        final String DROP_FEED_TABLE = "DROP TABLE IF EXISTS " + tableName;
        execSQL(DBContext.DBContextType.EVENT, DROP_FEED_TABLE);

        // pk is the auto-increment key; oid and verb are the only columns declared NOT NULL.
        final String CREATE_FEED_TABLE = "CREATE TABLE " + tableName + " (" +
                "pk INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "`oid` varchar(255) NOT NULL, " +
                "`verb` varchar(20) NOT NULL, " +
                "`published` datetime, " +
                "`actor` text, " +
                "`object` text, " +
                "`target` text, " +
                "`created_at` datetime, " +
                "`updated_at` datetime, " +
                "`updated_by` varchar(255), " +
                "`last_sync` datetime)";

        execSQL(DBContext.DBContextType.EVENT, CREATE_FEED_TABLE);
    }

    /**
     * Add column is_linkedin_connection to contacts table if it doesn't exist
     */
    public void alterContactsTable() {
        alterTable("contacts", "is_linkedin_connection", "boolean DEFAULT ('f')");
    }

    public void alterAttendeesTable() {
        // Adds an ident column to attendees when it is missing.
        alterTable("attendees", "ident", "varchar(255)");
    }
    
    private void alterTable(String tableName, String columnName, String columnDef) {
        final String PRAGMA = "PRAGMA table_info(`" + tableName + "`)";
        boolean exists = false;
        Cursor cursor = null;
        try {
            cursor = cursorForRawQuery(PRAGMA);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // In table_info rows, index 1 holds the column name.
                    String columnNameFromCursor = cursor.getString(1);
                    if (columnName.equals(columnNameFromCursor)) {
                        exists = true;
                        break;
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            // Closed before any ALTER runs, so the read cursor is not left open.
            if (cursor != null) {
                cursor.close();
            }
        }

        if (!exists) {
            CCLogger.warn(TAG, "alterTable", "Adding missing column '" + columnName + "' - the event may be out of date and likely needs to be rebuilt.");
            // The column name is backquoted, and the definition is appended as given, for example
            // "boolean DEFAULT ('f')".
            final String ADD_LINKEDIN_CONNECTION_COLUMN = "ALTER TABLE " + tableName + " ADD COLUMN `" + columnName + "` " + columnDef;
            if ((Object) this instanceof SQLiteDatabase) {
                SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) this, ADD_LINKEDIN_CONNECTION_COLUMN);
            } else {
                execSQL(ADD_LINKEDIN_CONNECTION_COLUMN);
            }
        }
    }
    
    /**
     * Looks the name up in sqlite_master as a bound argument, through the StorageManager's own
     * helper. Because resultsForQuery logs errors and returns an empty list, a failed lookup reads
     * as false.
     */
    public boolean isTableExists(final String tableName, final DBContext.DBContextType dbContextType) {
        final String query = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
        final List<ContentValues> list = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(query, new String[]{tableName}, dbContextType);
        return list != null && list.size() > 0;
    }

    public static String getBoundedLikeStatement() {
        // Pairs with getBoundedLikeValue: the value is bound to the "?", and '|' is declared as
        // the escape character.
        return " LIKE ? ESCAPE '|'";
    }

    public static String getBoundedLikeValue(final String searchText) {
        // Wraps the escaped text in '%' so it matches anywhere in the column.
        return '%' + escapeForLike(searchText) + '%';
    }

    private static String escapeForLike(final String str) {
        // The '|' characters are doubled first; if '%' were escaped first, its new '|' would be
        // doubled as well. For example, "5%_a|b" becomes "5|%|_a||b".
        return str.replace("|", "||").replace("%", "|%").replace("_", "|_");
    }

    /**
     * Converts a string that came out of the database as a boolean value to an actual boolean.
     * A single-character value is true only if it is "1" or "t" (case-insensitive); longer
     * values are parsed with {@link Boolean#parseBoolean(String)}.
     *
     * @param value A string representing a boolean value coming from the database
     * @return True or false depending on what the passed "value" meant. Empty or null values are false
     */
    public static boolean convertStringToBoolean(final String value) {
        boolean returnValue = false;
        if (!TextUtils.isEmpty(value)) {
            // For example, "T" gives true and "y" gives false; "TRUE" gives true, while "yes"
            // gives false.
            if (value.length() == 1) {
                if (value.equalsIgnoreCase("1") || value.equalsIgnoreCase("t")) {
                    returnValue = true;
                }
            } else if (Boolean.parseBoolean(value)) {
                returnValue = true;
            }
        }
        return returnValue;
    }
}
