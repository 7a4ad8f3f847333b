package com.pelnenix.bearing.client.eventguide.controller;

import android.support.v7.widget.SearchView;
import android.widget.ListAdapter;

/**
 * Runs the search on submit, and stores the typed text so it survives state saving.
 */
class MultilevelListFragment$3$2 implements SearchView.OnQueryTextListener {
            final com.pelnenix.bearing.client.eventguide.controller.MultilevelListFragment$3         task;
            final SearchView         searchView;

            MultilevelListFragment$3$2( MultilevelListFragment$3 task, SearchView searchView ) {
                this.task = task;
                this.searchView = searchView;
            }

            @Override
            public boolean onQueryTextSubmit( String query ) {
                // The fetcher is put into search mode before the adapter is generated, so the new
                // adapter is the search adapter; the query is run only after that.
                task.fragment.adapterFetcher.startSearch( task.fragment.getActivity() );

                ListAdapter adapter = task.fragment.adapterFetcher.generateAdapter( task.fragment.getActivity() );
                task.fragment.setListAdapter( adapter );

                task.fragment.adapterFetcher.onSearch( query, task.fragment.getActivity() );
                // Clearing focus hides the keyboard after a submit.
                searchView.clearFocus();

                return true;
            }

            @Override
            public boolean onQueryTextChange( String query ) {
                task.fragment.getSearchParcel().setOngoingSearch( query );

                return true;
            }
        }
