package com.pelnenix.bearing.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.navigation.DrawerNavigationHelper;
import com.pelnenix.bearing.client.util.BadgeCounter;
import com.pelnenix.bearing.client.util.db.CCContentObserver;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.AndroidUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.util.MenuStyleHelper;

import java.util.Observable;
import java.util.Observer;

/**
 * Parent class of navigation drawer activity.
 *
 * This class provides the common features of the navigation drawer,
 * including the drawer toggle and the badge count.
 *
 */
public abstract class BaseDrawerActivity extends BaseToolbarActivity implements DrawerNavigationHelper.NavigationDrawerActions, CCContentObserver.ContentObserverWrapper, Observer {
    private static final String TAG = BaseDrawerActivity.class.getSimpleName();
    protected DrawerLayout drawerLayout;
    protected View drawer;
    protected ActionBarDrawerToggle drawerToggle;
    protected Runnable drawerClosedAction;
    private ContentObserver observer;
    private CCContentObserver contentObserver;

    BadgeActionView badgeView;
    private BroadcastReceiver receiver;

    private boolean searchExpanded;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer = findViewById(R.id.navigation_drawer);
        initDrawerToggle();
        showDrawerButton();

    }

    @Override
    protected void onDestroy() {
        if (drawerLayout != null) {
            // Undoes the addDrawerListener from initDrawerToggle; on tablets drawerToggle is null
            // here.
            drawerLayout.removeDrawerListener(drawerToggle);
        }
        super.onDestroy();
    }

    protected void initDrawerToggle() {
        if (!isTablet() && drawerLayout != null) {
            // Phones only; on tablets no toggle is created, so every drawerToggle use below must
            // stay null-guarded.
            drawerLayout.setScrimColor(0xB3000000);   // 70% opaque black

            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, com.pelnenix.bearing.R.string.drawer_open,
                    com.pelnenix.bearing.R.string.drawer_close) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    AndroidUtility.dismissKeyboard(BaseDrawerActivity.this);

                    onDrawerOpen();
                }

                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    onDrawerClose();
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    super.onDrawerStateChanged(newState);
                    // The queued action runs only once the drawer has fully settled, so work such
                    // as a fragment swap does not run while the close animation is still going.
                    if (newState == DrawerLayout.STATE_IDLE) {
                        performDrawerClosedAction();
                    }
                }
            };
            // default setToolbarNavigationClickListener overrides drawerToggle item selection action
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
            drawerLayout.addDrawerListener(drawerToggle);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Captured before the new view replaces the old one, so a badge hidden while search was
        // expanded or the up button was shown stays hidden after the menu is rebuilt.
        boolean didHideBadgeView = this.badgeView != null && this.badgeView.isHidden();

        if (isBadgeable()) {
            getMenuInflater().inflate(R.menu.action_badge, menu);
            MenuItem item = menu.findItem(R.id.action_badge);
            this.badgeView = new BadgeActionView(getContext(), item);
            MenuItemCompat.setActionView(item, this.badgeView);
            // The new view starts with its text gone and count zero, so only the hide needs
            // carrying over; show() is left to the next count update.
            if (didHideBadgeView) this.badgeView.hide();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateBadgeCount();
        return true;
    }

    @Override
    protected void onExpandSearchView(MenuItem menuItem) {
        super.onExpandSearchView(menuItem);
        this.searchExpanded = true;

        if (this.badgeView != null) this.badgeView.hide();
    }

    @Override
    protected void onCollapseSearchView(MenuItem menuItem) {
        super.onCollapseSearchView(menuItem);
        this.searchExpanded = false;

        if (this.badgeView != null) this.badgeView.show();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            // The toggle icon can only match the drawer state after the layout has restored it,
            // which is why this runs in onPostCreate and not onCreate.
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the first chance at the home item; other items go to the superclass.
        return (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    public boolean isDrawerOpen() {
        return drawerLayout == null ? false : drawerLayout.isDrawerOpen(drawer);
    }

    public boolean isTablet() {
        return ApplicationDelegate.isTablet();
    }

    protected void exchangeFragmentByTag(Fragment fragment, String tag, int layoutResID) {
        if (fragment != null && tag != null) {
            Fragment fm = getSupportFragmentManager().findFragmentByTag(tag);
            // Adding the same instance again is skipped, which also avoids a needless fade and a
            // forced flush.
            if (fragment != fm) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                if (getSupportFragmentManager().findFragmentByTag(tag) != null) {
                    transaction.replace(layoutResID, fragment, tag);
                } else {
                    transaction.add(layoutResID, fragment, tag);
                }

                transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                transaction.commit();

                // Runs the commit at once so callers can look up the new fragment by tag right
                // after this returns.
                getSupportFragmentManager().executePendingTransactions();
            }
        }
    }

    public void openDrawer() {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(drawer);
        }
    }

    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawer);
        }
    }

    public void showDrawerButton() {
        if (getSupportActionBar() != null && drawerToggle != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            // Enabling the indicator must come before the badge is shown, since show() checks
            // isDrawerEnabled().
            drawerToggle.setDrawerIndicatorEnabled(true);
            MenuStyleHelper.tintDrawerUpButton(toolbar, getActionBarTitleColor());

            if (this.badgeView != null) this.badgeView.show();
        }
    }

    @Override
    public void showUpButton() {
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(false);
        }
        super.showUpButton();
        // The badge goes with the drawer indicator; show() would refuse to bring it back while the
        // indicator is off anyway.
        if (this.badgeView != null) this.badgeView.hide();
    }

    public boolean isDrawerEnabled() {
        return drawerToggle != null ? drawerToggle.isDrawerIndicatorEnabled() : false;
    }

    @Override
    public void showCancelButton() {
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(false);
        }
        super.showCancelButton();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Receiver, content observer and notification observer are all started in onStart and
        // stopped in onStop, so badges only update while the activity is visible.
        initBroadcastReceiver();
        registerContentObserver();
        Notification.registerStateChangeObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pushes the current notification state right away, so the badge is right on resume
        // without waiting for the next change.
        Notification.forceNotifyObservers();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (receiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            localBroadcastManager.unregisterReceiver(receiver);
        }
        unregisterContentObserver();
        Notification.unregisterStateChangeObserver(this);
    }

    @Override
    public void update(Observable observable, Object o) {
        updateBadgeCount();
    }

    private void initBroadcastReceiver() {
        // The receiver object is made once and reused; only its registration is repeated on each
        // start.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if ("com.pelnenix.userUpdated".equals(action)
                            || "com.pelnenix.unreadMessages".equals(action)) {
                        updateBadgeCount();
                    }
                }
            };
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnenix.userUpdated");
        intentFilter.addAction("com.pelnenix.unreadMessages");

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        if (localBroadcastManager != null) {
            localBroadcastManager.registerReceiver(receiver, intentFilter);
        }
    }

    private void registerContentObserver() {
        Event event = ActiveEventHelper.getActiveEvent(getContext());
        // With no active event nothing is registered, and badge changes then come only from
        // broadcasts and notifications.
        if (event == null) {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer for null event.");
        } else {
            // Only the contacts, schedule-item-invitees and invitations URIs of the current active
            // event refresh the badge; other URIs are ignored.
            this.observer = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    Event event = ActiveEventHelper.getActiveEvent(BaseDrawerActivity.this.getContext());
                    if (uri == null || event == null) {
                        CCLogger.warn(TAG, "registerContentObserver:onChange", "Unable to handle change to content: uri = " + uri + ", event = " + event);
                    } else {
                        Uri contactsUri = EventContentProvider.buildEntityUri(event, "contacts").build();
                        Uri schedInviteeUri = EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build();
                        Uri invitationUri = EventContentProvider.buildListUri(event, "invitations").build();

                        if (uri.equals(contactsUri) || uri.equals(schedInviteeUri) || uri.equals(invitationUri)) {
                            updateBadgeCount();
                        }
                    }
                }
            };
            contentObserver = new CCContentObserver(this);

            Uri contactsUri = EventContentProvider.buildEntityUri(event, "contacts").build();
            contentObserver.registerSelf(contactsUri, false);
            Uri schedInviteeUri = EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build();
            contentObserver.registerSelf(schedInviteeUri, false);
            Uri invitationUri = EventContentProvider.buildListUri(event, "invitations").build();
            contentObserver.registerSelf(invitationUri, false);
        }
    }

    private void unregisterContentObserver() {
        if (contentObserver != null) {
            contentObserver.unregisterSelf();
            contentObserver = null;
        }
        // Dropping the reference means the next onStart builds a fresh observer for whatever event
        // is active then.
        observer = null;
    }

    protected boolean isBadgeable() {
        OpenedEvent openEvent = new OpenedEvent();
        return !isTablet() && openEvent.isBadgesEnabled();
    }

    private void updateBadgeCount() {
        if (isBadgeable() && this.badgeView != null) {
            // The count is computed on a pool thread and set on the UI thread; the second null
            // check is needed because badgeView can change while the task runs.
            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected void onPostExecute(Integer count) {
                    if (BaseDrawerActivity.this.badgeView != null) {
                        BaseDrawerActivity.this.badgeView.setCount(count);
                    }
                }

                @Override
                protected Integer doInBackground(Void... params) {
                    return BadgeCounter.getTotalCount(getContext());
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public ContentObserver getContentObserver() {
        return observer;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void setDrawerClosedAction(Runnable drawerClosedAction) {
        this.drawerClosedAction = drawerClosedAction;
    }

    private void performDrawerClosedAction() {
        if (drawerClosedAction != null) {
            drawerClosedAction.run();
            // Cleared after running so each action set via setDrawerClosedAction runs at most
            // once.
            drawerClosedAction = null;
        }
    }

    protected abstract void onDrawerOpen();

    protected abstract void onDrawerClose();

    public class BadgeActionView extends LinearLayout {
        private TextView badgeTextView;
        private int count;
        private MenuItem menuItem;

        public BadgeActionView(Context context, MenuItem menuItem) {
            super(context);
            init(context);
            this.menuItem = menuItem;
        }

        public boolean isHidden() {
            // Both GONE and INVISIBLE count as hidden.
            return this.badgeTextView.getVisibility() != View.VISIBLE;
        }

        private void init(Context context) {
            badgeTextView = new TextView(context);
            badgeTextView.setVisibility(View.GONE);
            badgeTextView.setBackground(getResources().getDrawable(R.drawable.bkg_badge_count_oval));
            badgeTextView.setTextColor(getResources().getColor(R.color.badge_count_text));
            badgeTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!BaseDrawerActivity.this.isDrawerOpen()) {
                        BaseDrawerActivity.this.openDrawer();
                    }
                }
            });

            // add some horizontal padding
            int horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            LayoutParams customLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            setPadding(horizontalPadding, 0, horizontalPadding, 0);
            setLayoutParams(customLayout);
            addView(badgeTextView);
        }

        public void setCount(int count) {
            this.count = count;
            // Zero or negative counts hide the badge and its menu item completely.
            if (count > 0) {
                badgeTextView.setText(BadgeCounter.getCountString(count));
                show();
            } else {
                hide();
            }
        }

        public void hide() {
            badgeTextView.setVisibility(View.GONE);
            menuItem.setVisible(false);
        }

        public void show() {
            // Showing needs all three: drawer indicator on, a positive count and search collapsed;
            // otherwise the call does nothing.
            if (BaseDrawerActivity.this.isDrawerEnabled() && count > 0 && !BaseDrawerActivity.this.searchExpanded) {
                badgeTextView.setVisibility(View.VISIBLE);
                menuItem.setVisible(true);
            }
        }
    }
}
