package com.pelnenix.bearing.beacons;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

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
 * The refresh listener and the list adapter are the classes BeaconRegionsActivity$1 and $2; this
 * class must therefore declare no anonymous classes, whose compiled names would clash with them.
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
        swipeRefreshLayout = new SwipeRefreshLayout(this);
        swipeRefreshLayout.addView(listView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new BeaconRegionsActivity$1(this));

        adapter = new BeaconRegionsActivity$2(this, this, null, 0);
        setListAdapter(adapter);

        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new RegionsLoader(this, Event.getSelectedEventOid());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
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
                return null;
            }
            try {
                return StorageManager.getInstance().getDatabaseQueryHelper().query(DBContext.DBContextType.EVENT,
                        "beacon_triggers", new String[]{"rowid _id", "*"}, null, null, null, null, "start_at ASC");
            } catch (DatabaseException e) {
                CCLogger.error(TAG, "query", "Unable to read the beacon triggers of event " + eventOid, e);
                return null;
            }
        }
    }
}
