/*
 * Maps content URIs of the form <event>/attachments and <event>/attachments/<oid> on the
 * attachments authority to a where clause over the attachments table. It also offers static
 * helpers that build those URIs and query them through a ContentResolver. It overrides the table
 * name, oid column and where-clause hooks of EventBasedContentProvider. A list URI keeps the
 * caller's selection unchanged, while an item URI pins the row by oid and ANDs in any extra
 * selection.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public class AttachmentsContentProvider extends EventBasedContentProvider {
    /**
     * Filled once in the static block below; a URI matching neither pattern yields NO_MATCH, which
     * whereClauseForUri rejects.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int LIST = 1;
    private static final int ITEM = 2;

    static {
        // The '*' matches any single path segment, the event oid, so one authority serves every
        // event.
        uriMatcher.addURI("com.pelnenix.appRlu4oSX2JZ.attachments.provider", "*/attachments", LIST);
        uriMatcher.addURI("com.pelnenix.appRlu4oSX2JZ.attachments.provider", "*/attachments/*", ITEM);
    }

    public static Uri.Builder getUri(String eventOid) {
        return getUri("com.pelnenix.appRlu4oSX2JZ.attachments.provider", eventOid, "attachments");
    }

    public static Cursor defaultQuery(ContentResolver resolver, String eventID, String kind, boolean sorted) {
        return AttachmentsContentProvider.defaultQuery(resolver, eventID, kind, null, sorted);
    }

    /**
     * An empty or null kind drops the filter and returns all attachments of the event; sorted puts
     * the most recently updated first.
     */
    public static Cursor defaultQuery(ContentResolver resolver, String eventID, String kind, String[] projection, boolean sorted) {
        Uri uri = getUri(eventID).build();
        // The kind is bound as an argument rather than concatenated, e.g. kind "traveldata" gives
        // selection "kind=? " with args {"traveldata"}.
        String selection = TextUtils.isEmpty(kind) ? null : "kind=? ";
        String[] selectionArgs = TextUtils.isEmpty(kind) ? null : new String[]{kind};
        String sortOrder = sorted ? "updated_at DESC" : null;

        return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public String getTableName() {
        return "attachments";
    }

    @Override
    public String getOidColumn() {
        return "oid";
    }

    @Override
    protected String whereClauseForUri(Uri uri, String selection) throws IllegalArgumentException {
        String whereClause = selection;

        switch (uriMatcher.match(uri)) {
            case LIST:
                //DO Nothing
                break;
            case ITEM:
                String id = uri.getLastPathSegment();
                // sqlEscapeString quotes the last segment, so segment abc becomes oid = 'abc'; the
                // caller's selection is wrapped in parentheses so an OR inside it cannot widen the
                // match past this oid.
                whereClause = "oid = " + DatabaseUtils.sqlEscapeString(id);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND (" + selection + ")";
                }
                break;
            // Any URI outside the two patterns fails the request with IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return whereClause;
    }
}
