/*
 * Recomputes each attendee's sort_index for the given order. It reads just oid and the sort
 * columns, rebuilds a partial Attendee per row, and writes back the generated index. Everything
 * runs inside one EVENT-database transaction. Only when at least one row changed is the selected
 * event's attendees URI notified, so observers of that URI reload.
 */
package com.pelnenix.bearing.client.eventguide.attendees;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites the sort_index of every attendee of the active event for a new attendee sort order,
 * in one transaction, then tells the attendee list that its rows changed.
 */
public class SortIndexUpdateTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = SortIndexUpdateTask.class.getSimpleName();

    private final Attendee.AttendeeSortOrder sortOrder;

    public SortIndexUpdateTask(Attendee.AttendeeSortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A null order does nothing and sends no notification.
        if (sortOrder == null) {
            return null;
        }

        // A one-slot array lets the anonymous transaction class hand its row count back out, since
        // captured locals must be final.
        final int[] updated = new int[1];
        boolean succeeded = StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(
                DBContext.DBContextType.EVENT, new DBTransaction() {
                    @Override
                    public boolean runWithDb(SQLiteDatabaseHolder db) {
                        updated[0] = updateSortIndexes(db);
                        return true;
                    }
                });

        if (!succeeded) {
            CCLogger.warn(TAG, "doInBackground", "Unable to update the attendee sort indexes for " + sortOrder);
        } else if (updated[0] > 0) {
            Event event = Event.getSelectedEvent();
            // Without a selected event there is no URI to build, so the update stays unannounced.
            if (event != null) {
                Uri uri = EventContentProvider.buildEntityUri(event, "attendees").build();
                ApplicationDelegate.getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return null;
    }

    /**
     * @return the number of attendee rows updated
     */
    private int updateSortIndexes(SQLiteDatabaseHolder db) {
        // Null and repeated sort columns are dropped. Example: primary A, secondary B, tertiary A
        // gives the list [A, B].
        List<String> sortColumns = new ArrayList<String>();
        addColumn(sortColumns, sortOrder.getPrimarySort());
        addColumn(sortColumns, sortOrder.getSecondarySort());
        addColumn(sortColumns, sortOrder.getTertiarySort());

        // oid sits at index 0 and the sort columns follow in order. Cursor index i therefore
        // matches columns[i], which the loop below relies on.
        String[] columns = new String[sortColumns.size() + 1];
        columns[0] = "oid";
        for (int i = 0; i < sortColumns.size(); i++) {
            columns[i + 1] = sortColumns.get(i);
        }

        int updated = 0;
        Cursor cursor = db.query("attendees", columns, null, null, null, null, null);
        if (cursor == null) {
            return updated;
        }
        try {
            // One Attendee, one ContentValues for the write and one args array are reused across
            // all rows; only the row values are rebuilt each pass.
            Attendee attendee = new Attendee();
            ContentValues sortIndexValues = new ContentValues();
            String[] whereArgs = new String[1];
            while (cursor.moveToNext()) {
                String oid = cursor.getString(0);
                // Rows without an oid cannot be targeted by the update, so they are skipped.
                if (oid == null) {
                    continue;
                }

                ContentValues row = new ContentValues();
                for (int i = 1; i < columns.length; i++) {
                    // Every sort column is read as a string, whatever type it has in the table.
                    row.put(columns[i], cursor.getString(i));
                }
                attendee.setContentValues(row);

                sortIndexValues.put("sort_index", attendee.generateSortIndex(sortOrder));
                whereArgs[0] = oid;
                // The update matches by oid, so a duplicate oid would update, and count, every row
                // sharing it.
                updated += db.update("attendees", sortIndexValues, "oid = ?", whereArgs);
            }
        } finally {
            // The cursor is closed even when generating an index or updating throws.
            cursor.close();
        }
        return updated;
    }

    private static void addColumn(List<String> columns, String column) {
        if (column != null && !columns.contains(column)) {
            columns.add(column);
        }
    }
}
