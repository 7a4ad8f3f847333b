package com.pelnenix.bearing.client.eventguide.controller;

import android.os.AsyncTask;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import com.pelnenix.bearing.widget.BaseToolbarActivity;

/**
 * Checks off the main thread whether the list can be searched, and if so shows the search item
 * and sets up its search view with the saved query and expanded state.
 */
class MultilevelListFragment$3 extends AsyncTask<Void, Void, Boolean> {
    final MultilevelListFragment fragment;
    final MenuItem searchItem;

    MultilevelListFragment$3(MultilevelListFragment fragment, MenuItem searchItem) {
        this.fragment = fragment;
        this.searchItem = searchItem;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return fragment.adapterFetcher.searchEnabled();
    }

    @Override
    protected void onPostExecute(Boolean searchEnabled) {
        if (!searchEnabled || fragment.getActivity() == null) {
            return;
        }
        searchItem.setVisible(true);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // Read now, so text changes from the listener below do not alter what gets restored.
        String queryText = fragment.getSearchParcel().getOngoingSearch().toString();
        boolean isExpanded = fragment.getSearchParcel().isSearchExpanded();
        searchView.post(new MultilevelListFragment$3$1(this, searchView, queryText, isExpanded));
        if (isExpanded) {
            searchItem.expandActionView();
            searchView.setIconified(false);
        }

        searchView.setQueryHint(fragment.adapterFetcher.getSearchHint());
        searchView.setOnQueryTextListener(new MultilevelListFragment$3$2(this, searchView));
        // A BaseToolbarActivity reports expand and collapse through the delegate added in onStart.
        if (!(fragment.getActivity() instanceof BaseToolbarActivity)) {
            MenuItemCompat.setOnActionExpandListener(searchItem, new MultilevelListFragment$3$3(this));
        }
    }
}
