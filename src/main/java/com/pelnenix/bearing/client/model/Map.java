/*
 * Keeps one map record of the maps table, with its name, type text, tile package url and image
 * update time as SyncObject columns. Width, height and tile side length are not columns: they are
 * looked up as MapSetting rows with this map's oid and a setting name, then parsed as integers.
 * Tile directories are built from the event asset path, a map_tiles folder, the map oid and the
 * image update time in milliseconds, so a new image time points at a new folder. Maps can be
 * parcelled through SyncObject, compare equal by oid and image time, and give a label for metrics.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "maps")
public class Map extends SyncObject implements Parcelable {

    private static final String TAG = Map.class.getSimpleName();

    /**
     * getType converts map_type with valueOf, so the stored text must match IMAGE or GEO exactly,
     * case included.
     */
    public enum MapType {
        IMAGE,
        GEO
    }



    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("map_type", String.class);
        toReturn.put("tile_package_url", String.class);
        toReturn.put("image_updated_at", Date.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes(). keySet();
    }

    @Override
    public Class<?> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    public String getName() {
        return getAsString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getMapType() {
        return getAsString("map_type");
    }

    public void setMapType(String mapType) {
        put("map_type", mapType);
    }

    // the height/width are read from the map settings
    public int getHeight() {
        return heightSetting();
    }

    // the height/width are read from the map settings
    public int getWidth() {
        return widthSetting();
    }

    public String getTilePackageUrl() {
        return getAsString("tile_package_url");
    }

    public void setTilePackageUrl(String tilePackageUrl) {
        put("tile_package_url", tilePackageUrl);
    }

    public Date getImageUpdatedAt() {
        return getAsUTCDate("image_updated_at");
    }

    public void setImageUpdatedAt(Date value) {
        putUTC("image_updated_at", value);
    }

    @Override
    public String toString() {
        return getFormattedValues("oid", "name", "map_type");
    }

    public String settingAsStringForName(String settingName) {
        // Binds the oid and the setting name to the two placeholders and takes the first matching
        // row; with no match the result is null.
        MapSetting setting = findFirstByCriteria(MapSetting.class,"map_oid = ? AND name = ?", getOid(), settingName);
        if(setting != null) {
            return setting.getValue();
        }
        return null;
    }

    public int settingAsIntegerForName(String settingName) {

        String value = settingAsStringForName(settingName);
        if (null != value) {
            // parseInt throws NumberFormatException for stored text that is not a whole number.
            return Integer.parseInt(value);
        } else {
            // Integer.MIN_VALUE marks a missing setting, so callers of the width, height and tile
            // size methods must check for it before using the number.
            return Integer.MIN_VALUE;
        }
    }

    // the width of this map
    public int widthSetting() {

        return settingAsIntegerForName("map.width");
    }

    // the height of this map
    public int heightSetting() {

        return settingAsIntegerForName("map.height");
    }


    // the tile side length for this map
    public int tileSizeSetting() {

        return settingAsIntegerForName("map.tileSideLength");
    }

    public String getFullTileBaseDir(String eventOid){
        // Tests the raw column text rather than the parsed Date, and only warns, so the path is
        // still returned.
        if(StringUtility.isNullOrEmpty(getAsString("image_updated_at"))) {
            CCLogger.warn(TAG, "getFullTileBaseDir: image updated at was null!  Versioning may not operate correctly.");
        }

        // For example, with an event asset path P, oid m1 and an image time of 1000 ms, the result
        // is Pmap_tiles/m1/1000.
        return getParentDirForMap(eventOid) + "/" + getTileFolderName();
    }

    public String getParentDirForMap(String eventOid){
       return getMapTilesBaseDirectory(eventOid) + getOid();
    }

    public String getTileFolderName()
    {
        String retval = null;

        // the folder is named after the image update time in milliseconds
        Date imageUpdatedAt = getImageUpdatedAt();
        if (null == imageUpdatedAt) {
            CCLogger.error(TAG, "getTileFolderName: imageUpdatedAt is null for map=" + this);
        } else {
            // The folder name is the epoch millisecond count as decimal text, so a Date whose
            // getTime is 1000 gives "1000".
            retval = String.valueOf(imageUpdatedAt.getTime());
        }
        return retval;
    }

    private String getMapTilesBaseDirectory(String eventOid) {
        String rootDir = FileManager.getEventAssetAbsolutePath(eventOid);
        return rootDir + "map_tiles/";
    }

    // converts the stored map_type string into the enum
    public MapType getType() {
        // valueOf throws NullPointerException when map_type is null and IllegalArgumentException
        // for text that is not an enum name.
        return MapType.valueOf(getMapType());
    }



    // implementation of the Parcelable interface

    public Map() {
    }

    public Map(Parcel in) {
        // All column values are restored by the SyncObject parcel constructor; this class adds no
        // parcelled fields of its own.
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Map> CREATOR = new Parcelable.Creator<Map>() {

        @Override
        public Map[] newArray(int size) {
            return new Map[size];
        }

        @Override
        public Map createFromParcel(Parcel in) {
            return new Map(in);
        }
    };

    @Override
    public boolean equals(Object o) {

        if (o instanceof Map) {
            Map that = (Map) o;
            boolean result = true;

            // Two maps are equal only when their oids match and their image update times match,
            // with null counting as a match for null; any other object is compared by the
            // inherited equals.
            if (null != getOid()) {
                result = getOid().equals(that.getOid());
            } else {
                // if this oid is null, other oid must also be null for the result to be true
                result = (null == that.getOid());
            }


            if (null != getImageUpdatedAt()) {
                result = getImageUpdatedAt().equals(that.getImageUpdatedAt()) && result;
            } else {
                result = (null == that.getImageUpdatedAt() && result);
            }

            return result;
        }

        return super.equals(o);
    }

    public static String getMapTypeStringForMetrics(Map map) {
        String mapTypeString;
        // A null map is reported with the geo label.
        MapType mapType = MapType.GEO; // used when no map is given
        if (null != map) {
            mapType = map.getType();
        }
        if(MapType.IMAGE == mapType) {
            mapTypeString = TrackedParameterContext.ACTION_CONTEXT_IMAGE_MAP.toString();
        } else if (MapType.GEO == mapType) {
            mapTypeString = TrackedParameterContext.ACTION_CONTEXT_GEO_MAP.toString();
        } else {
            mapTypeString = "undefined map_type";
        }
        return mapTypeString;
    }
}
