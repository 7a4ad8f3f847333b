/*
 * Adds a toolbar search box, a filter screen opened for a result, and a banner describing the
 * active filter to the multi-day schedule list. Search state is kept in a SearchParcel that is
 * created on first use and carried across recreation in the saved-state bundle. Submitting or
 * collapsing a search reloads the list for the selected date. Every reload through the
 * four-argument loadList then refreshes the banner. The banner text is built on a background task
 * and is shown only when the view model's compare result is not COMPARE_EQUAL.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.search.SearchParcel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.ActionBarMenuItemStyler;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

public class ScheduleListFragment extends MultiDaysScheduleListFragment implements BaseToolbarActivity.ExpandSearchDelegate {

    private SearchParcel searchParcel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            // Restores the parcel written in onSaveInstanceState; when none was saved,
            // getSearchParcel creates an empty one on first use.
            searchParcel = savedInstanceState.getParcelable("search_parcel");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View list = super.onCreateView(inflater, container, savedInstanceState);
        updateFilterBanner();
        return list;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering lets the activity's search expand and collapse events reach
        // onExpandSearchView and onCollapseSearchView.
        if(getActivity() instanceof BaseToolbarActivity){
            ((BaseToolbarActivity)getActivity()).addExpandSearchDelegate(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 99 matches the launch of ScheduleFilterActivity below, and the returned
        // query string replaces the current filter object.
        if (resultCode == Activity.RESULT_OK && requestCode == 99) {

            scheduleFilter = new ScheduleFilter(data.getStringExtra("filterQueryString"));
            logEventPageViewedMetrics();

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("search_parcel", searchParcel);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.schedule_list_fragment, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);

        // Text still being typed wins over the last submitted search, so a rebuilt menu puts back
        // whatever was in the box.
        String query = getSearchParcel().getOngoingSearch().toString();
        if (TextUtils.isEmpty(query))
            query = getSearchParcel().getSubmittedSearch().toString();

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        if (searchView != null) {

            // When the parcel says search was open, the box is reopened with the query set but not
            // submitted (false), and focus is cleared.
            if (getSearchParcel().isSearchExpanded()) {
                searchItem.expandActionView();
                searchView.setIconified(false);
                searchView.setQuery(query, false);
                searchView.clearFocus();
            } else {
                searchItem.collapseActionView();
            }

            searchView.setQueryHint(getString(com.pelnenix.bearing.R.string.universal_search));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // The query is stored before loadList runs, because loadList reads the
                    // submitted search from the parcel.
                    getSearchParcel().setSubmittedSearch(s);
                    getRecyclerView().scrollToPosition(0);
                    loadList();
                    searchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing only records the text; the list reloads only on submit.
                    getSearchParcel().setOngoingSearch(newText);
                    return true;
                }
            });

        }

        MenuItem filterItem = menu.findItem(R.id.action_filter);

        // The filter item is a styled text view; tapping it opens the filter screen with the
        // current filter string, and onActivityResult handles the reply.
        int textColor = getResources().getColor(R.color.nav_bar_text);
        TextView tv = ActionBarMenuItemStyler.getStyledTextActionView(getActivity(), textColor, android.R.color.holo_blue_light, android.R.color.transparent, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ScheduleFilterActivity.class);
                i.putExtra("filterQueryString", scheduleFilter.getFilterQueryString());
                startActivityForResult(i, 99);
            }
        });
        tv.setText(com.pelnenix.bearing.R.string.schedule_schedule_filter_button);
        filterItem.setActionView(tv);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Created lazily, so callers never receive null, even before state is restored or when none
     * was saved.
     */
    SearchParcel getSearchParcel() {
        if (searchParcel == null) {
            searchParcel = new SearchParcel();
        }
        return searchParcel;
    }

    @Override
    protected Uri getSpinnerObservedContentChangeUri(Event event) {
        // Returns null, so this list supplies no observed change URI for the date spinner.
        return null;
    }

    @Override
    protected Uri getSpinnerContentUri(Event event) {
        // Spinner dates come from the event's "schedule_dates" list URI.
        return EventContentProvider.buildListUri(event, "schedule_dates").build();
    }

    @Override
    protected int getListEmptyViewMode() {
        // Once a search has been submitted, empty-view mode 2 replaces the parent's choice.
        return !TextUtils.isEmpty(getSearchParcel().getSubmittedSearch().toString())
                ? 2
                : super.getListEmptyViewMode();
    }

    protected void updateFilterBanner() {
        if (getView() != null) {
            //hide the banner while its algorithm is running.
            getView().findViewById(R.id.filter_banner_container).setVisibility(View.GONE);

            // A task starts only when the view model holds a filter; otherwise the banner stays
            // hidden.
            if (listViewModel != null && listViewModel.getScheduleFilter() !=null) {
                AsyncTask<ScheduleFilter, Void, String> updateBannerAsyncTask = new AsyncTask<ScheduleFilter, Void, String>() {
                    @Override
                    protected String doInBackground(ScheduleFilter... params) {
                        // With no parameter, null is returned as the banner text.
                        if (params.length > 0) {
                            ScheduleFilter filter = params[0];
                            return filter.getBannerTextDescription();
                        } else {
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // A COMPARE_EQUAL result leaves the banner hidden from the step above; any
                        // other result shows the computed text.
                        MultiDaysScheduleListFragment.CompareResult cr = listViewModel.getCompareResult();
                        if(cr != MultiDaysScheduleListFragment.CompareResult.COMPARE_EQUAL) {
                            setFilterBannerText(result);
                        }

                        super.onPostExecute(result);
                    }
                };

                // executeParallel uses the thread pool, so this task does not wait behind other
                // serial AsyncTasks.
                AsyncTaskCompat.executeParallel(updateBannerAsyncTask, listViewModel.getScheduleFilter());
            }
        }
    }

    /**
     * Set the filter banner text
     *
     * @param bannerTextToDisplay String
     */
    final void setFilterBannerText(String bannerTextToDisplay) {
        // Does nothing once the view is gone, for example when the banner task finishes after the
        // view is destroyed.
        if (getView() != null) {

            View filterContainer = getView().findViewById(R.id.filter_banner_container);
            filterContainer.setVisibility(View.VISIBLE);

            TextView bannerText = (TextView) filterContainer.findViewById(R.id.filter_banner_text);
            bannerText.setText(getString(com.pelnenix.bearing.R.string.schedule_filter_banner, bannerTextToDisplay));

            View cancelBannerButton = filterContainer.findViewById(R.id.filter_banner_clear_button);

            // Clearing hides the banner, empties every criterion of scheduleFilter and reloads;
            // that reload calls updateFilterBanner again.
            cancelBannerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getView() != null) {
                        getView().findViewById(R.id.filter_banner_container).setVisibility(View.GONE);

                        if (scheduleFilter != null) {

                            scheduleFilter.clearAllFilter();
                            loadList();
                        }

                    }
                }
            });
        }
    }

    @Override
    public void onExpandSearchView(MenuItem menuItem) {
        getSearchParcel().setSearchExpanded(true);
    }

    @Override
    public void onCollapseSearchView() {
        // Collapsing discards both query texts and the expanded flag, then reloads so results no
        // longer depend on a search.
        getSearchParcel().setOngoingSearch(null);
        getSearchParcel().setSubmittedSearch(null);
        getSearchParcel().setSearchExpanded(false);
        loadList();
    }

    private void loadList() {
        // Reloads the view model's selected date with force set to true.
        String date = listViewModel.getSelectedDate();
        loadList(date, true);
    }

    @Override
    protected boolean loadList(String date, boolean force) {
        // Passes the member scheduleFilter and the submitted search text to the full overload.
        return loadList(date, scheduleFilter, getSearchParcel().getSubmittedSearch().toString(), force);
    }

    @Override
    protected boolean loadList(String date, ScheduleFilter theScheduleFilter, String search, boolean force) {
        // The banner is refreshed after each load made through this overload, whether or not new
        // data was loaded.
        boolean loadedNew = super.loadList(date, theScheduleFilter, search, force);
        updateFilterBanner();
        return loadedNew;
    }
}
