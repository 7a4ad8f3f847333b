/*
 * Hosts two event lists in a ViewPager with tabs and keeps one search query that both lists share.
 * The query and the selected tab survive recreation through the saved state bundle, and the tab
 * also survives the loss of the view through the tabPosition field. The adapter tracks the pages
 * it creates or restores in a position-indexed array so that doSearch can reach them. New pages
 * get the current query as their "query" argument, and pages that already have a view are told
 * directly. Once the view is destroyed the pager and the tracked pages are dropped, so a search
 * made then only updates the stored query.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;

/**
 * The event directory screen: the current and upcoming events and the past events, as two tabs
 * of event lists. A search submitted in the directory applies to both lists, and resetting it
 * brings both back to all events.
 */
public class EventDirectoryFragment extends Fragment {

    /**
     * These indexes double as pager positions, and any position other than TAB_PAST becomes the
     * current-and-future list.
     */
    private static final int TAB_CURRENT_AND_FUTURE = 0;
    private static final int TAB_PAST = 1;
    /**
     * Used both as the adapter count and to set the off-screen page limit, so adding a tab means
     * raising this value.
     */
    private static final int TAB_COUNT = 2;

    private static final String STATE_QUERY = "query";
    private static final String STATE_TAB = "tab_position";

    /**
     * The submitted search, or null for all events.
     */
    private String query;

    /**
     * Restored from saved state, refreshed from the pager in onDestroyView, and applied in
     * onViewCreated.
     */
    private int tabPosition = TAB_CURRENT_AND_FUTURE;

    private ViewPager pager;

    /**
     * The list fragments by tab, filled as the pager creates or restores them.
     */
    private final SparseArray<BaseEventListFragment> pages = new SparseArray<BaseEventListFragment>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            query = savedInstanceState.getString(STATE_QUERY);
            // A bundle without the tab key falls back to the first tab.
            tabPosition = savedInstanceState.getInt(STATE_TAB, TAB_CURRENT_AND_FUTURE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_directory_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pager = (ViewPager) view.findViewById(R.id.event_directory_pager);
        TabLayout tabs = (TabLayout) view.findViewById(R.id.event_directory_tabs);

        // Both lists stay alive, so a search reaches the hidden one as well.
        pager.setOffscreenPageLimit(TAB_COUNT - 1);
        pager.setAdapter(new EventListPagerAdapter(getChildFragmentManager()));
        tabs.setupWithViewPager(pager);
        // Set after the adapter is attached, because a ViewPager cannot move to a page before it
        // has an adapter.
        pager.setCurrentItem(tabPosition);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_QUERY, query);
        // Between onDestroyView and the next view the pager is null, so the remembered tab is
        // saved instead.
        outState.putInt(STATE_TAB, pager != null ? pager.getCurrentItem() : tabPosition);
    }

    @Override
    public void onDestroyView() {
        if (pager != null) {
            // Read before the pager reference is dropped, so the next onViewCreated opens the same
            // tab.
            tabPosition = pager.getCurrentItem();
        }
        pager = null;
        // Cleared so doSearch cannot reach fragments of the destroyed view; the adapter registers
        // pages again when the next view instantiates them.
        pages.clear();
        super.onDestroyView();
    }

    /**
     * Shows the events matching the search in both lists.
     *
     * @param query the submitted search; empty or null shows all events again
     */
    public void doSearch(String query) {
        // Stored even when no page exists yet, so pages created later by newPage get it and
        // onSaveInstanceState keeps it.
        this.query = query;
        for (int i = 0; i < pages.size(); i++) {
            BaseEventListFragment page = pages.valueAt(i);
            // A list whose view is not made yet reads the query from its arguments.
            if (page.getArguments() != null) {
                // Fragment arguments are kept when a fragment is recreated, so a restored page
                // also starts from the latest query.
                page.getArguments().putString("query", query);
            }
            if (page.getView() != null) {
                page.doSearch(query);
            }
        }
    }

    /**
     * Drops the search: both lists show all events again.
     */
    public void resetList() {
        // null goes down the same path as a new search, so the arguments and the live pages are
        // reset together.
        doSearch(null);
    }

    private BaseEventListFragment newPage(int position) {
        BaseEventListFragment page;
        if (position == TAB_PAST) {
            page = new PastEventsListFragment();
        } else {
            page = new CurrentAndFutureEventsListFragment();
        }
        Bundle arguments = new Bundle();
        // A null query is stored as a null argument, the same value doSearch(null) writes to
        // existing pages.
        arguments.putString("query", query);
        page.setArguments(arguments);
        return page;
    }

    /**
     * One list per tab; pages restored by the fragment manager are registered too, since the
     * pager hands them out through instantiateItem.
     */
    private class EventListPagerAdapter extends FragmentPagerAdapter {

        EventListPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * FragmentPagerAdapter calls this only when the child manager holds no fragment for the
         * position; restored pages skip it and keep their saved arguments.
         */
        @Override
        public Fragment getItem(int position) {
            return newPage(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (item instanceof BaseEventListFragment) {
                // Registered on every instantiation, whether the fragment was just made or found
                // in the manager.
                pages.put(position, (BaseEventListFragment) item);
            }
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed before the superclass detaches the fragment, so doSearch does not reach a
            // page that has been torn down.
            pages.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than TAB_PAST gets the current-and-upcoming title.
            return getString(position == TAB_PAST
                    ? com.pelnenix.bearing.R.string.directory_tab_past_events
                    : com.pelnenix.bearing.R.string.directory_tab_current_upcoming_events);
        }
    }
}
