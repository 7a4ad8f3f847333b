package com.pelnenix.bearing.beacons;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CursorAdapter;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;

/**
 * Debug screen (nx://beacons, nx://beaconHistory) listing the beacon regions the monitoring
 * service has recorded: when each was entered, exited and notified. The selected event's regions
 * are shown, or every region when no event is selected. The list reloads whenever the history
 * table reports a change.
 * <p/>
 * The list adapter and the change receiver are the classes BeaconHistoryActivity$1 and $2; this
 * class must therefore declare no anonymous classes, whose compiled names would clash with them.
 */
public class BeaconHistoryActivity extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private CursorAdapter adapter;
    private BeaconHistoryActivity$2 historyChangedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.beacon_history_title);

        adapter = new BeaconHistoryActivity$1(this, this, null, 0);
        setListAdapter(adapter);

        getLoaderManager().initLoader(0, null, this);

        historyChangedReceiver = new BeaconHistoryActivity$2(this);
        BeaconHistoryTable.registerOnChangedReceiver(this, historyChangedReceiver);
    }

    @Override
    protected void onDestroy() {
        if (historyChangedReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(historyChangedReceiver);
            historyChangedReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new HistoryLoader(this, Event.getSelectedEventOid());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader closes the cursor it replaces.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    /**
     * Reads the history table of the beacons database, most recent region first.
     */
    static class HistoryLoader extends BeaconCursorLoader {
        private final BeaconsDatabase database;
        private final String eventOid;

        HistoryLoader(Context context, String eventOid) {
            super(context);
            this.database = new BeaconsDatabase(context.getApplicationContext());
            this.eventOid = eventOid;
        }

        @Override
        protected Cursor query() {
            SQLiteDatabase db = database.getReadableDatabase();
            if (eventOid == null) {
                return db.query("history", null, null, null, null, null, "_id DESC");
            }
            return db.query("history", null, "event_oid=?", new String[]{eventOid}, null, null, "_id DESC");
        }
    }
}
