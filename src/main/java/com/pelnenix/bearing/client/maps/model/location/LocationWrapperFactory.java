/*
 * Wraps VMapLocation rows as map markers. initWithLocation builds a GeoLocation for GEO maps and
 * an ImageLocation for any other type, and seeds the wrapper's merged list with the source row.
 * BaseLocation lazily loads the records related to its location oid. It drops those
 * GroupRestriction hides and the record that points back at the location itself, then derives
 * title, entity fields, tallies and the list-url choice from what is left. Image maps store pixel
 * positions, which are turned into LatLng by an inverse spherical-Mercator formula plus a fixed
 * southward shift of 30 zoom-19 tile heights.
 */
package com.pelnenix.bearing.client.maps.model.location;

import android.content.ContentValues;
import android.graphics.Rect;
import android.text.TextUtils;

import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.maps.model.MapPoint;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.ItemTally;
import com.pelnenix.util.date.DateUtility;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class LocationWrapperFactory implements CCMapConstants {
    private static final String TAG = LocationWrapperFactory.class.getSimpleName();

    /**
     * Identity is the location oid. Every entity accessor reads the first visible related record,
     * so results follow the order in which getChildRelatedRecords returns them.
     */
    public static abstract class BaseLocation {
        final String _locationOid;
        private String _locationName;
        final List<VMapLocation> _mergedLocations;
        /**
         * Null means not loaded yet; the first call to getThingsAtLocation fills it and it is
         * reused from then on.
         */
        private List<ContentValues> _thingsAtLocation;
        private String _title;
        /**
         * Cache of distinct merged oids; addMergedLocation clears it and getMergedLocationOids
         * rebuilds it on demand.
         */
        private HashSet<String> _locationOids;

        public BaseLocation(String locationName, String locationOid, String title) {
            _locationName = locationName;
            _locationOid = locationOid;
            _mergedLocations = new ArrayList<VMapLocation>();
            _thingsAtLocation = null;
            _title = title;
        }

        public String getLocationOid() {
            return _locationOid;
        }

        public String getName() {
            return _locationName;
        }

        public String getTitle() {
            // A null or empty location name falls back to the title passed in, which
            // initWithLocation sets to the entity name. The result can change once
            // getThingsAtLocation has replaced _locationName.
            return !TextUtils.isEmpty(_locationName) ? _locationName : _title;
        }

        public LatLng getPoint() {
            // Base wrappers have no position; both subclasses override this.
            return null;
        }

        public boolean equals(Object o) {
            if (o instanceof BaseLocation) {
                BaseLocation that = (BaseLocation) o;
                // Wrappers with the same oid are equal; otherwise this falls back to identity
                // equality.
                if (this.getLocationOid().equals(that.getLocationOid())) {
                    return true;
                }
            }
            return super.equals(o);
        }

        public void addMergedLocation(VMapLocation object) {
            _mergedLocations.add(object);
            // Clearing the cache makes the next getMergedLocationOids call include the new entry.
            _locationOids = null;
        }

        public synchronized Set<String> getMergedLocationOids() {
            if (_locationOids == null) {
                // Built as a set, so merged rows sharing an oid count once: three merged rows with
                // two distinct oids give a count of 2.
                _locationOids = new HashSet<String>(_mergedLocations.size());
                for (VMapLocation aLocation : _mergedLocations) {
                    _locationOids.add(aLocation.getLocationOid());
                }
            }
            return _locationOids;
        }

        public boolean hasMergedLocations() {
            return countChildren() > 1;
        }

        public boolean hasManyThings() {
            return countThingsAtLocation() > 1;
        }

        public boolean shouldUseListUrl() {
            // The base rule is to use a list when more than one visible thing remains; GeoLocation
            // refines the single-thing case.
            return hasManyThings();
        }

        public String tallyMergedLocations() {
            return getMergedLocationTally().toString();
        }

        public String tallyThingsAtLocation() {
            return getItemTally().toString();
        }

        public String getStartEndDate() {
            return formatStartEndDate(getEntityField("start_datetime"),
                    getEntityField("end_datetime"));
        }

        public String getEntityTableName() {
            // With no visible things the location stands in for the entity: table "locations" and
            // the location's own oid.
            return getThingsAtLocation().isEmpty() ? "locations"
                    : getEntityField("entity_table_name");
        }

        public String getEntityOid() {
            return getThingsAtLocation().isEmpty() ? getLocationOid() : getEntityField("entity_record_oid");
        }

        public String getEntityName() {
            return getEntityField("entity_name");
        }

        protected ItemTally getItemTally() {
            ItemTally tally = new ItemTally();
            for (ContentValues values : getThingsAtLocation()) {
                String table = values.getAsString("entity_table_name");
                tally.increment(table);
            }
            return tally;
        }

        protected ItemTally getMergedLocationTally() {
            java.util.Map<String, Integer> tally = new HashMap<String, Integer>();
            // Single-key tally: "locations" mapped to the number of distinct merged oids.
            tally.put("locations", countChildren());
            return new ItemTally(tally);
        }

        protected synchronized List<ContentValues> getThingsAtLocation() {
            if (_thingsAtLocation == null) {
                // The database lookup runs only on the first call; records added later are not
                // seen by this wrapper. A missing location yields an empty list.
                Location location = Location.findFirstByOid(Location.class, _locationOid);
                _thingsAtLocation = (location != null) ? location.getChildRelatedRecords() : new ArrayList<ContentValues>();

                if (_thingsAtLocation != null && !_thingsAtLocation.isEmpty()) {
                    // scrub _thingsAtLocation to remove any group-restricted items not visible to user
                    // iterate in reverse to support removal while walking
                    for (int i = _thingsAtLocation.size() - 1; i >= 0; i--) {
                        String tableName = _thingsAtLocation.get(i).getAsString("entity_table_name");
                        String entityOid = _thingsAtLocation.get(i).getAsString("entity_record_oid");
                        if (!GroupRestriction.isUserAllowedToViewEntity(tableName, entityOid)) {
                            _thingsAtLocation.remove(i);
                        }
                    }

                    // Remove "self-reference" location from thingsAtLocation, if it exists.
                    ContentValues locToDelete = null;
                    // Only the first self-referencing record is removed. Its entity_name replaces
                    // the location name, so getName and getTitle may differ before and after the
                    // first load.
                    for (ContentValues thing : _thingsAtLocation) {
                        if (_locationOid.equals(thing.getAsString("entity_record_oid"))) {
                            _locationName = thing.getAsString("entity_name");
                            locToDelete = thing;
                            break;
                        }
                    }
                    if (locToDelete != null) {
                        // Removing after the loop avoids changing the list while the for-each
                        // iterates it.
                        _thingsAtLocation.remove(locToDelete);
                    }
                }
            }
            return _thingsAtLocation;
        }

        protected int countThingsAtLocation() {
            return getThingsAtLocation().size();
        }

        private int countChildren() {
            return getMergedLocationOids().size();
        }

        private String getEntityField(String fieldName) {
            String s;
            if (getThingsAtLocation().isEmpty()) {
                // With nothing visible, every field lookup logs a warning and returns null, so
                // getEntityName and the dates come back null.
                CCLogger.warn(TAG, "getEntityField: location is empty.  Does it still exist?");
                s = null;
            } else {
                s = getThingsAtLocation().get(0).getAsString(fieldName);
            }
            return s;
        }

        String formatStartEndDate(String startDate, String endDate) {
            // Both dates null gives an empty string; if only one is null, it is still passed to
            // the formatter.
            return (startDate == null && endDate == null) ? "" :
                    DateUtility.formatDisplayableStartAndEndDate(startDate, endDate);
        }
    }

    /**
     * A null location or type yields null. The source row becomes the first merged entry, so a
     * fresh wrapper counts one child and hasMergedLocations is false until another row is added.
     */
    public static BaseLocation initWithLocation(VMapLocation location, Map.MapType type) {
        BaseLocation result;
        if (location == null || type == null) {
            result = null;
        } else {
            if (Map.MapType.GEO.equals(type)) {
                result = new GeoLocation(location.getLocationName(),
                        location.getLocationOid(), location.getLatitude(), location.getLongitude(),
                        location.getName());
            } else {
                result = new ImageLocation(location.getLocationName(),
                        location.getLocationOid(), location.getName(), location.getBounds());
            }
            result.addMergedLocation(location);
        }
        return result;
    }

    public static class ImageLocation extends BaseLocation {
        MapPoint _point;

        private ImageLocation(String locationName, String locationOid, String entityName, Rect bounds) {
            super(locationName, locationOid, entityName);
            // The pixel center of the row's coordinate rectangle, rounded to integers by Rect.
            _point = new MapPoint(bounds.centerX(), bounds.centerY());
        }

        public LatLng getPoint() {
            return mapPointToLatLng(_point);
        }

        // Reversed from BaseLocation: if there are no things at location,
        // give it an EntityTableName of null instead of the location table name.
        public String getEntityTableName() {
            // With no things, super returns "locations", and this turns it into null.
            String tableName = super.getEntityTableName();
            if ("locations".equals(tableName)) {
                tableName = null;
            }
            return tableName;
        }
    }


    private static LatLngBounds boundsOfTile(int x, int y, int zoom) {
        // Tiles per side at this zoom; for example, zoom 19 gives 524288.
        int noTiles = 1 << zoom;

        double longitudeSpan = 360.0 / noTiles;
        double longitudeMin = -180.0 + x * longitudeSpan;

        // Mercator y expressed in degrees, running from 180 at the top tile row to -180 at the
        // bottom; y = 0 gives 180.
        double mercatorMax = 180.0 - ((double) y / noTiles) * 360.0;
        double mercatorMin = 180.0 - ((double) (y + 1) / noTiles) * 360.0;

        double latitudeMax = toLatitude(mercatorMax);
        double latitudeMin = toLatitude(mercatorMin);

        return new LatLngBounds(new LatLng(latitudeMin, longitudeMin), new LatLng(latitudeMax, longitudeMin + longitudeSpan));
    }

    private static double distanceOfTile() {
        // Height in degrees of the second tile row from the top at zoom 19, used as a fixed unit
        // by mapPointToLatLng.
        LatLngBounds bounds = boundsOfTile(0, 1, 19);
        return bounds.northeast.latitude - bounds.southwest.latitude;
    }

    public static double toLatitude(double mercator) {
        // Inverse Mercator: latitude = 2·atan(e^y) − 90° with y in radians; for example, mercator
        // 0 gives atan(1) = 45°, so 90 − 90 = 0.
        double rad = Math.atan(Math.exp(Math.toRadians(mercator)));
        return Math.toDegrees(2 * rad) - 90;
    }


    public static LatLng mapPointToLatLng(MapPoint point) {
        // Pixel width of the whole world at image-map scale: x = 0 maps to −180 and x =
        // totalPixels to 180.
        double totalPixels = 5.35E08; // 535 million pixels
        double lng = (360.0 * point.getX() / totalPixels) - 180;
        // Mercator y in radians, from π at pixel row 0 down to −π at totalPixels; the row
        // totalPixels/2 gives 0 and so latitude 0.
        double latr = Math.PI - ((Math.PI * 2 * point.getY()) / totalPixels);
        // atan(sinh(latr)) is the same inverse Mercator as toLatitude, written in radians.
        double lat = (180.0 / Math.PI) * Math.atan(.5 * (Math.exp(latr) - Math.exp(-latr)));

        // shift the latitude by a fixed correction of 30 tile heights
        lat = lat - (distanceOfTile() * 30);
        return new LatLng(lat, lng);
    }

    public static class GeoLocation extends BaseLocation {
        LatLng _point;

        public GeoLocation(String locationName, String locationOid, Double latitude, Double longitude, String name) {
            super(locationName, locationOid, name);
            // Latitude and longitude are unboxed here, so a row without them throws
            // NullPointerException.
            _point = new LatLng(latitude, longitude);
        }

        public LatLng getPoint() {
            return _point;
        }

        @Override
        public boolean shouldUseListUrl() {
            // With exactly one visible thing, a list is used unless that thing's table is
            // "locations"; other counts use the base rule of more than one.
            if (countThingsAtLocation() == 1) {
                return !this.getEntityTableName().equals("locations");
            } else {
                return super.shouldUseListUrl();
            }
        }
    }
}
