/*
 * Routes an incoming intent to a map fragment: it reads an oid or location oids from the extras or
 * the data URI, resolves the stored Map, and shows a GeoMapFragment or a CustomMapFragment based
 * on the map's type. A data URI whose host matches the geo-map resource string takes a detour
 * first: a background task builds and saves a GEO Map from the URI's "url" and "oid" query
 * parameters, then continues on the main thread with the usual path. Failures show a toast instead
 * of a fragment.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;

import java.util.Hashtable;

public class MapDispatchActivity extends GuideActivity {
    private static final String TAG = MapDispatchActivity.class.getSimpleName();
    static final Map.MapType DEFAULT_MODE = Map.MapType.GEO;

    String[] locationOids;
    String oid;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must run first, because both branches below rely on oid and locationOids having been
        // set.
        parseParameters();

        if (getIntent().getData() != null && getString(R.string.cc_data_host_geo_map).equals(getIntent().getData().getHost())) {
            openGeoMap();
        } else {
            openMap();
        }

    }

    private void openGeoMap() {
        new AsyncTask<Void, Integer, Void>() {

            Map geoMap;
            String mapOid;
            String mapsServerUrl;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Fragment geoMapFragment = new GeoMapFragment();
                // A GeoMapFragment is shown at once, before the Map record exists; openMap later
                // replaces it with one that has its arguments.
                getSupportFragmentManager().beginTransaction().add(com.pelnenix.appRlu4oSX2JZ.R.id.container, geoMapFragment).commit();
                getSupportFragmentManager().executePendingTransactions();
            }

            @Override
            protected Void doInBackground(Void... voids) {

                // Runs off the main thread; the Map record is created and saved only when both
                // "url" and "oid" are present.
                Hashtable<String, String> queryParams = NavigatorUrl.parseQueryParameters(getIntent().getData().toString());
                mapsServerUrl = queryParams.get("url");
                mapOid = queryParams.get("oid");

                if (!TextUtils.isEmpty(mapsServerUrl) && !TextUtils.isEmpty(mapOid)) {
                    geoMap = new Map();
                    geoMap.setMapType(Map.MapType.GEO.name());
                    geoMap.setOid(mapOid);
                    geoMap.setTilePackageUrl(mapsServerUrl);
                    geoMap.save();

                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // geoMap stays null when either parameter was missing, so the activity is closed
                // here.
                if (geoMap == null) {
                    this.cancel(true);
                    dismissWithErrorMessage(getString(R.string.map_not_found));
                    finish();
                    return;
                }

                oid = geoMap.getOid();
                // Runs on the main thread, so the fragment transaction in openMap can be
                // committed.
                openMap();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    final void openMap() {
        Map map;

        try {
            if (oid == null) {
                // With no oid, only the first location oid is used to find the map through its
                // Location record.
                map = getMapForLocation(locationOids[0]);
                oid = map.getOid();
            } else {
                map = getMapForOid(oid);
            }
        } catch (final NoLocationException e) {
            CCLogger.error(TAG, "onCreate", e.getMessage());
            dismissWithErrorMessage(getString(R.string.no_locations_no_map));
            return;
        } catch (final NoMapException e) {
            CCLogger.error(TAG, "onCreate", e.getMessage());
            dismissWithErrorMessage(getString(R.string.map_not_found));
            return;
        }

        // The bundle taken here is handed to the fragment, so the oid resolved above is added to
        // it for the fragment to load.
        final Bundle args = getIntent().getExtras();
        // putting oid in args for later loading
        args.putString("oid", oid);

        final Map.MapType mapType = map.getType();
        // The map is shown only for IMAGE and GEO types; any other type just shows the error
        // toast.
        if ((mapType != Map.MapType.IMAGE) && (mapType != Map.MapType.GEO)) {
            // we don't support this map type
            dismissWithErrorMessage(getString(R.string.map_not_found));
        } else {
            navigateWithoutBackstack(getSupportFragmentManager(), args, mapType);
        }
    }

    protected void navigateWithoutBackstack(final FragmentManager fm, final Bundle args, final Map.MapType type) {
        // Pop whatever entry is on the top of the stack and replace it, so the backstack does not
        // grow in size.
        fm.popBackStack();

        // A null type falls back to GEO; every type other than GEO gets the custom image-map
        // fragment.
        final Map.MapType mode = type == null ? DEFAULT_MODE : type;

        final FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = null;
        if (Map.MapType.GEO == mode) {
            fragment = new GeoMapFragment();
        } else {
            fragment = new CustomMapFragment();
        }

        fragment.setArguments(args);
        ft.replace(com.pelnenix.appRlu4oSX2JZ.R.id.container, fragment, "centerFragment");
        ft.commit();
    }


    public static Map getMapForOid(final String oid) throws NoMapException {
        final Map map = Map.findFirstByOid(Map.class, oid);
        if (map == null) {
            throw new NoMapException(oid);
        }
        return map;
    }

    public static Map getMapForLocation(final String oid) throws NoLocationException, NoMapException {
        final Location location = Location.findFirstByOid(Location.class, oid);
        if (location == null) {
            throw new NoLocationException(oid);
        }

        return getMapForOid(location.getMapOid());
    }

    protected void parseParameters() {
        if (getIntent().getExtras() == null) {
            getIntent().putExtras(new Bundle());
        }
        final Bundle args = getIntent().getExtras();

        // Query parameters from the data URI are copied in only when the extras have no oid, so an
        // explicit extra wins over the URI.
        if (TextUtils.isEmpty(args.getString("oid"))) {
            Hashtable<String, String> queryParams = NavigatorUrl.parseQueryParameters(getIntent().getDataString());

            for (String param : queryParams.keySet()) {
                args.putString(param, queryParams.get(param));
            }
        }

        // Determine whether parameter was given as single string or as an array.
        if (args.containsKey("locationOids")) {
            // Bundle.getStringArray gives null when the value under this key is a single String,
            // and then that value is wrapped as a one-element array.
            locationOids = args.getStringArray("locationOids");
            if (locationOids == null) {
                locationOids = new String[]{args.getString("locationOids")};
            }
        }

        oid = args.getString("oid");
    }

    protected void dismissWithErrorMessage(final String message) {
        // Logs and shows a toast near the top of the screen but does not finish the activity;
        // callers that need to close it call finish themselves.
        final String msg = "onCreate " + message;
        CCLogger.error(TAG, msg);
        final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 20);
        toast.show();
    }

    static class NoMapException extends Exception {
        NoMapException(final String oid) {
            super(String.format("No map with oid = %s found", oid));
        }
    }

    static class NoLocationException extends Exception {
        NoLocationException(final String oid) {
            super(String.format("No location with oid = %s found", oid));
        }
    }
}
