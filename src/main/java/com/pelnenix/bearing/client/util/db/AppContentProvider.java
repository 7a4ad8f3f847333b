/*
 * Exposes the app database's events table as a content provider, selecting either the whole list
 * or one event by the oid at the end of the uri. Each call gets the database from StorageManager
 * and returns null or 0 when it is unavailable. Single-event uris are turned into an extra "oid =
 * ?" condition that is ANDed onto the caller's selection, with the oid added as the last argument.
 * Inserts, updates and deletes that change rows notify the events uri.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides the app database's events table:
 *   events        all events
 *   events/(oid)  one event
 * Cursors are registered for changes of the uri they were read from, so notifying
 * {@link #getEventsUri()} refreshes every events list and every single event.
 */
public class AppContentProvider extends ContentProvider {

    private static final String TAG = AppContentProvider.class.getSimpleName();

    /**
     * Must match the authority the provider is declared with, or no uri here will resolve to it.
     */
    public static final String AUTHORITY = "com.pelnenix.appRlu4oSX2JZ.app.provider";

    private static final String EVENTS_TABLE = "events";

    private static final int EVENTS = 1;
    private static final int EVENT = 2;

    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "events", EVENTS);
        // The star matches exactly one segment, so "events/abc" matches but "events/a/b" does not.
        uriMatcher.addURI(AUTHORITY, "events/*", EVENT);
    }

    /**
     * @return the uri of the events list
     */
    public static Uri getEventsUri() {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendPath(EVENTS_TABLE)
                .build();
    }

    /**
     * @return the uri of one event, or null without an event oid
     */
    public static Uri getEventUri(Event event) {
        String oid = event != null ? event.getOid() : null;
        if (TextUtils.isEmpty(oid)) {
            return null;
        }
        // Uri.Builder encodes the oid, so unusual characters still make a single path segment.
        return getEventsUri().buildUpon().appendPath(oid).build();
    }

    @Override
    public boolean onCreate() {
        // The database is opened through StorageManager on each call.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = uriMatcher.match(uri);
        if (match != EVENTS && match != EVENT) {
            CCLogger.warn(TAG, "query", "unknown uri " + uri);
            // Unknown uris produce a logged warning and a null cursor instead of an exception.
            return null;
        }

        SQLiteDatabaseHolder db = getDatabase();
        if (db == null) {
            return null;
        }

        if (match == EVENT) {
            selection = selectionForOid(selection);
            // For example, "events/abc" with selection "title = ?" and args ["x"] becomes "(title
            // = ?) AND oid = ?" with ["x", "abc"].
            selectionArgs = argsForOid(selectionArgs, uri.getLastPathSegment());
        }

        Cursor cursor = db.query(EVENTS_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        if (cursor != null && getContext() != null) {
            // The cursor watches the uri it was read from, and notifyChange on the events uri also
            // reaches it.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The list uri gets a directory MIME type and a single event gets an item type, both
        // ending in AUTHORITY.events.
        switch (uriMatcher.match(uri)) {
            case EVENTS:
                return "vnd.android.cursor.dir/" + AUTHORITY + "." + EVENTS_TABLE;
            case EVENT:
                return "vnd.android.cursor.item/" + AUTHORITY + "." + EVENTS_TABLE;
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts are accepted only on the list uri, and null values are rejected.
        if (uriMatcher.match(uri) != EVENTS || values == null) {
            return null;
        }

        SQLiteDatabaseHolder db = getDatabase();
        if (db == null) {
            return null;
        }

        long rowId = db.insert(EVENTS_TABLE, null, values);
        // A negative row id is treated as a failed insert, with no notification.
        if (rowId < 0) {
            return null;
        }

        notifyEventsChanged();
        String oid = values.getAsString("oid");
        // Returns events/<oid> when the values carry an oid, otherwise the row id appended to the
        // given uri, for example "abc" gives events/abc.
        return TextUtils.isEmpty(oid) ? ContentUris.withAppendedId(uri, rowId) : getEventsUri().buildUpon().appendPath(oid).build();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        // Null values give 0 rows.
        if ((match != EVENTS && match != EVENT) || values == null) {
            return 0;
        }

        SQLiteDatabaseHolder db = getDatabase();
        if (db == null) {
            return 0;
        }

        if (match == EVENT) {
            selection = selectionForOid(selection);
            selectionArgs = argsForOid(selectionArgs, uri.getLastPathSegment());
        }

        int rows = db.update(EVENTS_TABLE, values, selection, selectionArgs);
        // Notifies only when rows actually changed.
        if (rows > 0) {
            notifyEventsChanged();
        }
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        if (match != EVENTS && match != EVENT) {
            return 0;
        }

        SQLiteDatabaseHolder db = getDatabase();
        if (db == null) {
            return 0;
        }

        if (match == EVENT) {
            selection = selectionForOid(selection);
            selectionArgs = argsForOid(selectionArgs, uri.getLastPathSegment());
        }

        int rows = db.delete(EVENTS_TABLE, selection, selectionArgs);
        // Notifies only when rows were actually deleted.
        if (rows > 0) {
            notifyEventsChanged();
        }
        return rows;
    }

    private SQLiteDatabaseHolder getDatabase() {
        // Looked up again on every call instead of being cached in onCreate.
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(DBContextType.APP);
        if (db == null) {
            CCLogger.warn(TAG, "getDatabase", "the app database is not available");
        }
        return db;
    }

    private void notifyEventsChanged() {
        // The context is null before the provider is attached, and then no notification is sent.
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(getEventsUri(), null);
        }
    }

    private static String selectionForOid(String selection) {
        // The caller's selection is put in parentheses so that an OR inside it cannot escape the
        // oid condition; for example "a = ? OR b = ?" becomes "(a = ? OR b = ?) AND oid = ?".
        return TextUtils.isEmpty(selection) ? "oid = ?" : "(" + selection + ") AND oid = ?";
    }

    private static String[] argsForOid(String[] selectionArgs, String oid) {
        List<String> args = new ArrayList<String>();
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        // Added last to line up with the final "?" that selectionForOid appends.
        args.add(oid);
        return args.toArray(new String[args.size()]);
    }
}
