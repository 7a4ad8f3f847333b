package com.pelnenix.bearing.client.eventguide.controller;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.list.multilevel.ListUrlBuilder;
import com.pelnenix.bearing.client.eventguide.list.multilevel.MLLAdapterFetcher;
import com.pelnenix.bearing.client.eventguide.search.FullTextSearchLoaderHandler;
import com.pelnenix.bearing.client.eventguide.search.SearchParcel;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one level of a multilevel list; tapping a row moves to the next level or to the search
 * result's target, and a search view in the menu filters the list.
 */
public class MultilevelListFragment extends ListViewFragment implements BaseToolbarActivity.ExpandSearchDelegate {

    public static final String TAG = MultilevelListFragment.class.getSimpleName();
    MLLAdapterFetcher adapterFetcher;
    int clickedPosition;
    private SearchParcel searchParcel;
    private String listTitle;
    private String hasChangedName;

    /**
     * Builds the analytics view title, for example "Speakers { listName: people, level: 2 }", with
     * empty name and level when no template is loaded.
     */
    private String getMetricsTitle() {
        StringBuilder builder = new StringBuilder();

        builder.append(listTitle); builder.append(" { ");

        builder.append("listName: ");
        ListTemplate listTemplate = adapterFetcher.getListTemplate();
        builder.append(listTemplate == null ? "" : listTemplate.getListName()); builder.append(", ");

        builder.append("level: ");
        builder.append(listTemplate == null ? "" : listTemplate.getListLevel()); builder.append(" }");

        return builder.toString();
    }

