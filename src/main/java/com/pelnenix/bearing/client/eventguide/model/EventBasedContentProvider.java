/*
 * Base ContentProvider that maps query, insert, update and delete onto the one table a subclass
 * names. The first URI path segment names an event, and a database is used only when it matches
 * the current event database. Otherwise query returns null and update or delete return 0. Writes
 * notify observers of the URI. applyBatch runs its operations in one transaction, silencing
 * per-operation notifications and sending one afterwards.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteException;

/**
 * Any class that has event specific information that can be queried Implement this to provide an
 * abstraction of how to query the database.  Concretely implement the query
 * functions and use the provided ContentResolver directly.
 *
 */
public abstract class EventBasedContentProvider extends ContentProvider {

    private static final String TAG = EventBasedContentProvider.class.getSimpleName();

    /**
     * False only while applyBatch is running its operations.
     */
    private boolean notificationsAllowed;

    /**
     * @param authority of content provider
     * @param event     database to be searched.
     * @param table     to be searched
     * @return uri builder containing the event and table path segments
     */
    protected static Uri.Builder getUri(final String authority, final String event, final String table) {
        return new Uri.Builder().scheme("content")
                          .authority(authority).appendPath(event).appendPath(table);
    }

    @Override
    public boolean onCreate() {
        notificationsAllowed = true;
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * queries the table of this provider for the rows that match the provided where clause
     *
     * @param uri
     * @param projection
     * @param whereClause
     * @param whereArgs
     * @param sortOrder
     * @return rows matching where clause
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String whereClause,
            final String[] whereArgs, final String sortOrder) {

        // The where clause is used as given here, without whereClauseForUri. A SQLiteException is
        // logged and null is returned.
        try {
            SQLiteDatabaseHolder sqLiteDatabaseHolder = getWritableDatabase(uri);
            if(sqLiteDatabaseHolder != null) {
                SQLiteQueryBuilderHolder qb = sqLiteDatabaseHolder.getSQLiteQueryBuilder();
                qb.setTables(getTableName());
                Cursor cursor = qb.query(projection, whereClause, whereArgs,
                                         null, null, sortOrder);
                // Tying the cursor to the URI lets notifyChange on that URI reach observers of
                // this cursor.
                if ((cursor != null) && (getContext()!= null)) {
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
                return cursor;
            }
        } catch (SQLiteException e) {
            CCLogger.error(TAG, "query", "Can not access target table.", e);
        }
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {

        final SQLiteDatabaseHolder sqLiteDatabaseHolder = getWritableDatabase(uri);
        if(sqLiteDatabaseHolder != null) {
            String tableName = getTableName();
            // When the holder is a SQLiteDatabase the instrumented static call is used, and
            // otherwise the holder's own method. CONFLICT_REPLACE replaces an existing row whose
            // key conflicts.
            long insertResult = (Object) sqLiteDatabaseHolder instanceof SQLiteDatabase ? SQLiteInstrumentation.insertWithOnConflict((SQLiteDatabase) (Object) sqLiteDatabaseHolder, tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE) : sqLiteDatabaseHolder.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // -1 means the insert failed, and observers are notified only on success.
            if (insertResult != -1) {
                notifyChange(uri);
            }
        }
        return Uri.withAppendedPath(uri, values.getAsString(getOidColumn()));
    }

    @Override
    public int delete(final Uri uri, final String where, final String[] whereArgs) {

        int result = 0;
        final SQLiteDatabaseHolder sqLiteDatabaseHolder = getWritableDatabase(uri);
        if(sqLiteDatabaseHolder != null) {
            // Subclasses can narrow the where clause using the URI before the delete runs.
            final String whereClause = whereClauseForUri(uri, where);
            String tableName = getTableName();
            result = (Object) sqLiteDatabaseHolder instanceof SQLiteDatabase ? SQLiteInstrumentation.delete((SQLiteDatabase) (Object) sqLiteDatabaseHolder, tableName, whereClause, whereArgs) : sqLiteDatabaseHolder.delete(tableName, whereClause, whereArgs);
            // Observers are notified even when no row was deleted.
            notifyChange(uri);
        }
        return result;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String whereClause,
            final String[] whereArgs) {

        int result = 0;
        final SQLiteDatabaseHolder sqLiteDatabaseHolder = getWritableDatabase(uri);
        if(sqLiteDatabaseHolder != null) {
            final String where = whereClauseForUri(uri, whereClause);
            String tableName = getTableName();
            result = (Object) sqLiteDatabaseHolder instanceof SQLiteDatabase ? SQLiteInstrumentation.update((SQLiteDatabase) (Object) sqLiteDatabaseHolder, tableName, values, where, whereArgs) : sqLiteDatabaseHolder.update(tableName, values, where, whereArgs);
            notifyChange(uri);
        }
        return result;
    }

    /**
     * By default the caller's clause passes through unchanged. Overrides may reject a URI by
     * throwing IllegalArgumentException.
     */
    protected String whereClauseForUri(Uri uri, String whereClause) throws IllegalArgumentException{
        //default is to use the passed in the where clause.
        return whereClause;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {

        ContentProviderResult[] result = null;
        // An empty batch touches no database and returns an empty array.
        if(operations.size() > 0) {
            // Only the first operation's URI picks the database and receives the final
            // notification.
            SQLiteDatabaseHolder sqLiteDatabaseHolder = getWritableDatabase(operations.get(0).getUri());
            if(sqLiteDatabaseHolder != null) {
                boolean notify = false;
                sqLiteDatabaseHolder.beginTransaction();
                // The flag is cleared only for a batch that runs; the finally below resets it.
                notificationsAllowed = false;
                try {
                    // super.applyBatch calls this class's insert, update and delete, whose
                    // notifyChange calls are skipped while the flag is false.
                    result = super.applyBatch(operations);
                    sqLiteDatabaseHolder.setTransactionSuccessful();
                    notify = true;
                } finally {
                    // endTransaction commits only if setTransactionSuccessful ran. On an exception
                    // it rolls back, re-enables notifications, sends none, and the exception
                    // propagates.
                    sqLiteDatabaseHolder.endTransaction();
                    notificationsAllowed = true;
                    if(notify) {
                        notifyChange(operations.get(0).getUri());
                    }
                }
            }
        }
        // A missing database leaves result null, and an empty array is returned instead.
        if(result == null) {
            result = new ContentProviderResult[0];
        }
        return result;
    }

    /**
     * Skipped when there is no context or while a batch is running.
     */
    protected void notifyChange(Uri uri) {
        if ((getContext() != null) && notificationsAllowed) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    protected SQLiteDatabaseHolder getWritableDatabase(Uri uri) {
        SQLiteDatabaseHolder sqLiteDatabaseHolder = null;
        final List<String> filteredSegments = uri.getPathSegments();
        if (filteredSegments.size() > 0) {
            String event = filteredSegments.get(0);
            if (event.equals(StorageManager.getEventDatabaseOid())) {
                sqLiteDatabaseHolder = StorageManager.getInstance().getWritableDatabase();
            } else {
                CCLogger.warn(TAG, "getWritableDatabase",
                              "unable to get database for event: " + event + "\n" +
                              " current event database is for event: " + StorageManager.getEventDatabaseOid());
            }
        } else {
            CCLogger.error(TAG, "getWritableDatabase", "expected Uri with event in path segments");
        }
        return sqLiteDatabaseHolder;
    }

    /**
     * @return name of the table that this content provider will handle the queries for.
     */
    public abstract String getTableName();

    /**
     * @return name of the oid column that is used to build the appended path segment in
     * {@link #insert(Uri, ContentValues)}.
     */
    public abstract String getOidColumn();

}
