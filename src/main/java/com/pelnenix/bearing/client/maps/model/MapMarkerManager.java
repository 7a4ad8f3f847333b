package com.pelnenix.bearing.client.maps.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.model.Map;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Handles the interaction between the MapActivity and map markers for the map.
 * In particular, it handles the calls to the map marker data source.
 *
 * Can show all markers, bookmarked, or reminder markers.
 */
public class MapMarkerManager implements Parcelable, CCMapConstants, MapMarkerDataSource.MapMarkerDataSourceDelegate {

    private static final String TAG = MapMarkerManager.class.getSimpleName();

    final Set<View> _buttons;

    Map _map;

    MapMarkerDataSource _dataSource;

    WeakReference<MapMarkerManagerDelegate> _delegate;

    View _allLocations;
    View _bookmarks;
    View _reminders;
    int _selected;

    LocationWrapperFactory.BaseLocation currentCalloutLocation;

    public MapMarkerManager(Map map, MapMarkerManagerDelegate delegate) {
        this._map = map;
        _buttons = new HashSet<View>();
        setDelegate(delegate);
    }

    /**
     * Reading the parcel comes first because the data source comes from it; a null data source is
     * built fresh from the restored map.
     */
    public MapMarkerManager(Parcel in) {

        readFromParcel(in);
        getDataSource().setDelegate(this);

        // Views are not parcelled; initViews must be called again before the buttons work.
        _buttons = new HashSet<View>();
    }

    public MapMarkerDataSource getDataSource() {

        if (_dataSource == null) {
            _dataSource = new MapMarkerDataSource(_map);
            _dataSource.setDelegate(this);
        }

        return _dataSource;
    }

    public void setDelegate(MapMarkerManagerDelegate delegate) {
        _delegate = new WeakReference<MapMarkerManagerDelegate>(delegate);
    }

    public MapMarkerManagerDelegate getDelegate() {
        return _delegate != null ? _delegate.get() : null;
    }

    public void onReceiveResults(LocationWrapperFactory.BaseLocation... locations) {
        if (getDelegate() != null) {
            getDelegate().showMarkersAtLocations(locations);
        }
    }

    public void onNoMoreResults(boolean isSearching) {
        if (getDelegate() != null) {
            getDelegate().onNoMoreResults(isSearching);
        }
    }

    public void onNoResults() {
        if (getDelegate() != null) {
            getDelegate().onNoResultsForSearch();
        }
    }

    public void setCurrentCalloutLocation(LocationWrapperFactory.BaseLocation baseLocation) {
        currentCalloutLocation = baseLocation;
    }

    public LocationWrapperFactory.BaseLocation getCurrentCalloutLocation() {
        return currentCalloutLocation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match readFromParcel: map, data source, selected id.
        dest.writeParcelable(_map, flags);
        // May write null if the data source was never created; the constructor then rebuilds it.
        dest.writeParcelable(_dataSource, flags);
        dest.writeInt(_selected);
    }

    void readFromParcel(Parcel in) {
        _map = in.readParcelable(Map.class.getClassLoader());
        _dataSource = in.readParcelable(MapMarkerDataSource.class.getClassLoader());
        _selected = in.readInt();
    }

    public void initViews(View view) {
        if (view != null) {

            _buttons.clear();

            _allLocations = view.findViewById(R.id.cc_event_map_footer_location);
            _bookmarks = view.findViewById(R.id.cc_event_map_footer_bookmark);
            _reminders = view.findViewById(R.id.cc_event_map_footer_reminder);

            _buttons.add(_allLocations);
            _buttons.add(_bookmarks);
            _buttons.add(_reminders);

            // Restores the highlight from the saved selection id; 0 means no button is selected.
            for (View aView : _buttons) {
                if (aView.getId() == _selected) {
                    aView.setSelected(true);
                }
            }

            initButtonClickAction(view);
        }
    }

    protected synchronized void updateSelectedState(View view) {
        // Set before the toggle check so the else branch can keep this button and deselect the
        // others.
        _selected = view.getId();

        clearMarkers();

        // Clicking the selected button turns it off and falls back to persistent markers only.
        if (view.isSelected()) {
            // Setting button to unselected

            view.setSelected(false);
            _selected = 0;
            showPersistentOnly();
        } else {

            // Assumes a live delegate; a collected delegate causes a NullPointerException here.
            getDelegate().clearSearch(view);

            // Loads markers if a button is selected.
            showMarkersForView((String) view.getTag());

            for (View button : _buttons) {
                if (button.getId() != _selected) {
                    button.setSelected(false);
                }

            }

        }
    }

