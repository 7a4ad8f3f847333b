/*
 * Shows the activity feed as swipeable tabs: the event feed first, the notifications list last,
 * and a social wall between them when that feature is on for the opened event. onCreate sets the
 * page count and picks the first tab from saved state, arguments or the last tab stored in event
 * settings. onViewCreated then builds the pager and tabs from those values, sets up the post
 * button, and adds an unread-count badge to the notifications tab. While the fragment is started,
 * it watches notification state and counts unread items again in the background after each change.
 * onPause saves the selected tab to settings for the next visit.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.interfaces.ActivityFeedPostHandler;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models.ActivityFeedModel;
import com.pelnenix.bearing.client.eventguide.controller.theme.ThemeUpdateableFragment;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.StyledFloatingActionButton;
import com.pelnenix.view.util.StyleManager;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executor;

/**
 *  Class serves to display an "All Activity" list view, a "Notifications" non-social post view of feed items, and a
 * "Social Wall" social post view of all feed items (Must have feature enabled)
 */
public class ActivityFeedTabsFragment extends ThemeUpdateableFragment implements Observer {
	public static final String TAG = ActivityFeedTabsFragment.class.getSimpleName();

    /**
     * Badge on the notifications tab; while it is null, theme updates rebuild it and count updates
     * are skipped.
     */
    BadgeView badge;

    private TabLayout tabs;
    private ActivityFeedPagerAdapter adapter;
    private ViewPager pager;

    /** Integer pointing to the selected tab */
    private int tabPosition = -1;
    /** total number of tabs */
    private int totalPageCount;

    public ActivityFeedTabsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_feed_tabs_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabs = (TabLayout) view.findViewById(R.id.activity_feed_tabs);
        // onCreate must already have set totalPageCount, because the adapter keeps the page count
        // it is built with.
        adapter = new ActivityFeedPagerAdapter(getChildFragmentManager(), totalPageCount);
        pager = (ViewPager) view.findViewById(R.id.activity_feed_pager);
        final StyledFloatingActionButton fab = (StyledFloatingActionButton) view.findViewById(R.id.list_floating_action_button);

