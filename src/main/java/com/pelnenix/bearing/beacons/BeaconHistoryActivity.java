/*
 * Shows the beacon history table in a list. Loader 0 runs a HistoryLoader, and onLoadFinished
 * hands its cursor to HistoryAdapter. HistoryChangedReceiver restarts that loader when the table
 * changes, so the query is built again with the event selected at that moment. The adapter is set
 * before initLoader because a cursor kept from before a configuration change can be delivered at
 * once.
 */
package com.pelnenix.bearing.beacons;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;

import java.text.DateFormat;

/**
 * Debug screen (nx://beacons, nx://beaconHistory) listing the beacon regions the monitoring
 * service has recorded: when each was entered, exited and notified. The selected event's regions
 * are shown, or every region when no event is selected. The list reloads whenever the history
 * table reports a change.
 * <p/>
 * The list adapter and the change receiver are the nested classes HistoryAdapter and
 * HistoryChangedReceiver.
 */
public class BeaconHistoryActivity extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private CursorAdapter adapter;
    private HistoryChangedReceiver historyChangedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.beacon_history_title);

        adapter = new HistoryAdapter(this, this, null, 0);
        setListAdapter(adapter);

        // Id 0 is the id the change receiver restarts; initLoader reuses an existing loader for
        // this id across configuration changes instead of querying again.
        getLoaderManager().initLoader(0, null, this);

        historyChangedReceiver = new HistoryChangedReceiver(this);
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
        // The event oid is read once per loader, so only a restart creates a loader that sees a
        // newly selected event.
        return new HistoryLoader(this, Event.getSelectedEventOid());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader closes the cursor it replaces.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The cursor is dropped without being closed, because the loader closes its own cursor on
        // reset.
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
            // The application context keeps the database helper from holding the activity, since
            // the loader can outlive it across configuration changes.
            this.database = new BeaconsDatabase(context.getApplicationContext());
            this.eventOid = eventOid;
        }

        @Override
        protected Cursor query() {
            SQLiteDatabase db = database.getReadableDatabase();
            // With no selected event every row is read; otherwise rows are filtered by event_oid,
            // which is bound as an argument rather than written into the SQL.
            if (eventOid == null) {
                // Rows with the largest _id come first.
                return db.query("history", null, null, null, null, null, "_id DESC");
            }
            return db.query("history", null, "event_oid=?", new String[]{eventOid}, null, null, "_id DESC");
        }
    }

    /**
     * Implementation class allows rendering a set of beacon history data into a listview.
     */
    static class HistoryAdapter extends CursorAdapter {
       final BeaconHistoryActivity activity;

       HistoryAdapter(BeaconHistoryActivity activity, Context context, Cursor c, int flags) {
          super(context, c, flags);
          this.activity = activity;
       }

       @Override public View newView(Context context, Cursor cursor, ViewGroup parent) {
          return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
       }

       /**
        * Builds one line per row as "Region <region>" plus an entered, exited and notified part for
        * each timestamp column that is not null; a region with no timestamps shows only its name.
        */
       @Override public void bindView(View view, Context context, Cursor cursor) {
          StringBuilder sb = new StringBuilder();

          // A null region column is appended as the text "null".
          sb.append("Region " + cursor.getString(cursor.getColumnIndex("region")));

          // DateFormat.format treats the long as milliseconds since the epoch, in the default
          // locale and time zone; for example, a row with only entered set shows "Region r1
          // entered" followed by that date.
          if (!cursor.isNull(cursor.getColumnIndex("entered")))
             sb.append(" entered " + DateFormat.getDateTimeInstance().format(cursor.getLong(cursor.getColumnIndex("entered"))));
          if (!cursor.isNull(cursor.getColumnIndex("exited")))
             sb.append(" exited " + DateFormat.getDateTimeInstance().format(cursor.getLong(cursor.getColumnIndex("exited"))));
          if (!cursor.isNull(cursor.getColumnIndex("notified")))
             sb.append(" notified " + DateFormat.getDateTimeInstance().format(cursor.getLong(cursor.getColumnIndex("notified"))));

          // simple_list_item_1, inflated in newView, holds a single TextView with the id text1.
          TextView tv = (TextView) view.findViewById(android.R.id.text1);

          tv.setText(sb.toString());
       }
    }

    /**
     * Reloads the history list whenever the history table broadcasts a change.
     */
    static class HistoryChangedReceiver extends BroadcastReceiver {
       final BeaconHistoryActivity activity;

       HistoryChangedReceiver(BeaconHistoryActivity activity) {
          this.activity = activity;
       }

       /**
        * Restarting calls onCreateLoader again, so the new loader also picks up a change in the
        * selected event.
        */
       @Override public void onReceive(Context context, Intent intent) {
          // Skips reloading once the activity is finishing, since restarting a loader on a closing
          // activity would do work nobody sees.
          if (!activity.isFinishing())
             activity.getLoaderManager().restartLoader(0, null, activity);
       }
    }
}
