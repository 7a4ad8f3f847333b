/*
 * Runs a database query on a background thread through StorageManager's query helper, caches the
 * resulting Cursor and hands it to the loader framework. A ForceLoadContentObserver registered on
 * each loaded cursor starts a reload when the data changes. deliverResult swaps in the new cursor
 * and closes the one it replaces. onCanceled and onReset unregister the observer before closing.
 */
package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

public class LocalCursorLoader extends AsyncTaskLoader<Cursor> {

    private static final String TAG = LocalCursorLoader.class.getSimpleName();
    private boolean isRawQuery = false;

    final Loader<Cursor>.ForceLoadContentObserver observer = new Loader.ForceLoadContentObserver();

    private String table;
    private String[] columns;
    private String where;
    private String[] whereArgs;
    private String groupBy;
    private String orderBy;
    private String limit;

    private String sqlQuery;
    private String[] searchQuery;

    private Cursor cursor;

    public LocalCursorLoader(Context context, String sqlQuery, String[] searchQuery) {
        super(context);
        // Sends loadInBackground down the raw SQL branch using sqlQuery and its arguments.
        isRawQuery = true;
        this.sqlQuery = sqlQuery;
        this.searchQuery = searchQuery;
    }

    @Override
    public Cursor loadInBackground() {

        Cursor mergeCursor;

        if (isRawQuery) {
            mergeCursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(sqlQuery, searchQuery);
        } else {
            mergeCursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForQuery(table, columns, where, whereArgs, groupBy,  orderBy, limit, DBContext.DBContextType.EVENT);
        }

        if(mergeCursor != null) {
            // Calling getCount makes the cursor run its query and fill its window here on the
            // background thread, not later on the main thread when the list first reads it.
            mergeCursor.getCount();
            // With the observer attached, a change to the cursor's data calls onContentChanged,
            // which reloads at once if started or marks the change for the next start.
            registerContentObserver(mergeCursor, observer);
        }

        return mergeCursor;
    }

    @Override
    protected void onStartLoading(){

        // A cached cursor is delivered at once, so a restarted loader shows data before any reload
        // finishes.
        if (cursor != null) {
            deliverResult(cursor);
        }

        // On first start cursor is null, so nothing is delivered above and a load is forced here.
        // After a change seen while stopped, the old cursor is shown first and then reloaded.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }

    }

    @Override
    public void deliverResult(Cursor newCursor){

        // After a reset the result has no consumer, so the cursor is closed rather than cached.
        if (isReset()) {
            if (newCursor != null) {
                newCursor.close();
            }
        } else {

            Cursor oldCursor = cursor;
            cursor = newCursor;

            // The new cursor is cached even while stopped, and only the call to the listener waits
            // for isStarted.
            if (isStarted()) {
                super.deliverResult(newCursor);
            }

            // The old cursor is closed only after the new one is delivered, so the listener is not
            // left holding a closed cursor. The identity check stops a re-delivery of the same
            // cursor from closing it.
            if (oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed()) {
                oldCursor.close();
            }
        }

    }

    @Override
    protected void onStopLoading(){
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    private void closeCursor(Cursor toClose){

        if(toClose != null && !toClose.isClosed()) {

            // Unregister failures are only logged, so the cursor is still closed below.
            try {
                toClose.unregisterContentObserver(observer);
            } catch (IllegalStateException e) {
                CCLogger.warn(TAG, "closeCursor", "Unable to unregister content observer - the content observer is not yet registered.");
            } catch (IllegalArgumentException e) {
                CCLogger.warn(TAG, "closeCursor", "Unable to unregister content observer - the content observer is null.");
            }

            toClose.close();

        }
    }

    /**
     * Method called when the {@link Loader} is canceled.
     */
    @Override
    public void onCanceled(Cursor newCursor) {
        // A result that finishes after cancellation is never delivered, so it must be released
        // here.
        closeCursor(newCursor);
    }

    @Override
    protected void onReset() {

        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        //close cursor
        closeCursor(cursor);

        // Clearing the reference makes the next onStartLoading force a fresh load instead of
        // delivering a closed cursor.
        cursor = null;

    }

    void registerContentObserver(Cursor cursor, ContentObserver observer) {

        try {
            cursor.registerContentObserver(observer);
        } catch (IllegalStateException e) {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - the content observer is not yet registered.");
        } catch (IllegalArgumentException e) {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - the content observer is null.");
        }

    }

}
