/*
 * Builds a cursor of sponsor organizations joined with their level name, location and main image,
 * with columns renamed to the aliases the sponsor list reads. Organizations restricted to groups
 * the user is not in, and ones not flagged as sponsors, are filtered out. The query runs on
 * StorageManager's writable database; insert, delete and update change nothing.
 */
package com.pelnenix.bearing.client.eventguide.sponsors.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * ContentProvider to create Cursor specifically for sponsors
 */

public class SponsorsContentProvider extends ContentProvider{
    /**
     * Match code for the sponsors path registered below.
     */
    private static final int SPONSORS = 0;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("com.pelnenix.appRlu4oSX2JZ.sponsors.provider", "sponsors", SPONSORS);
    }

    /**
     * Same authority and path as the matcher registration.
     */
    public static Uri getUri() {
        return Uri.parse("content://com.pelnenix.appRlu4oSX2JZ.sponsors.provider/sponsors");
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        Cursor returnedCursor = null;
        // The query returns a null cursor when there is no writable database.
        if(StorageManager.getInstance().getWritableDatabase() != null) {

            SQLiteQueryBuilderHolder builder = StorageManager.getInstance().getWritableDatabase().getSQLiteQueryBuilder();

            // Keys are the column expressions a caller may request; values are the SQL with its
            // alias.
            Map<String, String> projectionMap = new HashMap<String, String>();
            // CursorAdapter requires an _id column
            projectionMap.put("o.pk", "o.pk AS _id");
            projectionMap.put("o.oid", "o.oid AS oid");
            projectionMap.put("a.asset_url", "a.asset_url AS asset_url");
            projectionMap.put("o.organization_name", "o.organization_name AS organization_name");
            // Uses the linked location's name, else the organization's own text, else an empty
            // string, so location_name is never null.
            projectionMap.put("COALESCE(l.name, IFNULL(o.location_name,''))", "COALESCE(l.name, IFNULL(o.location_name,'')) AS location_name");
            projectionMap.put("s.name", "s.name AS sponsorship_level");
            builder.setProjectionMap(projectionMap);

            // Left joins keep organizations with no level, location or image. The subquery gives
            // one row per restricted organization, with accessible true when at least one of its
            // restriction groups has a row in user_groups.
            builder.setTables("organizations o"
                    + " LEFT OUTER JOIN sponsorship_levels s ON o.sponsorship_level_oid = s.oid"
                    + " LEFT OUTER JOIN locations l ON o.location_oid = l.oid"
                    + " LEFT OUTER JOIN assets a ON a.entity_table_name = 'organizations' AND a.entity_record_oid  = o.oid AND a.asset_type = 'IMAGE_MAIN' "
                    + " LEFT OUTER JOIN ( SELECT entity_record_oid, COUNT(g.oid) > 0 AS accessible FROM group_restrictions gr LEFT JOIN user_groups g ON (gr.group_oid = g.oid) WHERE entity_table_name = 'organizations' GROUP BY gr.entity_record_oid )"
                    + " gr ON o.oid = gr.entity_record_oid"
                    );

            // Exclude restricted organizations from the query
            builder.appendWhere("(gr.accessible IS NULL OR gr.accessible = 1)");
            // The leading AND joins this to the restriction clause, and the flag is accepted in
            // any of three stored forms.
            builder.appendWhere(
                    " AND o.is_sponsor IN ('y', '1', 't')"
            );

            // The caller's sortOrder decides whether rows of one level come together, which the
            // adapter's headers depend on.
            returnedCursor = builder.query(projection, selection, selectionArgs, null, null,
                    sortOrder);
        }

        return returnedCursor;
    }

    @Override
    public String getType(Uri uri) {
        return "sponsor";
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s,
                      String[] selectionArgs) {
        return 0;
    }
}
