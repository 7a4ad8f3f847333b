/*
 * Shows one level of a multilevel list and moves to the next level, or to a search hit, when a row
 * is tapped. An MLLAdapterFetcher, made from the arguments the first time and restored from saved
 * state after recreation, supplies the adapter, title, table name, list template and search
 * behaviour. onStart sets the title, registers for search expand and collapse when the host is a
 * BaseToolbarActivity, rebuilds the list if bookmarks changed under this list's key, and logs a
 * page view. Search text and expanded state live in a SearchParcel saved with the instance. The
 * menu's search item appears only after a background check. After the user returns from a tapped
 * row, that row's bookmark state is read again in the background.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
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

public class MultilevelListFragment extends ListViewFragment implements BaseToolbarActivity.ExpandSearchDelegate {

    public static final String TAG = MultilevelListFragment.class.getSimpleName();
    /**
     * Parceled in onSaveInstanceState; it stays null when there are neither arguments nor saved
     * state, and then most setup, the menu and bookmark refreshes are skipped.
     */
    MLLAdapterFetcher adapterFetcher;
    /**
     * Position of the last tapped row, or -1 when none was tapped since creation; updateBookmark
     * uses it to choose between refreshing one row and rebuilding the list.
     */
    int clickedPosition;
    /**
     * Created on first use by getSearchParcel, so callers go through that method rather than the
     * field.
     */
    private SearchParcel searchParcel;
    private String listTitle;
    /**
     * Key passed to Bookmark.hasChanged: the template's list name joined with its level, or this
     * class's name when there is no template.
     */
    private String hasChangedName;

    /**
     * Builds the view title for analytics; for example listTitle "Speakers", list name "people"
     * and level 2 give "Speakers { listName: people, level: 2 }". With no template both values are
     * empty, and a null listTitle is written as "null" by StringBuilder.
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
        // The extras are not used; the adapter and title come only from the fetcher, so the
        // fetcher must exist before this runs.
        ListAdapter adapter = adapterFetcher.generateAdapter(getActivity());
        setListAdapter(adapter);
        listTitle = adapterFetcher.getTitle();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (l != null) {
            // Remembered so that updateBookmark can refresh this row when the list is shown again.
            clickedPosition = position;
            Object theObject = l.getItemAtPosition(position);

            String navigateUrl = null;
            // JSON rows are list entries and Cursor rows are search results; for any other row
            // type navigateUrl stays null and is still passed to navigateToUrl.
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
        // The cast expects the host to be an AViewController. The expanded state is read from the
        // activity at save time, so the parcel matches the screen.
        searchParcel.setSearchExpanded(((AViewController) getActivity()).isSearchViewExpanded());

        outState.putParcelable("search_parcel", searchParcel);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 is the default whenever there is no saved position.
        clickedPosition = -1;
        if (savedInstanceState != null) {
            adapterFetcher = savedInstanceState.getParcelable("adapter_fetcher");
            clickedPosition = savedInstanceState.getInt("clicked_position");
            searchParcel = savedInstanceState.getParcelable("search_parcel");
        }
        // Saved state takes priority over arguments. A restored fetcher gets initCallback with the
        // new activity, while a new one is built from the arguments.
        if ((adapterFetcher == null) && (getArguments() != null)) {
            // The first time the fragment is shown.
            adapterFetcher = new MLLAdapterFetcher(getArguments(), getActivity());
        } else if (adapterFetcher != null) {
            // The activity is being recreated.
            adapterFetcher.initCallback(getActivity(), true);
        }
        setHasOptionsMenu(true);
        // Runs after the fetcher is settled, so the key reflects the restored or new template.
        initHasChangedName();
        if (adapterFetcher != null) {
            // Build the list adapter from the fetcher.
            setupDataSource(savedInstanceState);
        }
    }

    /**
     * Creates the parcel on first use, so callers never get null.
     */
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
            // Gives the fetcher the saved bundle once the view exists.
            adapterFetcher.onRestore(getActivity(), savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(listTitle);
        // Null without a fetcher; it is sent to analytics as is.
        String tableName = (adapterFetcher != null) ? adapterFetcher.getTableName() : null;

        if ( getActivity() instanceof BaseToolbarActivity ) {
            ((BaseToolbarActivity) getActivity()).addExpandSearchDelegate( this );
        }

        // Rebuilds the data when a bookmark under this list's key changed while the fragment was
        // stopped.
        if (Bookmark.hasChanged(hasChangedName)) {
            resetListForBookmarkChanges();
        }
        String metricsTitle = getMetricsTitle();
        // The metrics title must be in the shared map before pageViewed reads it.
        getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, metricsTitle);

        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,
                TrackedParameterType.VIEW_TYPE_MULTILEVEL_LIST,
                tableName, getArguments(), getMetricsStringValues());
    }

    private void resetListForBookmarkChanges() {
        if(adapterFetcher != null && getActivity() != null){
            // re-init the loaders
            adapterFetcher.initCallback(getActivity(), true);
            // The order matters: initCallback binds the fetcher to the current activity,
            // restartLoader reloads the data, and then a new adapter (second argument true)
            // replaces the old one.
            adapterFetcher.restartLoader(getActivity());
            // Rebuild the adapter after the loader restart.
            ListAdapter adapter = adapterFetcher.generateAdapter(getActivity(), true);
            setListAdapter(adapter);
        }
    }

    @Override
    protected void restoreListPosition() {
        // With no bookmark change the superclass restores the position. Otherwise the restore is
        // posted to run later, and the view is checked again because the fragment may have lost it
        // by then.
        if(!Bookmark.hasChanged(hasChangedName)) {
            super.restoreListPosition();
        } else {
            getListView().post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        final ListView listView = getListView();
                        if (listView != null) {
                            // After scrolling back to the saved position, the bookmark data is
                            // brought up to date.
                            listView.setSelectionFromTop(listPosition.getScrollPosition(), listPosition.getTop());
                            updateBookmark();
                        }
                    }
                }
            });
        }
    }

    private void updateBookmark() {
        // With no tapped row the whole list is rebuilt. With a tapped JSON row only its bookmark
        // is re-read, keyed by its "oid"; Cursor rows from search are skipped.
        if(clickedPosition== -1) {
            // If there wasn't an item clicked there is more information to update.
            resetListForBookmarkChanges();
        } else {
            Object item = getListView().getItemAtPosition(clickedPosition);
            if(item instanceof JSONObject) {
                try {
                    // getString throws when the row has no "oid"; the catch below logs it and
                    // leaves the row unchanged.
                    String entityOid = ((JSONObject) item).getString("oid");
                    AsyncTask<String, Void, Boolean> updateBookmarkTask = new UpdateBookmarkTask(this, item);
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
        // Balances the addExpandSearchDelegate in onStart, so a stopped fragment gets no search
        // callbacks.
        if ( getActivity() instanceof BaseToolbarActivity ) {
            ((BaseToolbarActivity) getActivity()).removeExpandSearchDelegate( this );
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Without a fetcher this fragment adds no menu items.
        if (adapterFetcher != null) {
            inflater.inflate(R.menu.multi_level_list_fragment, menu);
            MenuItem searchItem = menu.findItem(R.id.action_search);
            // Hidden until SearchSetupTask confirms search is enabled, so the item never shows for
            // a list that cannot be searched.
            searchItem.setVisible(false);

            AsyncTaskInstrumentation.execute(new SearchSetupTask(this, searchItem));
        }
    }

    @Override
    public void onExpandSearchView(MenuItem item) {
        getSearchParcel().setSearchExpanded(true);
    }

    @Override
    public void onCollapseSearchView() {
        // Clears the saved query and expanded flag, takes the fetcher out of search mode, and puts
        // the normal list adapter back in place of the search results.
        getSearchParcel().setOngoingSearch(null);
        getSearchParcel().setSearchExpanded(false);
        adapterFetcher.clearSearch(getActivity());

        ListAdapter adapter = adapterFetcher.generateAdapter(getActivity());
        setListAdapter(adapter);
    }

    @Override
    public void setupFastScroll() {
        // Fast scroll is always turned off for this list.
        getListView().setFastScrollEnabled(false);
    }

    /**
     * Reads whether the tapped row's entity is bookmarked now and puts that into the row, so the list
     * shows the bookmark set or cleared on the detail page.
     */
    static class UpdateBookmarkTask extends AsyncTask<String, Void, Boolean> {
        final MultilevelListFragment fragment;
        final Object item;

        UpdateBookmarkTask(MultilevelListFragment fragment, Object item) {
            this.fragment = fragment;
            this.item = item;
        }

        @Override
        protected Boolean doInBackground(String... entityOids) {
            // Runs off the main thread; entityOids[0] is the single oid passed by updateBookmark,
            // checked in the fetcher's table.
            return Bookmark.isBookmark(fragment.adapterFetcher.getTableName(), entityOids[0]);
        }

        @Override
        protected void onPostExecute(Boolean isBookmark) {
            JSONObject row = (JSONObject) item;
            // Rows without the key have no bookmark button; the value follows BookmarkHelper: true or
            // JSONObject.NULL.
            if (!row.has("favoriteOid") || fragment.getView() == null) {
                return;
            }
            try {
                row.put("favoriteOid", isBookmark ? Boolean.TRUE : JSONObject.NULL);
            } catch (JSONException ignored) {
            }
            // Only a BaseAdapter can be told to redraw; the changed row object is redrawn in place
            // without reloading.
            ListAdapter adapter = fragment.getListAdapter();
            if (adapter instanceof BaseAdapter) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        }
    }

    /**
     * Checks off the main thread whether the list can be searched, and if so shows the search item
     * and sets up its search view with the saved query and expanded state.
     */
    static class SearchSetupTask extends AsyncTask<Void, Void, Boolean> {
        final MultilevelListFragment fragment;
        final MenuItem searchItem;

        SearchSetupTask(MultilevelListFragment fragment, MenuItem searchItem) {
            this.fragment = fragment;
            this.searchItem = searchItem;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Asked off the main thread; onPostExecute gets the answer on the main thread.
            return fragment.adapterFetcher.searchEnabled();
        }

        @Override
        protected void onPostExecute(Boolean searchEnabled) {
            // Nothing happens when search is off or the fragment has left its activity by the time
            // the check ends.
            if (!searchEnabled || fragment.getActivity() == null) {
                return;
            }
            searchItem.setVisible(true);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

            // Read now, so text changes from the listener below do not alter what gets restored.
            String queryText = fragment.getSearchParcel().getOngoingSearch().toString();
            boolean isExpanded = fragment.getSearchParcel().isSearchExpanded();
            // Posting runs setQuery on a later pass of the main thread, after the expansion below
            // and the listeners set here are in place.
            searchView.post(new RestoreQueryText(this, searchView, queryText, isExpanded));
            if (isExpanded) {
                searchItem.expandActionView();
                searchView.setIconified(false);
            }

            // The query hint comes from the fetcher, so it can differ between lists.
            searchView.setQueryHint(fragment.adapterFetcher.getSearchHint());
            searchView.setOnQueryTextListener(new SearchQueryListener(this, searchView));
            // A BaseToolbarActivity reports expand and collapse through the delegate added in onStart.
            if (!(fragment.getActivity() instanceof BaseToolbarActivity)) {
                MenuItemCompat.setOnActionExpandListener(searchItem, new SearchExpandListener(this));
            }
        }

        /**
         * Puts the saved query text back without submitting it; if the saved state was collapsed
         * but the activity reports its search view as expanded, the item is collapsed so the
         * screen matches the saved state.
         */
        static class RestoreQueryText implements Runnable {
            final SearchSetupTask         task;
            final SearchView         searchView;
            final String             queryText;
            final boolean            isExpanded;

            RestoreQueryText( SearchSetupTask task, SearchView searchView,
                                        String queryText,
                                        boolean isExpanded )
            {
                this.task = task;
                this.searchView = searchView;
                this.queryText = queryText;
                this.isExpanded = isExpanded;
            }

            @Override
            public void run() {
                searchView.setQuery( queryText, false );

                if ( !isExpanded ) {
                    Activity activity = task.fragment.getActivity();

                    if ( activity != null
                            && activity instanceof AViewController
                            && ( (AViewController) activity ).isSearchViewExpanded() ) {

                        MenuItemCompat.collapseActionView( task.searchItem );
                    }
                }
            }
        }

        /**
         * Submitting a query puts the fetcher into search mode, swaps in its new adapter, runs the
         * query and hides the keyboard through clearFocus; each text change is only recorded in
         * the SearchParcel so onSaveInstanceState can keep it. Both methods return true, so
         * SearchView takes no default action.
         */
        static class SearchQueryListener implements SearchView.OnQueryTextListener {
            final SearchSetupTask         task;
            final SearchView         searchView;

            SearchQueryListener( SearchSetupTask task, SearchView searchView ) {
                this.task = task;
                this.searchView = searchView;
            }

            @Override
            public boolean onQueryTextSubmit( String query ) {
                task.fragment.adapterFetcher.startSearch( task.fragment.getActivity() );

                ListAdapter adapter = task.fragment.adapterFetcher.generateAdapter( task.fragment.getActivity() );
                task.fragment.setListAdapter( adapter );

                task.fragment.adapterFetcher.onSearch( query, task.fragment.getActivity() );
                searchView.clearFocus();

                return true;
            }

            @Override
            public boolean onQueryTextChange( String query ) {
                task.fragment.getSearchParcel().setOngoingSearch( query );

                return true;
            }
        }

        /**
         * Used only when the host is not a BaseToolbarActivity; it forwards collapse and expand to
         * the fragment's delegate methods, and returning true lets the item expand or collapse.
         */
        static class SearchExpandListener implements MenuItemCompat.OnActionExpandListener {
            final SearchSetupTask         task;

            SearchExpandListener( SearchSetupTask task ) {
                this.task = task;
            }

            @Override
            public boolean onMenuItemActionCollapse( MenuItem item ) {
                task.fragment.onCollapseSearchView();

                return true;
            }

            @Override
            public boolean onMenuItemActionExpand( MenuItem item ) {
                task.fragment.onExpandSearchView( item );

                return true;
            }
        }
    }
}
