/*
 * Reads sponsor columns by their provider aliases from the cursor's current row at call time, not
 * at construction, so each value follows the cursor whenever it moves.
 */
package com.pelnenix.bearing.client.eventguide.sponsors.model;

import android.database.Cursor;

public class Sponsor {

    private Cursor cursor;

    public Sponsor(Cursor cursor) {
        this.cursor = cursor;
    }

    public String getOid() {
        return getString("oid");
    }

    public String getAssetUrl() {
        return getString("asset_url");
    }

    public String getOrganizationName() {
        return getString("organization_name");
    }

    public String getLocationName() {
        return getString("location_name");
    }

    private String getString(String columnName) {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }
}
