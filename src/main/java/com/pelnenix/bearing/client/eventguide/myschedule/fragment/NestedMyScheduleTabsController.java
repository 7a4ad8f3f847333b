/*
 * Hosts two child tabs, the user's schedule (MyScheduleTabsController) and invitations
 * (InvitationsFragment), inside a FragmentTabHost. A notification badge shows the invitation count
 * from Invitation.getBadgeCount. The badge is refreshed in onStart and on every change to the
 * active event's invitations list URI or its schedule-item-invitees entity URI. The content
 * observer for those URIs is registered in onStart and removed in onStop, so badge updates happen
 * only while the screen is started.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.controller.theme.ThemeUpdateableTabbedFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation;
import com.pelnenix.bearing.client.eventguide.invitations.view.InvitationsFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.BadgeCounter;
import com.pelnenix.bearing.client.util.db.CCContentObserver;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;

/**
 * Controller for the nested My Schedule tabs screen
 */
public class NestedMyScheduleTabsController extends ThemeUpdateableTabbedFragment 
        implements CCContentObserver.ContentObserverWrapper {

    private static final String TAG = NestedMyScheduleTabsController.class.getSimpleName();

    private CCContentObserver contentObserver;
    private ContentObserver observer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout must contain a FragmentTabHost with android.R.id.tabhost and a tab content
        // container with android.R.id.tabcontent.
        View view = inflater.inflate(R.layout.tabbed_fragment, container, false);

        String scheduleLabel = getString(com.pelnenix.bearing.R.string.schedule_schedule_tab_title);
        String invitationsLabel = getString(com.pelnenix.bearing.R.string.schedule_invitations_tab_title);

        // tabHost and notificationsCountView are inherited fields, filled here and in
        // onViewCreated.
        tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
        // Each tab's tag is the same string as its label. The saved state is forwarded only to the
        // schedule tab.
        tabHost.addTab(tabHost.newTabSpec(scheduleLabel).setIndicator(scheduleLabel),
                       MyScheduleTabsController.class,
                       savedInstanceState);
        tabHost.addTab(tabHost.newTabSpec(invitationsLabel).setIndicator(invitationsLabel),
                       InvitationsFragment.class,
                       null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        notificationsCountView = (TextView) view.findViewById(R.id.notifications_badge_count);
        // Theming runs after the badge view is found, so it can reach that view.
        updateTheme();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshed on every start, because changes made while stopped are not observed.
        updateNotificationsBadgeCount();
        registerContentObserver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterContentObserver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (tabHost != null) {
            tabHost.setOnClickListener(null);
        }
    }

    @Override
    protected String getNotificationsCount() {
        // The raw invitation count is converted to display text by BadgeCounter.
        int notifications = Invitation.getBadgeCount();
        return BadgeCounter.getCountString(notifications);
    }

    private void registerContentObserver() {
        Event currentEvent = ActiveEventHelper.getActiveEvent(this.getActivity());
        // Without an active event no observer is registered and the badge updates only in onStart.
        if (currentEvent == null) {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer for null event.");
            return;
        }

        // A new observer is created on each start; its only job is to refresh the badge.
        observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                updateNotificationsBadgeCount();
            }
        };

        if (contentObserver == null) {
            contentObserver = new CCContentObserver(this);
        }
        Uri invitationsUri = EventContentProvider.buildListUri(currentEvent, "invitations").build();
        contentObserver.registerSelf(invitationsUri, false);
        // The same wrapper is registered for both the invitations list and the invitee entity URI,
        // and descendant changes are ignored for each.
        contentObserver.registerSelf(EventContentProvider.buildEntityUri(currentEvent, "schedule-item-invitees").build(), false);
    }

    private void unregisterContentObserver() {
        if (contentObserver != null) {
            // Clearing the wrapper lets the next onStart create and register a fresh one.
            contentObserver.unregisterSelf();
            contentObserver = null;
        }
        observer = null;
    }

    @Override
    public ContentObserver getContentObserver() {
        return observer;
    }

    @Override
    public Context getContext() {
        // Returns the host activity, so it is null while the fragment is detached.
        return getActivity();
    }
}
