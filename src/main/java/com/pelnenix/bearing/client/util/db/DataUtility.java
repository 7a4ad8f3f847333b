/*
 * Runs one UPDATE on the table named by a content uri's last path segment, limited by a subquery
 * to the rows whose range value is at most the marker row's, then notifies the uri's observers
 * through the application context when rows changed. The table and column names are put into the
 * SQL text, so each is first checked against an identifier pattern; only the marker value is
 * passed as a bound argument.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;

import java.util.regex.Pattern;

/**
 * Bulk changes to the table behind a content uri.
 */
public final class DataUtility {

    private static final String TAG = DataUtility.class.getSimpleName();

    /**
     * A letter or underscore first, then letters, digits or underscores: "schedule-items" fails
     * until its dashes become underscores, and names with spaces, quotes or dots always fail.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private DataUtility() {
    }

    /**
     * Sets the values on every row of the uri's table up to a marker row: the rows whose
     * rangeColumn is at most the rangeColumn of the newest row whose markerColumn equals
     * markerValue. For example, with published_at as both columns and the newest published_at a
     * list has shown, every notification published up to then is updated. Observers of the uri are
     * notified when rows changed.
     *
     * The table is the last segment of the uri, with dashes read as underscores
     * ("…/oid/notifications" is the notifications table).
     *
     * @return the number of rows updated
     */
    public static int performBulkUpdate(SQLiteDatabaseHolder db, Uri uri, ContentValues values,
            String rangeColumn, String markerColumn, String markerValue) {
        // An empty marker value returns 0 before any SQL runs; a marker value that matches no row
        // makes the subquery NULL, and "<= NULL" matches no rows.
        if (db == null || uri == null || values == null || values.size() == 0 || TextUtils.isEmpty(markerValue)) {
            return 0;
        }

        String segment = uri.getLastPathSegment();
        String table = segment != null ? segment.replace('-', '_') : null;
        if (!isIdentifier(table) || !isIdentifier(rangeColumn) || !isIdentifier(markerColumn)) {
            CCLogger.error(TAG, "performBulkUpdate", "invalid table or column for uri " + uri);
            return 0;
        }

        // With published_at as both columns and marker "100" on the notifications uri, this reads
        // published_at <= (SELECT MAX(published_at) FROM notifications WHERE published_at = ?).
        String where = rangeColumn + " <= (SELECT MAX(" + rangeColumn + ") FROM " + table + " WHERE " + markerColumn + " = ?)";
        int rows = db.update(table, values, where, new String[]{markerValue});

        if (rows > 0) {
            // Without a context the update still stands, but no observer hears of it.
            Context context = ApplicationDelegate.getContext();
            if (context != null) {
                context.getContentResolver().notifyChange(uri, null);
            }
        }
        return rows;
    }

    private static boolean isIdentifier(String name) {
        return name != null && IDENTIFIER.matcher(name).matches();
    }
}
