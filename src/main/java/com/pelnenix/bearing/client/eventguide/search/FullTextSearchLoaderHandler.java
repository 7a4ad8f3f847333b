/*
 * Builds the SQLite full-text query behind the search results and carries the query text across
 * instance-state saves. onCreateLoader joins full_text_search rows against per-record group
 * restrictions, keeps rows that are unrestricted or reachable through a user group, and adds a
 * prefix MATCH on content plus an optional table-name LIKE filter. writeToParcel writes only the
 * query, so the filter is not kept, and a restored handler needs setContext and setCallback again.
 */
package com.pelnenix.bearing.client.eventguide.search;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseLoaderHandler;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseModelLoader;
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.eventguide.list.loader.LocalCursorLoader;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.util.StringUtility;

public class FullTextSearchLoaderHandler extends BaseLoaderHandler {
    public FullTextSearchLoaderHandler(Context context, FTSCallback fullTextSearchCallback) {
        super(context, fullTextSearchCallback);
    }

    public FullTextSearchLoaderHandler(FTSCallback callback) {
        super(callback);
    }

    /**
     * Bound to a LIKE placeholder, so it is matched as a pattern against entity_table_name.
     */
    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public boolean restoreLoader(BaseModelLoader modelLoader) {
        return false;
    }

    @Override
    public int getLoaderID() {
        return R.id.cc_full_text_search_loader;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(query);
        
    }

    public FullTextSearchLoaderHandler(Parcel in) {
        super(in);
        this.query = in.readString();
    }

   
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The subquery yields one row per restricted record with accessible 1 when any restricting
        // group is in user_groups; records without restrictions get NULL from the outer join and
        // are kept.
        String query =
                "SELECT fts.rowid AS _id, fts.entity_table_name, fts.entity_record_oid, fts.title, fts.content FROM full_text_search AS fts " +
                "LEFT OUTER JOIN (" + 
                    " SELECT entity_record_oid, entity_table_name, COUNT(g.oid) > 0 AS accessible" +
                    " FROM group_restrictions AS gr" +
                        " LEFT JOIN user_groups g ON (gr.group_oid = g.oid)" +
                    " GROUP BY gr.entity_record_oid, gr.entity_table_name " +
                ") AS grs ON (fts.entity_record_oid = grs.entity_record_oid and fts.entity_table_name = grs.entity_table_name) " +
                "WHERE (grs.accessible IS NULL OR grs.accessible = 1) AND " +
                getWhereClause() + ";";
        return new LocalCursorLoader(getContext(), query, getWhereArgs());
    }

    /**
     * Argument order matches the placeholders: filter first when present, then the match text. The
     * trailing "*" makes a prefix search, so "conf" becomes "conf*" and matches "conference"; an
     * empty query binds null, which getWhereClause neutralises with 0=1.
     */
    private String[] getWhereArgs() {
        String query = null;
        if (!StringUtility.isNullOrEmpty(this.query)) {
            query = this.query + "*";
        }
        return TextUtils.isEmpty(filter) ? new String[]{query} : new String[]{filter, query};
    }

    private String getWhereClause() {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(filter)) {
            builder.append("fts.entity_table_name like ? AND ");
        }
        builder.append("fts.content MATCH ?");
        if (TextUtils.isEmpty(query)) {
            // An empty query still binds the MATCH argument, so this false term forces zero rows
            // instead of an unfiltered result.
            builder.append(" AND 0=1");
        }
        return builder.toString();
    }
    
    /**
     * Looks columns up by name, so the cursor must carry entity_table_name and entity_record_oid.
     */
    public static String navigationUrlForCursor(Cursor cursor) {
    	String tableName = cursor.getString(cursor.getColumnIndex("entity_table_name"));
    	String nxID = cursor.getString(cursor.getColumnIndex("entity_record_oid"));
    	return NavigatorUrl.detailUrlWithTableNameAndOid(tableName, nxID);
    }

    final public static Parcelable.Creator<FullTextSearchLoaderHandler> CREATOR = new Parcelable.Creator<FullTextSearchLoaderHandler>() {
        @Override
        public FullTextSearchLoaderHandler createFromParcel(Parcel in) {
            return new FullTextSearchLoaderHandler(in);
        }

        @Override
        public FullTextSearchLoaderHandler[] newArray(int size) {
            return new FullTextSearchLoaderHandler[size];
        }
    };
    
    private String filter;
    private String query;
}
