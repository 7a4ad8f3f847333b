/*
 * Builds the list data for the location screen as one MergeCursor over up to three queries on the
 * event database: the locations themselves (only for geographic maps), the organizations at those
 * locations, then the activities there. loadWithMore must run before the cursor methods return
 * data; until then hasCursor is false, getItem gives null and getCount returns zero. getItem hands
 * out the single shared cursor moved to the requested row, so callers must read it before asking
 * for another position.
 */
package com.pelnenix.bearing.client.eventguide.map.list;

import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.StringUtility;

public class ItemsAtLocationModel extends CursorModel<Object> {

    private final String[] locationOids;
    private final String mapOid;
    private MergeCursor cursor;

    /**
     * Varargs accept one oid or an array; the array is kept as given and may be null, which the
     * queries count as zero oids.
     */
    public ItemsAtLocationModel(String mapOid, String ... locationOids)
    {
        this.locationOids = locationOids;
        this.mapOid = mapOid;
    }

    @Override
    public boolean hasCursor() {
        return ! isClosed();
    }

    @Override
    public void closeCursor() {
        cursor.close();
    }

    @Override
    public boolean isClosed() {
        return cursor == null || cursor.isClosed();
    }

    @Override
    public Cursor getMergeCursor() {
        return cursor;
    }

    @Override
    public Uri getContentUri() {
        return EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "locations").build();
    }

    @Override
    public Object getItem(int position) {
        // A failed move, such as a position past the end, yields null just as a closed cursor
        // does.
        return hasCursor() && cursor.moveToPosition(position) ? cursor : null;
    }

    @Override
    public int getCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public void loadWithMore(boolean more) {
        DatabaseQueryHelper databaseQueryHelper = StorageManager.getInstance().getDatabaseQueryHelper();

        Cursor locationCursor     = generateLocationsCursor(databaseQueryHelper);
        Cursor activityCursor     = generateActivitiesCursor(databaseQueryHelper);
        Cursor organizationCursor = generateOrganizationsCursor(databaseQueryHelper);

        // The merged order is locations, organizations, activities, whatever order the queries ran
        // in; locationCursor is null unless the map is GEO, and then only two parts are merged.
        if (locationCursor != null) {
            cursor = new MergeCursor( new Cursor[]{locationCursor, organizationCursor, activityCursor } );
        }
        else {
            cursor = new MergeCursor( new Cursor[]{organizationCursor, activityCursor } );
        }
    }

    private Cursor generateOrganizationsCursor(DatabaseQueryHelper query)
    {
        // Each oid gets one bound placeholder; with two oids the clause reads location_oid in
        // (?,?) and locationOids supplies the values in order.
        int        locationCount       = locationOids  == null ? 0 : locationOids.length;
        String     locationQuestions   = StringUtility.questionMarksSeperatedByDelimiter(locationCount, ",");

        String whereClause = "location_oid in ("+locationQuestions+")";
        // The selected columns decide how the adapter classifies a row: organization_name marks it
        // as an organization.
        Cursor organizationCursor = query.cursorForQuery("v_organizations",
                new String[]{
                        "organization_name",
                        "oid",
                        "location_oid",
                        "asset_path",
                        "asset_url"
                },
                whereClause, locationOids, null, "organization_name ASC", null, DBContext.DBContextType.EVENT);

        // Access their count so that the cursor can actually peep at the database and return them...
        if (organizationCursor != null) {
            int count = organizationCursor.getCount();
        }

        return organizationCursor;
    }

    private Cursor generateActivitiesCursor(DatabaseQueryHelper query)
    {
        int          locationCount       = locationOids == null ? 0 : locationOids.length ;
        String       locationQuestions   = StringUtility.questionMarksSeperatedByDelimiter(locationCount, ",");

        String       whereClause         = "location_oid in ("+locationQuestions+")";
        // activity_name marks the row as an activity, and start_datetime and end_datetime feed the
        // adapter's subtitle; rows sort by start time.
        Cursor activityCursor = query.cursorForQuery("v_all_activities",
                new String[]{
                        "activity_name",
                        "oid",
                        "location_oid",
                        "start_datetime",
                        "end_datetime",
                        "asset_path",
                        "asset_url"
                },
                whereClause, locationOids, null, "start_datetime ASC", null, DBContext.DBContextType.EVENT);

        // Access their count so that the cursor can actually peep at the database and return them...
        if (activityCursor != null) {
            int count = activityCursor.getCount();
        }

        return activityCursor;
    }

    private Cursor generateLocationsCursor(DatabaseQueryHelper query)
    {
        Cursor      locationsCursor = null;
        // An unknown map oid or a non-GEO map leaves the cursor null, so no location rows are
        // listed.
        Map         map             = SyncObject.findFirstByOid(Map.class, mapOid);
        if (map != null && map.getType() == Map.MapType.GEO) {
            int     locationCount       = locationOids  == null ? 0 : locationOids.length;
            String  locationQuestions   = StringUtility.questionMarksSeperatedByDelimiter(locationCount, ",");
            // This filter is on oid, since these rows are the locations themselves rather than
            // items placed at them.
            String whereClause = "oid in ("+locationQuestions+")";

            locationsCursor = query.cursorForQuery("locations",
                    new String[]{
                        "name",
                        "oid"
                    },
                    whereClause, locationOids, null, "name ASC", null, DBContext.DBContextType.EVENT);

            // Access their count so that the cursor can actually peep at the database and return them...
            if (locationsCursor != null) {
                int count = locationsCursor.getCount();
            }
        }

        return locationsCursor;
    }
}