        //define the number of pages we want to keep for state
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(adapter);
        // The post button shows only when sharing is allowed for the user. A click reaches the
        // visible page only if that page implements ActivityFeedPostHandler.
        if(!SocialSharingHandler.isSharingDisabledOrUserBlocked()) {
            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapter.getCurrentFragment() instanceof ActivityFeedPostHandler) {
                        ((ActivityFeedPostHandler) adapter.getCurrentFragment()).post();
                    }
                }
            });
        } else {
            fab.setVisibility(View.GONE);
        }

        // The post button is only shown on the first tab and hidden while the pager is scrolling.
        final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Selecting the first tab shows the button when sharing allows it; any other tab
                // hides it.
                switch(position) {
                    case 0: {
                        if(!SocialSharingHandler.isSharingDisabledOrUserBlocked()) {
                            fab.show();
                        }
                        break;
                    }
                    default: {
                        fab.hide();
                        break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {

                    // SETTLING falls through to DRAGGING, so the button stays hidden for the whole
                    // scroll and is only decided again when the pager goes idle.
                    case ViewPager.SCROLL_STATE_SETTLING:

                    case ViewPager.SCROLL_STATE_DRAGGING: {
                        fab.hide();
                        break;
                    }

                    case ViewPager.SCROLL_STATE_IDLE: {
                        if (pager.getCurrentItem() == 0) {
                            if (!SocialSharingHandler.isSharingDisabledOrUserBlocked()) {
                                fab.show();
                            }
                        } else {
                            fab.hide();
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        };

        pager.addOnPageChangeListener(pageChangeListener);
        // The tabs are created here from the adapter, so initBadger can only find the last tab
        // after this call.
        tabs.setupWithViewPager(pager);

        // bring tabs to stored position
        if (savedInstanceState != null && savedInstanceState.containsKey("tab_position")) {
            tabPosition = savedInstanceState.getInt("tab_position");
        }

        // This clamp also covers tabs from arguments and saved state, which onCreate does not
        // clamp: with two pages, a stored 2 becomes 1.
        if(tabPosition >= totalPageCount) {
            tabPosition = totalPageCount - 1;
        }

        pager.setCurrentItem(tabPosition);

        // set up the notifications badge and load its count
        initBadger();
        updateNotificationsBadgeCount();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            // Three pages with the social wall, two without. A restored fragment keeps its saved
            // count even if the feature setting has changed since, so its restored tabs still
            // match.
            totalPageCount = isSocialWallEnabled() ? 3 : 2;
        } else {
            totalPageCount = savedInstanceState.getInt("totalPageCount",isSocialWallEnabled() ? 3 : 2);
        }


        Bundle arguments = getArguments();
        if (arguments != null) {
            // A "notifications" argument opens the last page, which is always notifications;
            // otherwise a tab_position argument is used, where -1 means none was given.
            if ("notifications".equals(arguments.getString("fragment"))) {
                // Navigate to notifications tab
                tabPosition = totalPageCount - 1;
            } else {
                tabPosition = arguments.getInt("tab_position", -1);
            }
        }

        // When no tab was asked for, the tab stored in settings is used, or the first tab if none
        // is stored. A stored value that is out of range is clamped: 2 becomes 1 when there are
        // two pages.
        if (tabPosition == -1) {
            String tabIndexAsString = EventSetting.settingValueForName("lastTabViewedInEventCompass");
            if (!TextUtils.isEmpty(tabIndexAsString)) {
                tabPosition = Integer.parseInt(tabIndexAsString);
            } else {
                tabPosition = 0;
            }
            if (tabPosition >= totalPageCount) {
                tabPosition = totalPageCount - 1;
            }
        }
    }

    public boolean isSocialWallEnabled() {
        OpenedEvent openedEvent = new OpenedEvent();
        return openedEvent.isFeatureEnabled(Event.Feature.SOCIAL_WALL);
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(getResources().getString(com.pelnenix.bearing.R.string.activity_feed_title));
        // Watching starts here and ends in onStop, so the badge count only updates while the
        // fragment is started.
        Notification.registerStateChangeObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Notification.unregisterStateChangeObserver(this);
    }

    @Override
    protected void updateTheme() {
        // Tab text uses the action bar title color when selected, and that color passed through
        // applyAlpha with 0.7 when not, on the action bar background.
        AViewController controller = (AViewController) getActivity();
        if (controller != null) {
            int textColor = controller.getActionBarTitleColor();
            int backgroundColor = controller.getActionBarBackgroundColor();
            if (tabs != null) {
                tabs.setTabTextColors(StyleManager.applyAlpha(textColor, 0.7f), textColor);
                tabs.setBackgroundColor(backgroundColor);
            }

            // The notifications tab has its own text view with its own colors, so it is either
            // built now, which reads the current title color, or recolored if it exists.
            if(badge == null && tabs != null) {
                initBadger();
            } else {
                updateTabThemeWithBadge(textColor, StyleManager.applyAlpha(textColor, 0.7f));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tabs != null) {
            // The tab shown on screen is saved, not tabPosition, so a tab reached by swiping is
            // the one restored.
            outState.putInt("tab_position", tabs.getSelectedTabPosition());
        }
        outState.putInt("totalPageCount", totalPageCount);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (tabs != null) {
            // The selected tab is written to event settings off the main thread; onCreate reads
            // this setting when no tab is asked for.
            AsyncTask<Integer, Void, Void> saveTask = new AsyncTask<Integer, Void, Void>() {
                @Override
                protected Void doInBackground(Integer... params) {
                    if (params[0] != null) {
                        EventSetting.saveSettingValueForName(String.valueOf(params[0]), "lastTabViewedInEventCompass");
                    }
                    return null;
                }
            };
            Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
            Integer[] integers = {tabs.getSelectedTabPosition()};
            AsyncTaskInstrumentation.executeOnExecutor(saveTask, executor, integers);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //find nested Fragment based on viewpager position and forward onActivityResult
        Fragment frag = getChildFragmentManager().findFragmentByTag(String.format("android:switcher:%d:%d", pager.getId(),
                adapter.getItemId(pager.getCurrentItem())));
        if(frag != null) {
            frag.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void update(Observable notification, Object data) {
        // Any change in notification state makes the badge count be read again in full rather than
        // adjusted.
        updateNotificationsBadgeCount();
    }

    private void initBadger(){
        // The notifications tab is always the last one; its plain title is replaced by a text view
        // with a badge on it.
        TabLayout.Tab  tab = tabs.getTabAt(totalPageCount - 1);

        if (tab != null) {
            // Create custom view for this tab which will have a text view and a badge
            TextView textView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.element_tab, tabs, false);
            textView.setText(getString(com.pelnenix.bearing.R.string.activity_feed_notifications_title));

            int[][] states = new int[][] {
                    new int[] {android.R.attr.state_selected},  // selected
                    new int[] {-android.R.attr.state_selected}, // not selected
            };

            int selectedColor;
            // The action bar title color is used when the host activity provides one, otherwise
            // the app's navigation bar text color.
            if (getActivity() instanceof AViewController) {
                selectedColor = ((AViewController) getActivity()).getActionBarTitleColor();
            } else {
                selectedColor = getResources().getColor(R.color.app_navigation_bar_text_color);
            }

            int unselectedColor = StyleManager.applyAlpha(selectedColor, 0.7f);
            int[] colors = new int[] {
                    selectedColor,
                    unselectedColor
            };

            ColorStateList tabColors = new ColorStateList(
                    states, colors
            );

            textView.setTextColor(tabColors);

            tab.setCustomView(textView);

            badge = new BadgeView(getActivity(), textView, true);
            badge.setBadgeMargin(15);
            badge.setBadgeBackgroundColor(getResources().getColor(R.color.badge_count_bg));
            badge.setTextColor(getResources().getColor(R.color.badge_count_text));
            tab.setCustomView((View)badge.getParent()); // use the badge's container as the tab view

            // When the pager already shows the notifications page, the new tab view is marked
            // selected so that it shows the selected color.
            if(pager != null && pager.getCurrentItem() == totalPageCount - 1) {
                ((View) badge.getParent()).setSelected(true);
            }
        }
    }

    /**
     * Recolors the existing notifications tab text with the given selected and unselected colors;
     * returns false when there is no badge yet, so nothing changes.
     */
    boolean updateTabThemeWithBadge(int selected_Color, int unselected_Color) {

        boolean didUpdate = false;

        if (badge != null) {

            TextView textView = (TextView) badge.getTarget();
            int[][] states = new int[][] {
                    new int[] {android.R.attr.state_selected},  // selected
                    new int[] {-android.R.attr.state_selected}, // not selected
            };

            int[] colors = new int[]{
                    selected_Color,
                    unselected_Color
            };

            ColorStateList tabColors = new ColorStateList(
                    states, colors
            );

            textView.setTextColor(tabColors);
            didUpdate = true;
        }
        return didUpdate;
    }

    /**
     * Updates the notifications badge count in the background.
     */
    public void updateNotificationsBadgeCount() {
        if(badge != null) {
            AsyncTask<Void, Void, Integer> countTask = new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    // The unread count is read off the main thread; onPostExecute shows the number
                    // when it is above zero and hides the badge at zero.
                    return ActivityFeedModel.getInstance().getUnreadCount();
                }

                @Override
                protected void onPostExecute(Integer count) {
                    if(count > 0) {
                        badge.setText(String.valueOf(count));
                        badge.show();
                    } else {
                        badge.hide();
                    }
                }
            };
            Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
            Void[] vs = new Void[0];
            AsyncTaskInstrumentation.executeOnExecutor(countTask, executor, vs);
        }
    }

    /**
     * Pager Adapter for Activity Feed tab with 2 or 3 tabs:
     * @see ActivityFeedFragment
     * @see NotificationsFragment
     * @see SocialWallFragment
     */
    private class ActivityFeedPagerAdapter extends FragmentPagerAdapter {

        /**
         * Set when the adapter is built. Position 0 is the event feed and position PAGE_COUNT - 1
         * is notifications, so any page between them is the social wall. With 2 pages, position 1
         * is notifications; with 3, position 1 is the social wall.
         */
        public final int PAGE_COUNT;

        private Fragment currentFragment;


        public ActivityFeedPagerAdapter(FragmentManager fm, int PAGE_COUNT) {
            super(fm);
            this.PAGE_COUNT = PAGE_COUNT;
        }

        /**
         * Keeps track of the current fragment, which is set in setPrimaryItem
         * @return currentFragment object
         */
        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {

            if (position == 0) {
                return new ActivityFeedFragment();
            } else if(position == getCount() - 1) {
                return new NotificationsFragment();
            } else {
                return new SocialWallFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if(position == 0) {
                return ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.activity_feed_event_feed_title);
            }
            else if(position == getCount() - 1) {
                return ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.activity_feed_notifications_title);
            }
            else {
                return ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.activity_feed_social_wall_title);
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The identity check means the work below runs only when the primary page changes.
            // That work records the page for the post button, records a player action for the
            // event feed page, and reports a page view.
            if (object != null) {
                if (getCurrentFragment() != object) {
                    currentFragment = ((Fragment)object);

                    if (getActivity() instanceof GuideActivity && currentFragment instanceof ActivityFeedFragment && position == 0) {
                        ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_ACTIVITY_FEED);
                    }

                    TrackedParameterMap trackedParameterMap = new TrackedParameterMap();
                    String metricsTitle;

                    // The first page is reported under the all-activity title rather than its tab
                    // title; other pages are reported as the activity feed title, then " > ", then
                    // their tab title.
                    switch (position) {
                        case 0: {
                            metricsTitle = String.format("%s > %s",
                                    getResources().getString(com.pelnenix.bearing.R.string.side_nav_my_items_activity_feed),
                                    getResources().getString(com.pelnenix.bearing.R.string.activity_feed_all_activity_title));
                            break;
                        }
                        default: {
                            metricsTitle = String.format("%s > %s",
                                    getResources().getString(com.pelnenix.bearing.R.string.side_nav_my_items_activity_feed),
                                    getPageTitle(position));
                            break;
                        }
                    }
                    trackedParameterMap.put(TrackedParameterType.VIEW_TITLE, metricsTitle);
                    AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null, getArguments(), trackedParameterMap);
                }

            }

            // The base class still gets every call, including repeated ones for the same page.
            super.setPrimaryItem(container, position, object);
        }
    }
}
