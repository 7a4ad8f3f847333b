/*
 * Lists the selected event's beacon triggers. Loader 0 runs a RegionsLoader against the event
 * database, and onLoadFinished gives its cursor to RegionsAdapter and stops the refresh spinner. A
 * pull-down restarts the loader through RefreshListener. The layout is built in code: a ListView
 * inside a SwipeRefreshLayout.
 */
package com.pelnenix.bearing.beacons;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;

/**
 * Debug screen (nx://beaconTriggers) listing the beacon regions (beacon_triggers) of the selected
 * event: the beacon, the time window, the proximity, when to notify and the URL opened. Pulling
 * the list down reads it again.
 * <p/>
 * The refresh listener and the list adapter are the nested classes RefreshListener and
 * RegionsAdapter.
 */
public class BeaconRegionsActivity extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = BeaconRegionsActivity.class.getSimpleName();

    private CursorAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.beacon_regions_title);

        // ListActivity finds its list by the id android.R.id.list.
        ListView listView = new ListView(this);
        listView.setId(android.R.id.list);
        // The list is the refresh layout's only child, which SwipeRefreshLayout uses as the view
        // whose scrolling it watches.
        swipeRefreshLayout = new SwipeRefreshLayout(this);
        swipeRefreshLayout.addView(listView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The content view is set before setListAdapter; otherwise ListActivity would install its
        // own default layout and ignore this list.
        setContentView(swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new RefreshListener(this));

        adapter = new RegionsAdapter(this, this, null, 0);
        setListAdapter(adapter);

        // This is the same id 0 that RefreshListener restarts.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The event oid is fixed when the loader is created; a pull-down restart reads the current
        // selection.
        return new RegionsLoader(this, Event.getSelectedEventOid());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The spinner is cleared after every finished load, including the first one, which no pull
        // started, and failed loads that delivered null.
        swipeRefreshLayout.setRefreshing(false);
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        swipeRefreshLayout.setRefreshing(false);
        adapter.swapCursor(null);
    }

    /**
     * Reads the beacon triggers of the selected event's database, in the order they start.
     */
    static class RegionsLoader extends BeaconCursorLoader {
        private final String eventOid;

        RegionsLoader(Context context, String eventOid) {
            super(context);
            this.eventOid = eventOid;
        }

        @Override
        protected Cursor query() {
            // Without a selected event there is no event database to read.
            if (eventOid == null) {
                // A null cursor leaves the list empty, and the loader queries again each time it
                // starts.
                return null;
            }
            try {
                // CursorAdapter needs a column named _id, so rowid is aliased to it, and "*" adds
                // every column bindView reads by name; rows come in ascending start_at.
                return StorageManager.getInstance().getDatabaseQueryHelper().query(DBContext.DBContextType.EVENT,
                        "beacon_triggers", new String[]{"rowid _id", "*"}, null, null, null, null, "start_at ASC");
            } catch (DatabaseException e) {
                // A failure is logged and treated like having no data, so the list ends up empty.
                CCLogger.error(TAG, "query", "Unable to read the beacon triggers of event " + eventOid, e);
                return null;
            }
        }
    }

    static class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
       final BeaconRegionsActivity activity;

       RefreshListener(BeaconRegionsActivity activity) {
          this.activity = activity;
       }

       /**
        * Pull-to-refresh reloads the region list by restarting loader 0.
        */
       @Override public void onRefresh() {
          // Restarting creates a fresh RegionsLoader through onCreateLoader; onLoadFinished then
          // turns the spinner off.
          activity.getLoaderManager().restartLoader(0, null, activity);
       }
    }

    /** Utility class displays a list of the regions associated with the current event */
    static class RegionsAdapter extends CursorAdapter {
       final BeaconRegionsActivity activity;

       RegionsAdapter(BeaconRegionsActivity activity, Context context, Cursor c, int flags) {
          super(context, c, flags);
          this.activity = activity;
       }

       @Override public View newView(Context context, Cursor cursor, ViewGroup parent) {
          return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
       }

       /**
        * Shows one multi-line entry per region, with the beacon id written as uuid:major:minor, for
        * example "abc:1:2".
        */
       @Override public void bindView(View view, Context context, Cursor cursor) {
          // Columns are looked up by name on every bind; the "oid" column is shown as the region.
          String region = cursor.getString(cursor.getColumnIndex("oid"));
          String start_at = cursor.getString(cursor.getColumnIndex("start_at"));
          String end_at = cursor.getString(cursor.getColumnIndex("end_at"));
          String name = cursor.getString(cursor.getColumnIndex("name"));
          String proximity = cursor.getString(cursor.getColumnIndex("proximity"));
          String notify = cursor.getString(cursor.getColumnIndex("notify_when"));
          String uuid = cursor.getString(cursor.getColumnIndex("beacon_id_uuid"));
          // getInt returns 0 for a null column, so a missing major or minor shows as 0 rather than
          // "null".
          Integer major = cursor.getInt(cursor.getColumnIndex("beacon_id_major"));
          Integer minor = cursor.getInt(cursor.getColumnIndex("beacon_id_minor"));
          // Null string columns are appended as the text "null".
          String url = cursor.getString(cursor.getColumnIndex("url"));

          TextView tv = (TextView) view.findViewById(android.R.id.text1);
          // Example: a row named "Hall" with uuid "abc", major 1 and minor 2 gives "Hall" followed
          // by indented lines such as "Beacon ID: abc:1:2"; start and end appear as stored, with
          // no date formatting.
          tv.setText(name
             + "\n    Region: " + region
             + "\n    Beacon ID: " + uuid + ":" + major + ":" + minor
             + "\n    Start: " + start_at
             + "\n    End: " + end_at
             + "\n    Proximity: " + proximity
             + "\n    Notify: " + notify
             + "\n    URL: " + url);
       }
    }
}
