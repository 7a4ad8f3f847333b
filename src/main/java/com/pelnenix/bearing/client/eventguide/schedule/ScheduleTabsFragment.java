/*
 * Hosts the schedule tabs in a ViewPager with a TabLayout and a floating add button.
 * SchedulePagerAdapter builds one child fragment per tab from a ScheduleTabsViewModel for the
 * selected event, and it tracks the page currently shown. The add button acts only on
 * MyScheduleListFragment, and it is shown only on tabs that support adding while the pager is
 * idle. Between onStart and onStop, a content observer on the invitations URIs recounts a badge on
 * the invitations tab, and a local broadcast rechecks the button. The selected tab is saved by id,
 * and tab colors follow the activity's action bar theme.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.controller.theme.ThemeUpdateableFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.invitations.view.InvitationsFragment;
import com.pelnenix.bearing.client.eventguide.schedule.tabs.ScheduleTabsViewModel;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.view.StyledFloatingActionButton;
import com.pelnenix.view.StyledTabLayout;
import com.pelnenix.view.util.StyleManager;
import com.readystatesoftware.viewbadger.BadgeView;

public class ScheduleTabsFragment extends ThemeUpdateableFragment {

    private static final String TAG = ScheduleTabsFragment.class.getSimpleName();
    public ViewPager pager;
    public StyledTabLayout tabLayout;
    public StyledFloatingActionButton fab;
    /**
     * The adapter also owns the tab view model, which most methods here read through
     * pagerAdapter.viewModel.
     */
    private SchedulePagerAdapter pagerAdapter;
    private ContentObserver contentObserver;
    private BroadcastReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_schedule_tabs_fragment, container, false);
        pager = (ViewPager) view.findViewById(R.id.pager);
        // Up to two pages on each side of the current one are kept alive instead of being
        // destroyed.
        pager.setOffscreenPageLimit(2);
        tabLayout = (StyledTabLayout) view.findViewById(android.R.id.tabhost);
        fab = (StyledFloatingActionButton) view.findViewById(R.id.list_floating_action_button);
        // Clicks act only when the current page is a MyScheduleListFragment; on any other page
        // they do nothing.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pagerAdapter != null) {
                    if (pagerAdapter.getCurrentFragment() instanceof MyScheduleListFragment) {
                        MyScheduleListFragment myScheduleListFragment = (MyScheduleListFragment)pagerAdapter.getCurrentFragment();
                        myScheduleListFragment.handleCreateAppointmentAction();
                    }
                }
            }
        });

        // initTabs uses pager, tabLayout and fab, so it must run after these lookups.
        initTabs(savedInstanceState);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // These run on every start, and registerBroadcastReceiver is paired with the unregister
        // call in onStop.
        configureFabVisibility();
        updateNotificationsBadgeCount();
        registerBroadcastReceiver();

    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterBroadcastReceiver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The last page index is kept so onSaveInstanceState can still save a tab after the view
        // is gone; -2 means nothing was recorded.
        if (pager != null)
            tabForSaveInstanceState = pager.getCurrentItem();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(pager!=null) {
            // The tab id is saved rather than the page index, and initTabs maps it back to an
            // index through getTabIndex.
            outState.putInt("tab", pagerAdapter.viewModel.getTab(pager.getCurrentItem()).getTabId());
        } else if(tabForSaveInstanceState!=-2) {
            outState.putInt("tab", pagerAdapter.viewModel.getTab(tabForSaveInstanceState).getTabId());
        }
    }

    private void initTabs(Bundle savedInstanceState) {
        pagerAdapter = new SchedulePagerAdapter(Event.getSelectedEvent(), getChildFragmentManager(), getArguments());
        pager.setAdapter(pagerAdapter);

        int tabId;
        if(savedInstanceState != null) {
            // The starting tab is taken from saved state first, then from the "tab" argument, and
            // otherwise the main schedule tab is used.
            tabId = savedInstanceState.getInt("tab");
        } else if(getArguments() != null && getArguments().get("tab") != null) {
            tabId = getArguments().getInt("tab");
        } else {
            tabId = R.id.schedule_tab;
        }
        // For an unknown id the tab is null, so neither the page nor the button is changed here.
        ScheduleTab tab = pagerAdapter.viewModel.getTabWithId(tabId);
        int initalPageIndex = pagerAdapter.viewModel.getTabIndex(tabId);
        if(tab!=null) {
            if (tab.isAddButtonSupported()) {
                fab.show();
            } else {
                fab.hide();
            }
            pager.setCurrentItem(initalPageIndex);
        }

        // When there is only one tab, the tab strip is hidden.
        if(pagerAdapter.viewModel.getTabs().size()==1) {
            tabLayout.setVisibility(View.GONE);
        }

        ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                getActivity().setTitle(pagerAdapter.getPageTitle(position));

                // "android:switcher:<pager id>:<item id>" is the tag FragmentPagerAdapter gives
                // its pages, so this finds the fragment for the current item.
                Fragment frag = getChildFragmentManager().findFragmentByTag(String.format("android:switcher:%d:%d", pager.getId(), pagerAdapter.getItemId(pager.getCurrentItem())));

                // For list and invitations pages, the tab's nx URL is written into the activity
                // intent's data, so the intent matches the visible tab.
                if (frag instanceof MultiDaysScheduleListFragment) {
                    Intent i = frag.getActivity().getIntent();
                    i.setData(Uri.parse(pagerAdapter.getNxUrl(position)));
                    frag.getActivity().setIntent(i);
                } else if (frag instanceof InvitationsFragment) {
                    Intent i = frag.getActivity().getIntent();
                    i.setData(Uri.parse(pagerAdapter.getNxUrl(position)));
                    frag.getActivity().setIntent(i);
                }

                ScheduleTab tab = pagerAdapter.viewModel.getTab(position);

                if (tab.isAddButtonSupported())
                    fab.show();
                else
                    fab.hide();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The button is hidden while dragging or settling and reappears at idle if the
                // current tab supports adding.
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        ScheduleTab tab = pagerAdapter.viewModel.getTab(pager.getCurrentItem());

                        if (tab.isAddButtonSupported())
                            fab.show();
                        else
                            fab.hide();
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        fab.hide();
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        fab.hide();
                        break;
                }
            }
        };
        // The title is set here for the starting page, because selecting the initial item does not
        // reach onPageSelected.
        getActivity().setTitle(pagerAdapter.getPageTitle(pager.getCurrentItem()));
        pager.addOnPageChangeListener(mPageChangeListener);
        // setupWithViewPager builds the tabs from the adapter titles, so updateTabs must run
        // afterwards to color them and attach the badge.
        tabLayout.setupWithViewPager(pager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        updateTabs();
    }

    private void registerBroadcastReceiver() {
        if (contentObserver == null) {
            // Created once and reused across start and stop; any change on a watched URI recounts
            // the badge.
            contentObserver = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    updateNotificationsBadgeCount();
                }
            };
        }

        Event event = ActiveEventHelper.getActiveEvent(ScheduleTabsFragment.this);
        Uri invitationsUri = EventContentProvider.buildListUri(event, "invitations").build();
        Uri scheduleInviteUri = EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build();
        // Only URIs that carry an authority are observed, and with false only the exact URI
        // triggers, not its descendants.
        if (invitationsUri.getAuthority() != null) {
            getActivity().getContentResolver().registerContentObserver(invitationsUri, false, contentObserver);
        }
        if (scheduleInviteUri.getAuthority() != null) {
            getActivity().getContentResolver().registerContentObserver(scheduleInviteUri, false, contentObserver);
        }

        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    configureFabVisibility();
                }
            };
        }
        IntentFilter userChanged = new IntentFilter();
        // Add-button support can change when the user changes, so each
        // "com.pelnenix.userChanged" broadcast rechecks it.
        userChanged.addAction("com.pelnenix.userChanged");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, userChanged);
    }

    protected void configureFabVisibility() {
        // This requires pagerAdapter and pager to be set up, which means the view must already
        // exist.
        ScheduleTab tab = pagerAdapter.viewModel.getTab(pager.getCurrentItem());

        if (tab.isAddButtonSupported())
            fab.show();
        else
            fab.hide();
    }

    public void updateNotificationsBadgeCount() {
        // The badge exists only after initBadger found the invitations tab; until then nothing is
        // counted.
        if(notificationBadger!=null) {
            AsyncTask<Void, Void, Integer> updateBadgeTask = new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    // determine how many invitations and schedule item invitations
                    Event event = ActiveEventHelper.getActiveEvent(ScheduleTabsFragment.this);

                    // The unanswered invitations and appointment invites are counted on a
                    // background thread.
                    int totalInvites = EventManager.getUnrespondedInvitationsAndAppointmentInvitesCount(event);

                    return totalInvites;
                }

                @Override
                protected void onPostExecute(Integer totalInvites) {
                    super.onPostExecute(totalInvites);
                    // For example, a count of 3 shows the badge with text "3", while 0 hides it.
                    if (totalInvites > 0) {
                        notificationBadger.show();
                        notificationBadger.setText("" + totalInvites);
                    } else {
                        notificationBadger.hide();
                    }
                }
            };

            AsyncTaskCompat.executeParallel(updateBadgeTask);
        }
    }

    @Override
    protected void updateTheme() {
        updateTabs();
    }

    private void unregisterBroadcastReceiver() {
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    protected void updateTabs() {
        // The hosting activity must be an AViewController, because both colors are read from it.
        int actionBarBackgroundColor = ((AViewController) getActivity()).getActionBarBackgroundColor();
        int actionBarSelectedColor = ((AViewController) getActivity()).getActionBarTitleColor();

        if (null != tabLayout) {
            // Unselected tab text uses the title color at 70% alpha, and selected text uses the
            // full color.
            tabLayout.setTabTextColors(StyleManager.applyAlpha(actionBarSelectedColor, .7f), actionBarSelectedColor);
            tabLayout.setBackgroundColor(actionBarBackgroundColor);
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.list_section_header_base));

            // The first call builds the badge; later calls, such as theme updates, only recolor
            // its text.
            if (notificationBadger == null)
                initBadger(actionBarSelectedColor, StyleManager.applyAlpha(actionBarSelectedColor, 0.7f));
            else
                updateTabThemeWithBadge(actionBarSelectedColor, StyleManager.applyAlpha(actionBarSelectedColor, 0.7f));
        }
    }

    /**
     * -2 is the sentinel for no page saved at onDestroyView.
     */
    int tabForSaveInstanceState = -2;

    private void initBadger(int selectedColor, int unselectedColor) {
        TabLayout.Tab invitationsTab = null;
        if (pagerAdapter != null) {
            // A position of -2 is treated as having no invitations tab, and then no badge is made.
            int index = pagerAdapter.getTabPosition(R.id.invitations_tab);
            if (index != -2)
                invitationsTab = tabLayout.getTabAt(index);

            if (invitationsTab != null) {
                // The tab gets its own text view, and a color state list keeps its selected and
                // unselected colors matching the other tabs.
                TextView tv = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.element_tab, tabLayout, false);
                tv.setText(getString(com.pelnenix.bearing.R.string.schedule_invitations_tab_title));

                int[][] states = new int[][]{new int[]{android.R.attr.state_selected}, new int[]{-android.R.attr.state_selected}};
                int[] colors = new int[]{selectedColor, unselectedColor};
                ColorStateList csl = new ColorStateList(states, colors);

                tv.setTextColor(csl);
                invitationsTab.setCustomView(tv);

                // BadgeView places the text view in a new parent, and that parent, not the text
                // view, becomes the tab's custom view.
                notificationBadger = new BadgeView(getActivity(), tv, true);
                notificationBadger.setBadgeMargin(15);
                notificationBadger.setBadgeBackgroundColor(getResources().getColor(R.color.badge_count_bg));
                notificationBadger.setTextColor(getResources().getColor(R.color.badge_count_text));

                invitationsTab.setCustomView((View) notificationBadger.getParent());

                // If the invitations tab is already showing, the new custom view is marked
                // selected so its text takes the selected color.
                if (pager != null && pager.getCurrentItem() == index)
                    ((View) notificationBadger.getParent()).setSelected(true);
            }
        }
    }

    private void updateTabThemeWithBadge(int selectedColor, int unselectedColor) {
        if(notificationBadger!=null) {
            // The badge's target is the tab text view, and only its color list is replaced.
            TextView tv = (TextView) notificationBadger.getTarget();
            int[][] states = new int[][]{new int[]{android.R.attr.state_selected}, new int[]{-android.R.attr.state_selected}};
            int[] colors = new int[]{selectedColor, unselectedColor};
            ColorStateList csl = new ColorStateList(states, colors);
            tv.setTextColor(csl);
        }
    }

    BadgeView notificationBadger;

    public static class SchedulePagerAdapter extends FragmentPagerAdapter {

        private ScheduleTabsViewModel viewModel;
        private Fragment currentFragment;
        private Bundle args;

        /**
         * The tab list is built from the given event, and args are kept for passing on to the
         * schedule list page.
         */
        public SchedulePagerAdapter(Event event, FragmentManager fm, Bundle args) {
            super(fm);
            viewModel = new ScheduleTabsViewModel(event);
            this.args = args;
        }

        private Fragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            ScheduleTab tab = viewModel.getTab(position);
            return ApplicationDelegate.getContext().getString(tab.getTitleId());
        }

        private String getNxUrl(int position) {
            ScheduleTab tab = viewModel.getTab(position);
            return tab.getNxUrl();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild its pages whenever the adapter
            // reports a data change.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            ScheduleTab tab = viewModel.getTab(position);
            Fragment f = null;
            Bundle b = new Bundle();
            // A tab id not listed here yields a null fragment.
            switch (tab.getTabId()) {
                case R.id.invitations_tab:
                    f = new InvitationsFragment();
                    b.putBoolean("from_schedule", true);
                    break;
                case R.id.my_schedule_tab:
                    f = new MyScheduleListFragment();
                    break;
                case R.id.schedule_tab:
                    f = new ScheduleListFragment();
                    if(args != null) {
                        // The "filterQueryString" value is forwarded from the host's arguments to
                        // the schedule list page.
                        b.putString("filterQueryString", args.getString("filterQueryString"));
                    }
                    break;
            }

            if (f != null)
                f.setArguments(b);

            return f;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records the page now shown, which the add button uses to reach
            // MyScheduleListFragment.
            if (object != null && getCurrentFragment() != object) {
                currentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            return viewModel.getTabs().size();
        }

        public int getTabPosition(int tabId) {
            return viewModel.getTabIndex(tabId);
        }
    }
}
