/*
 * Connects a multi-level list screen to its loaders and adapter. The template is resolved from the
 * listName and listLevel extras, and the callback field holds either an MLLLoaderHandler for the
 * list or a FullTextSearchLoaderHandler while searching; toggleCallback swaps between them and
 * restartLoader reruns the loader for whichever is active. Results arrive in onLoaderResult, which
 * passes them to the adapter generateAdapter built, ignoring a result whose type does not fit that
 * adapter. The object is parcelled with its template, handler, table name and extras.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.ListAdapter;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseLoaderHandler;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseModelLoader;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.eventguide.search.FullTextSearchLoaderHandler;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.util.db.QueryJSONArray;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import org.json.JSONObject;

public class MLLAdapterFetcher implements Parcelable, FTSCallback {
    private static final String TAG = MLLAdapterFetcher.class.getSimpleName();
    private final ListTemplate template;
    private final String tableName;
    private BaseLoaderHandler callback;
    private final Bundle intentExtras;
    private ListAdapter adapter;
    /**
     * Start time of the latest search, or 0 when none is awaited; used only to log search
     * duration.
     */
    private long ftsStartTime;

    public MLLAdapterFetcher(Bundle intentExtras, Context context) {
        String listName = intentExtras.getString("listName");
        String listLevel = intentExtras.getString("listLevel");
        this.template = ListTemplate.findByListName(listName, listLevel);
        this.intentExtras = intentExtras;
        if (template == null) {
            CCLogger.warn(TAG, "setupDataSource: no list template found for name=" + listName);
        }

        initCallback(context, false);
        // The table name is read from the handler initCallback just created, so initCallback has
        // to run before this line.
        this.tableName = ((MLLLoaderHandler) callback).getTableName();
    }

    public void initCallback(Context context, boolean firstFetchHasAssets) {
        if (context != null) {
            callback = new MLLLoaderHandler(context, this, intentExtras, template, firstFetchHasAssets);
        }
    }

    public MLLAdapterFetcher(Parcel in) {
        // Fields are read in the order writeToParcel writes them; setCallback then points the
        // restored handler back at this fetcher, and onRestore supplies its context later.
        template = in.readParcelable(MLLAdapterFetcher.class.getClassLoader());
        callback = in.readParcelable(MLLAdapterFetcher.class.getClassLoader());
        tableName = in.readString();
        this.intentExtras = in.readBundle();

        if (callback != null) {
            callback.setCallback(this);

        }
    }

    public String getTitle() {
        if (callback != null && callback instanceof MLLLoaderHandler) {
            return ((MLLLoaderHandler) callback).getListTitle();
        }
        return null;
    }

    public ListTemplate getListTemplate() {
        return template;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean isSearching() {
        return (callback instanceof FullTextSearchLoaderHandler);
    }

    @Override
    public void onLoaderResult(Object cursorAdapterOrCursor) {
        // A search cursor is swapped into the SimpleCursorAdapter and models go to the list
        // adapters; any other pairing of adapter and result is ignored.
        if ((adapter instanceof SimpleCursorAdapter) && cursorAdapterOrCursor instanceof Cursor) {
            ((SimpleCursorAdapter) adapter).swapCursor((Cursor) cursorAdapterOrCursor);

            // Only the first result after onSearch is timed, since the start time is cleared once
            // logged.
            if (ftsStartTime != 0) {
                long ftsDuration = System.currentTimeMillis() - ftsStartTime;
                CCLogger.verbose(TAG, "onLoaderResult", "full text search duration = " + ftsDuration);
                ftsStartTime = 0;
            }

        } else if (adapter instanceof ADataSourceAdapter && cursorAdapterOrCursor instanceof CursorModel) {
            ((ADataSourceAdapter) adapter).setModel((CursorModel) cursorAdapterOrCursor);
        }
        else if (adapter instanceof SectionedListDataSourceAdapter && cursorAdapterOrCursor instanceof ISectionedModel) {
            ((SectionedListDataSourceAdapter) adapter).setSectionedModel((ISectionedModel) cursorAdapterOrCursor);
        }
    }

    @Override
    public void onLoaderReset() {
        if (adapter instanceof ADataSourceAdapter) {
            ((ADataSourceAdapter) adapter).setModel(null);
        }
        else if (adapter instanceof SectionedListDataSourceAdapter) {
            ((SectionedListDataSourceAdapter) adapter).setSectionedModel(null);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(template, i);
        parcel.writeParcelable(callback, i);
        parcel.writeString(tableName);
        parcel.writeBundle(intentExtras);
    }

    public static final Parcelable.Creator<MLLAdapterFetcher> CREATOR
            = new Parcelable.Creator<MLLAdapterFetcher>() {
        @Override
        public MLLAdapterFetcher createFromParcel(Parcel parcel) {
            return new MLLAdapterFetcher(parcel);
        }

        @Override
        public MLLAdapterFetcher[] newArray(int i) {
            return new MLLAdapterFetcher[i];
        }

    };

    public void onSearch(String query, FragmentActivity context) {
        // The query and start time are set only in search mode, but the loader restarts either way
        // with the current handler.
        if (isSearching()) {
            ftsStartTime = System.currentTimeMillis();
            FullTextSearchLoaderHandler ftsSearch = ((FullTextSearchLoaderHandler) callback);
            ftsSearch.setQuery(query);
        }
        restartLoader(context);
    }

    public boolean searchEnabled() {
        if (this.tableName == null) {
            return false;
        }
        String baseTable = EntityMetadata.baseTableNameFor(this.tableName);
        // Search is enabled when the list's base table appears among the entity tables in
        // full_text_search; a null table name disables it without querying.
        final String sqlQuery = "SELECT distinct(entity_table_name) as table_name FROM full_text_search";
        QueryJSONArray array = StorageManager.getInstance().getDatabaseQueryHelper().jsonResultsForQuery(sqlQuery);
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.optJSONObject(i);
                if (row != null) {
                    String table_name = row.optString("table_name");
                    if (table_name.equals(baseTable)) {
                        return true;
                    }
                }
            }
        } finally {
            // The result array is closed even when the loop returns early.
            array.close();
        }

        return false;
    }

    protected void toggleCallback(FragmentActivity context) {
        if (isSearching()) {
            // Switching back builds a new list handler without the firstFetchHasAssets flag;
            // switching to search limits it to the list's base table.
            callback = new MLLLoaderHandler(context, this, intentExtras, template);
        } else {
            FullTextSearchLoaderHandler ftsSearch = new FullTextSearchLoaderHandler(context, this);
            final String baseTable = EntityMetadata.baseTableNameFor(tableName);
            ftsSearch.setFilter(baseTable);
            callback = ftsSearch;
        }
    }

    public void clearSearch(FragmentActivity activity) {
        // Does nothing outside search mode; otherwise returns to the list handler and reloads it.
        if (isSearching()) {
            toggleCallback(activity);
            restartLoader(activity);
        }
    }

    public String getSearchHint() {
        String baseTable = EntityMetadata.pluralDisplayNameForTableName(tableName);
        return ApplicationDelegate.getContext().getString(R.string.universal_search_by_model_place_holder_text, baseTable);
    }

    public void startSearch(FragmentActivity activity) {
        // Only switches the handler; the search loader starts when onSearch calls restartLoader.
        if (!isSearching()) {
            toggleCallback(activity);
        }
    }

    public void onRestore(FragmentActivity context, Bundle savedInstanceState) {
        // The restored handler gets the new activity before any loader call. If a BaseModelLoader
        // with the handler's id survives and restoreLoader accepts it, initLoader reconnects to
        // it; otherwise restartLoader replaces it and loads again.
        callback.setContext(context);
        boolean shouldInit = false;

        LoaderManager mgr = context.getSupportLoaderManager();
        Loader<?> loader = mgr.getLoader(callback.getLoaderID());
        if (loader instanceof BaseModelLoader) {
            BaseModelLoader modelLoader = (BaseModelLoader) loader;
            shouldInit = callback.restoreLoader(modelLoader);
        }

        if (shouldInit) {
            mgr.initLoader(callback.getLoaderID(), null, callback);
        } else {
            mgr.restartLoader(callback.getLoaderID(), null, callback);
        }
    }

    public ListAdapter generateAdapter(FragmentActivity context) {
        return generateAdapter(context, false);
    }

    public ListAdapter generateAdapter(FragmentActivity context, boolean firstFetchHasAssets) {
        if (isSearching()) {
            // The search adapter starts without a cursor and shows each row's title column until
            // onLoaderResult swaps a cursor in; outside search mode the list handler supplies the
            // adapter, which is kept so results can be routed to it.
            adapter = new SimpleCursorAdapter(
                    context,
                    com.pelnenix.appRlu4oSX2JZ.R.layout.list_item_simple,
                    null,
                    new String[]{"title"},
                    new int[]{com.pelnenix.appRlu4oSX2JZ.R.id.list_item_title},
                    0
            );
        } else {
            adapter = ((MLLLoaderHandler) callback).getAdapter(context, firstFetchHasAssets);
        }
        return adapter;
    }

    public void restartLoader(FragmentActivity context) {
        // Uses the active handler's loader id, so after toggleCallback this reloads for whichever
        // mode is now active.
        context.getSupportLoaderManager().restartLoader(callback.getLoaderID(), null, callback);
    }
}