    protected void initButtonClickAction(View view) {

        if (view != null) {
            View.OnClickListener buttonListener = new View.OnClickListener() {

                public void onClick(final View v) {
                    updateSelectedState(v);
                }
            };

            for (View button : _buttons) {
                button.setOnClickListener(buttonListener);
            }

        }

    }

    protected void showMarkersForView(String tag) {

        // The show methods use the views set in initViews, so it must have run first.
        if ("allLocations".equals(tag)) {
            showAllMarkers();

        } else if ("bookmarks".equals(tag)) {
            showBookmarkedMarkers();

        } else if ("reminders".equals(tag)) {
            showReminderMarkers();

        }
    }

    /**
     * Clear all selections of the map markers
     */
    public void clearButtonStates() {
        for (View button : _buttons) {
            button.setSelected(false);
        }

        _selected = 0;
    }

    /**
     * Show only the markers that are persistent, and not dependent on specific conditions (e.g. "you are here"
     * marker is visible whether you're looking at all markers, bookmarks, or setional markers.)
     */
    public void showPersistentOnly() {
        getDataSource()
            .applyFilter(MapFilterMode.NONE)
            .load();
    }

    /**
     * Show all of the markers on the map
     */
    public void showAllMarkers() {
        getDataSource()
            .applyFilter(MapFilterMode.ALL)
            .load();

        _allLocations.setSelected(true);
        _selected = _allLocations.getId();
    }

    /**
     * Clear the markers and reload the data source
     */
    public void reload() {
        clearMarkers();
        getDataSource().reload();
    }

    /**
     * show all of the bookmarked markers on the map
     */
    public void showBookmarkedMarkers() {
        getDataSource()
            .applyFilter(MapFilterMode.BOOKMARKS)
            .load();

        _bookmarks.setSelected(true);
        _selected = _bookmarks.getId();
    }

    /**
     * show all of the reminder markers on the map
     */
    public void showReminderMarkers() {
        getDataSource()
            .applyFilter(MapFilterMode.REMINDERS)
            .load();

        _reminders.setSelected(true);
        _selected = _reminders.getId();
    }

    /**
     * Search for markers whose title, subtitle, or aliases match the search keys
     * used.
     *
     * @param searchString the string to search for
     */
    public void searchForMarkers(String searchString) {
        clearMarkers();
        // A search clears the filter buttons because search results replace the filtered set.
        clearButtonStates();
        getDataSource().search(searchString);
    }

    /**
     * Search for markers with a list of search keys.
     *
     * @param searchKeys an array of search keys
     */
    public void searchForMarkers(Object[] searchKeys) {
        // A null or empty key array is ignored, leaving the current markers in place.
        if (searchKeys == null || searchKeys.length <= 0) {
            return;
        }

        clearMarkers();
        clearButtonStates();
        getDataSource().search(searchKeys);
    }

    /**
     * clear markers
     */
    public void clearMarkers() {
        if (getDelegate() != null) {
            getDelegate().removeAllMarkers();
        }
    }

    /**
     * Select default button
     */
    public void selectDefaultButton() {
        // Keeps any existing selection id but still highlights the all-locations button.
        if (_selected == 0) {
            // Default button will be location button
            _selected = _allLocations.getId();
        }
        _allLocations.setSelected(true);
    }

    public interface MapMarkerManagerDelegate {
        public void showMarkersAtLocations(LocationWrapperFactory.BaseLocation... locations);
        public void onNoResultsForSearch();
        public void onNoMoreResults(boolean isSearch);
        public void clearSearch(View view);
        public void removeAllMarkers();
    }

    public static final Creator<MapMarkerManager> CREATOR = new Creator<MapMarkerManager>() {
        public MapMarkerManager createFromParcel(Parcel source) {
            return new MapMarkerManager(source);
        }

        public MapMarkerManager[] newArray(int size) {
            return new MapMarkerManager[size];
        }
    };
}
