package com.pelnenix.bearing.client.eventguide.controller;

import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

/**
 * Sends the search item's expand and collapse to the fragment; returning true lets the action view
 * change state.
 */
class MultilevelListFragment$3$3 implements MenuItemCompat.OnActionExpandListener {
            final com.pelnenix.bearing.client.eventguide.controller.MultilevelListFragment$3         task;

            MultilevelListFragment$3$3( MultilevelListFragment$3 task ) {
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
