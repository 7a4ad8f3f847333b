/*
 * Holds one map-location row as ContentValues and copies its fields into typed members when
 * constructed. Parcelling writes only the ContentValues, and reading re-runs init, so every
 * derived field is rebuilt. Bounds and point are parsed again from the coordinates string on each
 * call.
 */
package com.pelnenix.bearing.client.maps.model.location;

import android.content.ContentValues;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.maps.model.MapPoint;
import com.pelnenix.util.GeometryUtility;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;

public class VMapLocation implements Parcelable, CCMapConstants {
    String _locationName;
    String _coordinates;
    String _locationOid;
    String _entityName;
    String _startEndDate;
    String _tableName;
    String _entityRecordOid;
    Double _latitude;
    Double _longitude;
    /**
     * The only state written to a parcel; all other fields are derived from it by init.
     */
    ContentValues _contentValues;

    public VMapLocation(ContentValues value) {
        _contentValues = value;
        init(value);
    }

    public VMapLocation(Parcel in) {
        // A null class loader means the framework default, which can load ContentValues.
        _contentValues = in.readParcelable(null);
        init(_contentValues);
    }

    void init(ContentValues value) {
        _entityName = value.getAsString("entity_name");
        if (_entityName == null) {
            // Rows without entity_name use activity_name as the display name.
            _entityName = value.getAsString("activity_name");
        }
        _locationName = value.getAsString("location_name");
        _locationOid = value.getAsString("location_oid");
        _coordinates = value.getAsString("coordinates");
        // Never null: both dates missing gives "", so containsString can call contains on it.
        _startEndDate = formatStartEndDate(value.getAsString("start_datetime"),
                                           value.getAsString("end_datetime"));
        _tableName = value.getAsString("entity_table_name");
        _entityRecordOid = value.getAsString("entity_record_oid");
        // Stays null if the column is missing or cannot be converted to a double.
        _latitude = value.getAsDouble("latitude");
        _longitude = value.getAsDouble("longitude");
    }

    public boolean containsString(String compare) {
        // A null query matches nothing. Names match as case-insensitive substrings, the date text
        // as a case-sensitive substring, and the oid only exactly.
        return (compare != null
                && (StringUtility.stringInStringIgnoreCase(_entityName, compare)
                    || StringUtility.stringInStringIgnoreCase(_locationName, compare)
                    || _startEndDate.contains(compare)
                    || _locationOid.equals(compare)));
    }

    public String getLocationName() {
        return _locationName;
    }

    public String getName() {
        return _entityName;
    }

    public String getCoordinates() {
        return _coordinates;
    }

    public String getLocationOid() {
        return _locationOid;
    }

    public Double getLatitude() {
        return _latitude;
    }

    public Double getLongitude() {
        return _longitude;
    }

    String formatStartEndDate(String startDate, String endDate) {
        return (startDate == null && endDate == null) ? "" :
                DateUtility.formatDisplayableStartAndEndDate(startDate, endDate);
    }

    public Rect getBounds() {
        GeometryUtility geometryUtility = new GeometryUtility();
        // The rectangle is parsed fresh on every call; nothing is cached.
        return geometryUtility.rectangleFromString(this.getCoordinates());
    }

    public MapPoint getPoint() {
        Rect bounds = getBounds();
        // Same center that ImageLocation computes from these bounds.
        return new MapPoint(bounds.centerX(), bounds.centerY());
    }

    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(_contentValues, 0);
    }

    /**
     * Parcelable requires this static CREATOR; it rebuilds instances through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<VMapLocation> CREATOR
            = new Parcelable.Creator<VMapLocation>() {
        public VMapLocation createFromParcel(Parcel in) {
            return new VMapLocation(in);
        }

        public VMapLocation[] newArray(int size) {
            return new VMapLocation[size];
        }
    };
}
