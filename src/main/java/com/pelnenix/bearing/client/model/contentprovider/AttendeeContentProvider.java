/*
 * Serves attendee rows to content resolver clients by joining the attendees table with contacts on
 * the contact id. query applies optional paging from the URI's limit and offset parameters and
 * registers the resulting cursor for change notifications on the requested URI. getUri builds a
 * per-event URI. getProjection widens a column list with table prefixes that match the a and c
 * aliases used by the join.
 */
package com.pelnenix.bearing.client.model.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;

import java.util.ArrayList;

public class AttendeeContentProvider extends ContentProvider
{

    private static String getBasePath(String eventIdentifier)
    {
        // The trailing slash is part of the path, so getUri for event 42 ends in attendee/42/.
        return "attendee/" + eventIdentifier + "/";
    }

    public static Uri getUri(String eventIdentifier)
    {
        return Uri.parse("content://com.pelnenix.appRlu4oSX2JZ.attendee.provider/" + getBasePath(eventIdentifier));
    }

    @Override
    public boolean onCreate()
    {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Cursor cursor = null;
        SQLiteQueryBuilderHolder builder = StorageManager.getInstance().getWritableDatabase().getSQLiteQueryBuilder();
        // The aliases a and c must match the prefixes getProjection adds. The outer join keeps
        // attendees with no matching contact, and their c columns come back null.
        builder.setTables(String.format("%s a LEFT OUTER JOIN %s c ON a.contact_id = c.oid", "attendees", "contacts"));

        try
        {
            String limit = uri.getQueryParameter("limit"),
                    offset = uri.getQueryParameter("offset"),
                    limitAndOffset = null;

            // Paging applies only when both parameters are present. SQLite's offset,limit form
            // turns limit=20&offset=40 into 40,20, which is 20 rows after the first 40. If either
            // parameter is missing, all matching rows are returned.
            if (limit != null && offset != null)
                limitAndOffset = offset + "," + limit;

            cursor = builder.query(projection, selection, selectionArgs, null, null, sortOrder, limitAndOffset);

            if (cursor != null)
            {
                ContentResolver cr = getContentResolver();
                // getContext can be null, and then notification registration is skipped instead of
                // failing.
                if (cr != null)
                    cursor.setNotificationUri(cr, uri);
            }
        }
        catch (Exception e)
        {
            // Any failure while building or running the query is logged and reaches the caller as
            // a null cursor.
            e.printStackTrace();
            cursor = null;
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }

    private ContentResolver getContentResolver()
    {
        return getContext() == null ? null : getContext().getContentResolver();
    }

    /**
     * Prefixes each requested column with the attendee alias and appends three fixed columns, so
     * {"name"} yields a.name, a.sort_index, c.is_linkedin_connection, a.visible_on_attendee_list.
     * A null array throws when iterated.
     */
    public static String[] getProjection(String[] projection)
    {
        ArrayList<String> columns = new ArrayList<String>();
        for (String col : projection)
        {
            columns.add("a." + col);
        }

        columns.add("a." + "sort_index");
        columns.add("c." + "is_linkedin_connection");
        columns.add("a." + "visible_on_attendee_list");

        String[] tempArray = new String[columns.size()];
        return columns.toArray(tempArray);
    }
}
