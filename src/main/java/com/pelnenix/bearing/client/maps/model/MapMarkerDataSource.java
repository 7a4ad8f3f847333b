/*
 * Loads marker locations for one map off the main thread and reports them to a weakly held
 * delegate. load uses the current filter set with applyFilter; search ignores the filter and
 * matches all locations against a MapLocationMultiPredicate. Both go through start, which runs
 * locations() in an AsyncTask and calls the delegate in onPostExecute. locations() queries
 * v_map_locations for the map, narrows to bookmarked or reminded records with an EXISTS subquery,
 * keeps the first row per location oid and wraps each one by map type. The map, filter and primary
 * location oids travel in a Parcel, but the delegate does not.
 */
package com.pelnenix.bearing.client.maps.model;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.maps.model.location.VMapLocation;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Loads the locations of a map from the event database (v_map_locations), one marker location per
 * location, filtered by a {@link MapFilterMode} or by search keys, and hands them to its delegate
 * on the main thread.
 */
public class MapMarkerDataSource implements Parcelable {

    public interface MapMarkerDataSourceDelegate {
        void onReceiveResults(LocationWrapperFactory.BaseLocation... locations);

        void onNoMoreResults(boolean isSearching);

        void onNoResults();
    }

    private final Map map;
    private MapFilterMode filter = MapFilterMode.ALL;
    private List<String> primaryLocations = new ArrayList<String>();
    /**
     * Held weakly so a pending load does not keep a closed screen alive; results that arrive after
     * the delegate is gone are dropped.
     */
    private WeakReference<MapMarkerDataSourceDelegate> delegate;

    public MapMarkerDataSource(Map map) {
        this.map = map;
    }

    MapMarkerDataSource(Parcel in) {
        // Fields are read in the order writeToParcel writes them: map, filter name, then primary
        // oids.
        map = in.readParcelable(Map.class.getClassLoader());
        filter = MapFilterMode.valueOf(in.readString());
        // Fills the list created by the field initializer; the delegate is not restored and must
        // be set again.
        in.readStringList(primaryLocations);
    }

    public void setDelegate(MapMarkerDataSourceDelegate delegate) {
        this.delegate = new WeakReference<MapMarkerDataSourceDelegate>(delegate);
    }

    public void setPrimaryLocations(List<String> locationOids) {
        // Null becomes an empty list so that isPrimaryLocation always has a list to search; a
        // non-null list is kept as given.
        primaryLocations = locationOids != null ? locationOids : new ArrayList<String>();
    }

    public boolean isPrimaryLocation(LocationWrapperFactory.BaseLocation location) {
        return primaryLocations.contains(location.getLocationOid());
    }

    public MapMarkerDataSource applyFilter(MapFilterMode mode) {
        // Only stores the mode, and nothing loads until load() is called; returning this allows
        // applyFilter(BOOKMARKS).load().
        filter = mode;
        return this;
    }

    public void load() {
        start(filter, null);
    }

    public void reload() {
        // Same as load: each call starts a new task, and earlier tasks are not cancelled.
        load();
    }

    public void search(String searchString) {
        search(new Object[] {searchString});
    }

    /**
     * Loads the locations of every filter whose names, dates or oid hold any of the keys.
     */
    public void search(Object[] searchKeys) {
        // Copies the keys into a String[]; a key that is not a String throws ArrayStoreException
        // here.
        start(MapFilterMode.ALL, new MapLocationMultiPredicate(Arrays.copyOf(searchKeys, searchKeys.length, String[].class)));
    }

    private void start(final MapFilterMode mode, final MapLocationMultiPredicate predicate) {
        // Each call starts its own task on the shared pool, so several loads can run at once and
        // finish in any order.
        new AsyncTask<Void, Void, LocationWrapperFactory.BaseLocation[]>() {
            @Override
            protected LocationWrapperFactory.BaseLocation[] doInBackground(Void... voids) {
                return locations(mode, predicate);
            }

            @Override
            protected void onPostExecute(LocationWrapperFactory.BaseLocation[] locations) {
                MapMarkerDataSourceDelegate receiver = delegate != null ? delegate.get() : null;
                if (receiver == null) {
                    return;
                }
                // An empty result is reported as onNoResults only for a search; an empty filtered
                // load reports nothing but onNoMoreResults.
                if (locations.length > 0) {
                    receiver.onReceiveResults(locations);
                } else if (predicate != null) {
                    receiver.onNoResults();
                }
                // Always called last, with true for a search; e.g. a search with no hits calls
                // onNoResults and then onNoMoreResults(true).
                receiver.onNoMoreResults(predicate != null);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    LocationWrapperFactory.BaseLocation[] locations(MapFilterMode mode, MapLocationMultiPredicate predicate) {
        // No map or the NONE filter gives an empty array without a query, which a load then
        // reports as onNoMoreResults(false) alone.
        if (map == null || mode == MapFilterMode.NONE) {
            return new LocationWrapperFactory.BaseLocation[0];
        }
        String sql = "SELECT * FROM v_map_locations v WHERE map_oid = ?";
        if (mode == MapFilterMode.BOOKMARKS || mode == MapFilterMode.REMINDERS) {
            // Only one of two fixed table names is inserted into the text; the map oid goes in as
            // a bound argument.
            sql += " AND EXISTS (SELECT 1 FROM " + (mode == MapFilterMode.BOOKMARKS ? "bookmarks" : "reminders")
                    + " x WHERE x.entity_table_name = v.entity_table_name AND x.entity_record_oid = v.entity_record_oid)";
        }
        List<ContentValues> rows = StorageManager.getInstance().getDatabaseQueryHelper()
                .resultsForQuery(sql, new String[] {map.getOid()}, DBContext.DBContextType.EVENT);
        // LinkedHashMap keeps the query's row order in the returned array.
        LinkedHashMap<String, LocationWrapperFactory.BaseLocation> byOid = new LinkedHashMap<String, LocationWrapperFactory.BaseLocation>();
        for (ContentValues row : rows) {
            VMapLocation location = new VMapLocation(row);
            // The first passing row of each location oid wins; a row that fails the predicate
            // leaves the oid open for a later row. For example, rows L1, L1, L2 give two markers.
            if (!byOid.containsKey(location.getLocationOid()) && (predicate == null || predicate.apply(location))) {
                byOid.put(location.getLocationOid(), LocationWrapperFactory.initWithLocation(location, map.getType()));
            }
        }
        return byOid.values().toArray(new LocationWrapperFactory.BaseLocation[byOid.size()]);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(map, flags);
        dest.writeString(filter.name());
        dest.writeStringList(primaryLocations);
    }

    public static final Creator<MapMarkerDataSource> CREATOR = new Creator<MapMarkerDataSource>() {
        public MapMarkerDataSource createFromParcel(Parcel source) {
            return new MapMarkerDataSource(source);
        }

        public MapMarkerDataSource[] newArray(int size) {
            return new MapMarkerDataSource[size];
        }
    };
}