    @Override
    public void setupDataSourceWithParameters() {}

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        ListAdapter adapter = adapterFetcher.generateAdapter(getActivity());
        setListAdapter(adapter);
        listTitle = adapterFetcher.getTitle();
    }

    /**
     * Rows are JSONObject entries at list levels and Cursor rows in search results; any other type
     * navigates with a null URL.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (l != null) {
            // The tapped position is kept so the bookmark for that row can be refreshed when the
            // user returns.
            clickedPosition = position;
            Object theObject = l.getItemAtPosition(position);

            String navigateUrl = null;
            if (theObject instanceof JSONObject) {
                // Evaluate the next URL based on the entity selected.
                JSONObject objectJSON = (JSONObject) theObject;
                navigateUrl = ListUrlBuilder.multiLevelListNextUrl(adapterFetcher, objectJSON);
            } else if (theObject instanceof Cursor) {
                // For search results the next URL comes from the cursor.
                navigateUrl = FullTextSearchLoaderHandler.navigationUrlForCursor((Cursor)theObject);
            }

            navigateToUrl(navigateUrl, getActivity());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("adapter_fetcher", adapterFetcher);
        outState.putInt("clicked_position", clickedPosition);

        searchParcel = getSearchParcel();
        // This cast assumes the host is an AViewController.
        searchParcel.setSearchExpanded(((AViewController) getActivity()).isSearchViewExpanded());

        outState.putParcelable("search_parcel", searchParcel);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 means no row was tapped; a saved position overwrites it.
        clickedPosition = -1;
        if (savedInstanceState != null) {
            adapterFetcher = savedInstanceState.getParcelable("adapter_fetcher");
            clickedPosition = savedInstanceState.getInt("clicked_position");
            searchParcel = savedInstanceState.getParcelable("search_parcel");
        }
        // On the first show the fetcher is built from the arguments; after recreation the restored
        // fetcher only needs its callbacks bound to the new activity.
        if ((adapterFetcher == null) && (getArguments() != null)) {
            // The first time the fragment is shown.
            adapterFetcher = new MLLAdapterFetcher(getArguments(), getActivity());
        } else if (adapterFetcher != null) {
            // The activity is being recreated.
            adapterFetcher.initCallback(getActivity(), true);
        }
        setHasOptionsMenu(true);
        // The key used for Bookmark.hasChanged is the list name plus the level, or the class name
        // when there is no template.
        initHasChangedName();
        if (adapterFetcher != null) {
            // Build the list adapter from the fetcher.
            setupDataSource(savedInstanceState);
        }
    }

    final SearchParcel getSearchParcel() {
        if (searchParcel == null) {
            searchParcel = new SearchParcel();
        }

        return searchParcel;
    }

    private void initHasChangedName() {
        ListTemplate listTemplate = null;
        if (adapterFetcher != null) {
            listTemplate = adapterFetcher.getListTemplate();
        }

        if(listTemplate != null) {
            hasChangedName = listTemplate.getListName() + listTemplate.getListLevel();
        } else {
            hasChangedName = MultilevelListFragment.class.getName();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (adapterFetcher != null) {
            adapterFetcher.onRestore(getActivity(), savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(listTitle);
        String tableName = (adapterFetcher != null) ? adapterFetcher.getTableName() : null;

        if ( getActivity() instanceof BaseToolbarActivity ) {
            ((BaseToolbarActivity) getActivity()).addExpandSearchDelegate( this );
        }

        // When bookmarks changed while the fragment was away, the loaders and adapter are rebuilt
        // so bookmark state is current.
        if (Bookmark.hasChanged(hasChangedName)) {
            resetListForBookmarkChanges();
        }
        String metricsTitle = getMetricsTitle();
        getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, metricsTitle);

        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,
                TrackedParameterType.VIEW_TYPE_MULTILEVEL_LIST,
                tableName, getArguments(), getMetricsStringValues());
    }

    /**
     * Loaders must be restarted before the adapter is generated again, otherwise the new adapter
     * has no fresh data.
     */
    private void resetListForBookmarkChanges() {
        if(adapterFetcher != null && getActivity() != null){
            // re-init the loaders
            adapterFetcher.initCallback(getActivity(), true);
            adapterFetcher.restartLoader(getActivity());
            // Rebuild the adapter after the loader restart.
            ListAdapter adapter = adapterFetcher.generateAdapter(getActivity(), true);
            setListAdapter(adapter);
        }
    }

    @Override
    protected void restoreListPosition() {
        // When bookmarks changed, the scroll position is restored only after the list has laid
        // out, and then the bookmark state is refreshed.
        if(!Bookmark.hasChanged(hasChangedName)) {
            super.restoreListPosition();
        } else {
            getListView().post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        final ListView listView = getListView();
                        if (listView != null) {
                            listView.setSelectionFromTop(listPosition.getScrollPosition(), listPosition.getTop());
                            updateBookmark();
                        }
                    }
                }
            });
        }
    }

    private void updateBookmark() {
        // With no tapped row, it is not known which row changed, so the whole list is reloaded.
        if(clickedPosition== -1) {
            // If there wasn't an item clicked there is more information to update.
            resetListForBookmarkChanges();
        } else {
            Object item = getListView().getItemAtPosition(clickedPosition);
            if(item instanceof JSONObject) {
                try {
                    // Only JSONObject rows that carry an "oid" get an update; a missing oid is
                    // only logged.
                    String entityOid = ((JSONObject) item).getString("oid");
                    AsyncTask<String, Void, Boolean> updateBookmarkTask = new MultilevelListFragment$2(this, item);
                    AsyncTaskInstrumentation.execute(updateBookmarkTask, entityOid);
                } catch( JSONException e ) {
                    CCLogger.warn(TAG, "updateBookmark",
                            "Unable to set bookmark for item = " + item + " - " + e.getMessage());
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if ( getActivity() instanceof BaseToolbarActivity ) {
            ((BaseToolbarActivity) getActivity()).removeExpandSearchDelegate( this );
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (adapterFetcher != null) {
            inflater.inflate(R.menu.multi_level_list_fragment, menu);
            MenuItem searchItem = menu.findItem(R.id.action_search);
            // The search item stays hidden until the background task has set it up.
            searchItem.setVisible(false);

            AsyncTaskInstrumentation.execute(new MultilevelListFragment$3(this, searchItem));
        }
    }

    @Override
    public void onExpandSearchView(MenuItem item) {
        getSearchParcel().setSearchExpanded(true);
    }

    /**
     * On collapse the query and expanded state are cleared and the unfiltered adapter is put back.
     */
    @Override
    public void onCollapseSearchView() {
        getSearchParcel().setOngoingSearch(null);
        getSearchParcel().setSearchExpanded(false);
        adapterFetcher.clearSearch(getActivity());

        ListAdapter adapter = adapterFetcher.generateAdapter(getActivity());
        setListAdapter(adapter);
    }

    @Override
    public void setupFastScroll() {
        // Fast scroll is always turned off for these lists.
        getListView().setFastScrollEnabled(false);
    }
}
