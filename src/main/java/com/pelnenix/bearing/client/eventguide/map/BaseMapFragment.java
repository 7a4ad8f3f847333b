package com.pelnenix.bearing.client.eventguide.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.global.controller.RotationState;
import com.pelnenix.bearing.client.maps.model.MapMarkerManager;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.MapSetting;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Base of the map screens: the map named by the "oid" argument with its settings, the locations
 * asked for ("locationOids", an array or a comma-joined string) or the search ("search") to show,
 * and the marker manager that loads the markers for the subclass to draw.
 */
public abstract class BaseMapFragment extends Fragment implements MapMarkerManager.MapMarkerManagerDelegate {
    protected RotationState rotationState;
    /** The location whose popup opens once its marker is added. */
    protected String popupLocationOid;
    protected String submittedSearchString;

    private Map theMap;
    private HashMap<String, Object> mapSettings;
    private ArrayList<String> primaryLocationOids;
    private MapMarkerManager mapMarkerManager;

    public abstract int getLayoutId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        theMap = Map.findFirstByOid(Map.class, args.getString("oid"));

        primaryLocationOids = new ArrayList<String>();
        String[] oids = args.getStringArray("locationOids");
        if (oids == null && !TextUtils.isEmpty(args.getString("locationOids"))) {
            oids = args.getString("locationOids").split(",");
        }
        if (oids != null) {
            primaryLocationOids.addAll(Arrays.asList(oids));
        }

        if (savedInstanceState != null) {
            popupLocationOid = savedInstanceState.getString("popup_location");
            submittedSearchString = savedInstanceState.getString("search");
            rotationState = savedInstanceState.getParcelable("rotationState");
        } else {
            submittedSearchString = args.getString("search");
            if (!primaryLocationOids.isEmpty()) {
                popupLocationOid = primaryLocationOids.get(0);
            }
        }
        if (rotationState != null) {
            rotationState.onCreateFromParcel(getResources().getConfiguration());
        } else {
            rotationState = new RotationState(getResources().getConfiguration());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getTheMap() != null) {
            getMapMarkerManager().initViews(view);
            if (!isSearchingOrHasSpecifiedLocation()) {
                getMapMarkerManager().selectDefaultButton();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("rotationState", rotationState);
        outState.putString("search", submittedSearchString);
    }

    public Map getTheMap() {
        return theMap;
    }

    public String getMapOid() {
        return theMap != null ? theMap.getOid() : getArguments().getString("oid");
    }

    /**
     * The map's settings (map_settings rows) by name.
     */
    public java.util.Map<String, Object> getMapSettings() {
        if (mapSettings == null) {
            mapSettings = new HashMap<String, Object>();
            for (MapSetting setting : SyncObject.findByCriteria(MapSetting.class, "map_oid = ?", new String[] {getMapOid()})) {
                mapSettings.put(setting.getName(), setting.getValue());
            }
        }
        return mapSettings;
    }

    public List<String> getPrimaryLocationOids() {
        return primaryLocationOids;
    }

    public MapMarkerManager getMapMarkerManager() {
        if (mapMarkerManager == null) {
            mapMarkerManager = new MapMarkerManager(theMap, this);
        }
        return mapMarkerManager;
    }

    protected boolean isSearchingOrHasSpecifiedLocation() {
        return !TextUtils.isEmpty(submittedSearchString) || !primaryLocationOids.isEmpty();
    }

    /**
     * Starts the search ("search") or the search for the locations ("locationOids") the arguments
     * hold; returns false when they hold neither, so nothing was started.
     */
    protected boolean doSearch(Bundle args) {
        if (args == null) {
            return false;
        }
        String search = args.getString("search");
        List<String> locationOids = args.getStringArrayList("locationOids");
        if (!TextUtils.isEmpty(search)) {
            getMapMarkerManager().searchForMarkers(search);
        } else if (locationOids != null && !locationOids.isEmpty()) {
            getMapMarkerManager().searchForMarkers(locationOids.toArray());
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void clearSearch(View view) {
        submittedSearchString = null;
    }

    public void onBackPressed() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }
}
