/*
 * Shows the tablet launch area layout and adds a search action to the options menu. The search
 * text and whether the search is expanded live in a SearchParcel that is saved with the instance
 * state and restored in onCreate. Expand and collapse events reach onExpandSearchView and
 * onCollapseSearchView in one of two ways. A BaseToolbarActivity calls them as a delegate while
 * the fragment is started; any other activity triggers them through a listener set on the menu
 * item. Submitting a query shows a FullTextSearchFragment in the center container under the
 * "centerFragment" tag.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.gallery.FullScreenImageFragment;
import com.pelnenix.bearing.client.eventguide.search.FullTextSearchFragment;
import com.pelnenix.bearing.client.eventguide.search.SearchParcel;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

/**
 * Empty fragment that provides a center launch area for tablets
 */
public class TabletSplashFragment extends FullScreenImageFragment implements BaseToolbarActivity.ExpandSearchDelegate {

    /* Object Variables */
    private SearchParcel searchParcel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the parcel written by onSaveInstanceState. On a first creation the field stays
        // null, and getSearchParcel creates an empty parcel the first time it is needed.
        if (savedInstanceState != null) {
            this.searchParcel = savedInstanceState.getParcelable("search_parcel");
        }

        // Without this call, the fragment manager never calls onCreateOptionsMenu, so the search
        // item would not be added.
        setHasOptionsMenu(true);
    }

    /**
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tablet_view_launch_area, container, false);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();

        // Registration lasts only while the fragment is started. onStop removes it, so a stopped
        // fragment is no longer told about expand or collapse.
        if( getActivity() instanceof BaseToolbarActivity ){
            ((BaseToolbarActivity)getActivity()).addExpandSearchDelegate(this);
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();

        if( getActivity() instanceof BaseToolbarActivity ){
            ((BaseToolbarActivity)getActivity()).removeExpandSearchDelegate(this);
        }
    }

    /**
     * @see com.pelnenix.bearing.client.eventguide.gallery.FullScreenImageFragment#onCreateOptionsMenu(android.view.Menu,
     *      android.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu can be built while the fragment is detached. In that case nothing is inflated
        // and super is not called.
        if (getActivity() == null) {
            return;
        }

        /* Inflate the menu; this adds items to the action bar, if it is present. */
        inflater.inflate(R.menu.map_fragment, menu);

        final MenuItem item = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);

        // The text and expanded flag are read now, so the posted runnable applies the state the
        // parcel held when the menu was built, not later edits.
        final String queryText = getSearchParcel().getOngoingSearch().toString();
        final boolean isExpanded = getSearchParcel().isSearchExpanded();

        // Posting defers the work until the SearchView's queue runs it. Passing false to setQuery
        // restores the text without submitting it.
        searchView.post(new Runnable() {

            @Override
            public void run() {
                searchView.setQuery(queryText, false);

                if (!isExpanded) {
                    Activity activity = getActivity();
                    if (activity != null && activity instanceof AViewController) {
                        boolean controllerExpanded = ((AViewController) activity).isSearchViewExpanded();

                        // This case arises when the saved state was collapsed but the activity
                        // still reports its search view as expanded.
                        if (controllerExpanded) {
                            /* The saved state was collapsed, so collapse the item the controller still shows expanded. */
                            MenuItemCompat.collapseActionView(item);
                        }
                    }

                }
            }
        });

        /* Expand the search menu item if necessary. */
        if (getSearchParcel().isSearchExpanded()) {
            // The item is expanded and un-iconified so that restored expanded state shows an open
            // text field, not just the search icon.
            item.expandActionView();
            searchView.setIconified(false);
        }

        /* Search Text change listener */
        searchView.setQueryHint(getString(com.pelnenix.bearing.R.string.universal_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                /* synthesize an Intent from the query */
                Intent searchIntent = new Intent();
                searchIntent.putExtra(SearchManager.QUERY, query);

                // The query is written into the intent and then read back, and APP_DATA is looked
                // up on the same intent.
                final String searchQuery = searchIntent.getStringExtra(SearchManager.QUERY);
                final Bundle appData = searchIntent.getBundleExtra(SearchManager.APP_DATA);

                if (appData == null) {
                    // Reuse the full text search fragment already in the center container, or create one,
                    // and show it there.
                    Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("centerFragment");

                    FullTextSearchFragment fullTextFragment;

                    // An existing center fragment is reused only if it is a
                    // FullTextSearchFragment. A new one starts with the ongoing search text from
                    // the parcel.
                    if (fragment == null || !(fragment instanceof FullTextSearchFragment)) {
                        fullTextFragment = new FullTextSearchFragment();
                        fullTextFragment.setSearchQuery(getSearchParcel().getOngoingSearch());
                    } else {
                        fullTextFragment = (FullTextSearchFragment) fragment;
                    }

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                    // The transaction uses replace when anything already sits under
                    // "centerFragment" and add when the tag is empty, so the container holds only
                    // one fragment with that tag.
                    Fragment currFragment = getActivity().getSupportFragmentManager().findFragmentByTag("centerFragment");
                    if( currFragment != null ){
                        transaction.replace(
                                R.id.container,
                                fullTextFragment,
                                "centerFragment");
                    } else {
                        transaction.add(
                                R.id.container,
                                fullTextFragment,
                                "centerFragment");
                    }


                    // Adding the transaction to the back stack lets Back return to whatever the
                    // center container showed before the search.
                    transaction.addToBackStack("nx://fullTextSearch");
                    transaction.commit();
                } else {
                    /* Construct a builder to handle the current URL */
                    String nxUrl = appData.getString("source");
                    CompassUriBuilder builder = new CompassUriBuilder();
                    builder.encodedPath(nxUrl);
                    builder.appendQueryParameter("search", searchQuery);

                    IntentBuilder intentBuilder = new IntentBuilder();
                    Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(getActivity(), builder.toString());
                    intent.putExtras(appData);
                    startActivity(intent);
                }

                // When the activity is not a BaseToolbarActivity, collapsing the item fires the
                // listener below, which clears the stored query and the expanded flag.
                item.collapseActionView();
                searchView.clearFocus();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Every keystroke goes into the parcel, so the typed text survives
                // onSaveInstanceState and is restored into the SearchView.
                getSearchParcel().setOngoingSearch(newText);
                return true;
            }
        });

        /* Track expand and collapse here when the activity does not notify this fragment as a delegate */
        if (!(getActivity() instanceof BaseToolbarActivity)) {
            // Returning true from both callbacks lets the expand or collapse go ahead after the
            // state has been recorded.
            MenuItemCompat.setOnActionExpandListener(item,
                    new MenuItemCompat.OnActionExpandListener() {

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            onCollapseSearchView();
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            onExpandSearchView(item);
                            return true;
                        }
                    });
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /** @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle) */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.searchParcel = getSearchParcel();
        // The expanded flag comes from the activity's current search view, not from the parcel.
        // The activity must therefore be an AViewController, or the cast throws.
        this.searchParcel.setSearchExpanded(((AViewController) getActivity()).isSearchViewExpanded());

        outState.putParcelable("search_parcel", this.searchParcel);
    }


    /**
     * @return the search parcel
     */
    private SearchParcel getSearchParcel() {
        // The parcel is created lazily, so after this method returns the field is never null.
        if (this.searchParcel == null) {
            this.searchParcel = new SearchParcel();
        }

        return this.searchParcel;
    }

    @Override public void onExpandSearchView(MenuItem item) {
        getSearchParcel().setSearchExpanded(true);
    }

    @Override public void onCollapseSearchView() {
        // Collapsing drops the ongoing query together with the expanded flag, so a recreated menu
        // starts empty and collapsed.
        getSearchParcel().setOngoingSearch(null);
        getSearchParcel().setSearchExpanded(false);
    }
}
