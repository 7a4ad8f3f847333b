/*
 * Runs a subclass's query on a background thread and keeps the last delivered cursor, delivering
 * it again when loading restarts. It closes every cursor that is replaced, cancelled or still held
 * at reset, so the screens never close cursors themselves.
 */
package com.pelnenix.bearing.beacons;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

/**
 * Loads one cursor for the beacon debug screens off the main thread, keeping it until a newer
 * one replaces it or the loader is reset, and closing the ones no longer shown.
 */
abstract class BeaconCursorLoader extends AsyncTaskLoader<Cursor> {

    private Cursor cursor;

    BeaconCursorLoader(Context context) {
        super(context);
    }

    /**
     * Runs the query on the loader's thread; may return null when there is nothing to query.
     */
    protected abstract Cursor query();

    @Override
    public Cursor loadInBackground() {
        Cursor result = query();
        // A null result skips the fill and is delivered as is.
        if (result != null) {
            // Fills the cursor window here rather than on the main thread.
            result.getCount();
        }
        return result;
    }

    @Override
    public void deliverResult(Cursor data) {
        // A result arriving after reset has no one to receive it, so it is closed instead of kept.
        if (isReset()) {
            close(data);
            return;
        }
        Cursor old = cursor;
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The old cursor is closed only after the new one has been delivered, so the adapter has
        // already switched away from it; the check skips a cursor that onStartLoading delivers
        // again.
        if (old != data) {
            close(old);
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        // A null cursor, such as one from a query with nothing to read, makes every start load
        // again.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        close(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        close(cursor);
        cursor = null;
    }

    private static void close(Cursor data) {
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }
}
