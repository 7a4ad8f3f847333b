package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;

import com.pelnenix.bearing.client.global.controller.AViewController;

/**
 * Restores the saved query text on the search view, and collapses the view if it was not expanded
 * when state was saved but the activity shows it expanded.
 */
class MultilevelListFragment$3$1 implements Runnable {
            final com.pelnenix.bearing.client.eventguide.controller.MultilevelListFragment$3         task;
            final SearchView         searchView;
            final String             queryText;
            final boolean            isExpanded;

            MultilevelListFragment$3$1( MultilevelListFragment$3 task, SearchView searchView,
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
                // false sets the text without submitting it, so no search runs here.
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
