/*
 * Builds the ordered list of schedule tabs from an event's feature flags and looks tabs up by
 * position or by tab ID. The constructor calls refreshTabs, so the list is filled as soon as the
 * object exists. A missing tab is reported as null by the getters and as -2 by getTabIndex.
 */
package com.pelnenix.bearing.client.eventguide.schedule.tabs;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.schedule.InvitationsTab;
import com.pelnenix.bearing.client.eventguide.schedule.MyScheduleTab;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleListTab;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleTab;
import com.pelnenix.bearing.client.model.Event;

import java.util.ArrayList;
import java.util.List;

public class ScheduleTabsViewModel {
    protected Event event;
    private List<ScheduleTab> tabs = new ArrayList<ScheduleTab>();

    public ScheduleTabsViewModel(Event event) {
        this.event = event;
        refreshTabs();
    }

    public List<ScheduleTab> getTabs() {
        return tabs;
    }

    /**
     * Rebuilds the list of tabs based on the event's enabled features.
     */
    public void refreshTabs() {
        // A new list is built and then swapped in, so a list returned earlier by getTabs is not
        // changed by a refresh.
        List<ScheduleTab> newTabs = new ArrayList<ScheduleTab>();
        if (!event.featureEnabled(Event.Feature.HIDE_EVENT_SCHEDULE)) {
            newTabs.add(new ScheduleListTab());
        }

        if (event.isMyScheduleEnabled()) {
            newTabs.add(new MyScheduleTab(event));
        }

        // For example, with ext_appts_option on and appointment mode "other", the invitations tab
        // is left out even when attendee appointments are enabled.
        boolean otherAppointmentMode = ApplicationSettings.isFeatureEnabled("ext_appts_option")
                && "other".equals(event.getAppointmentMode());
        // The invitations tab also needs My Schedule enabled, so the order is always schedule
        // list, My Schedule, invitations, with any of them possibly absent.
        if (event.isMyScheduleEnabled() && event.featureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS) && !otherAppointmentMode) {
            newTabs.add(new InvitationsTab());
        }
        tabs = newTabs;
    }

    public ScheduleTab getTab(int index) {
        // An out-of-range index returns null instead of throwing.
        if (index >= 0 && index < tabs.size()) {
            return tabs.get(index);
        }
        return null;
    }

    public ScheduleTab getTabWithId(int tabID) {
        int tabIndex = getTabIndex(tabID);
        // -2 is the not-found value from getTabIndex, so any other result is a valid index here.
        if (tabIndex == -2) return null;
        return tabs.get(tabIndex);
    }

    /**
     * Gets the index of the tab with the given ID.
     *
     * @param tabID a tab ID provided by {@link ScheduleTab#getTabId()}
     * @return the index of the tab with the given ID. Or
     *         -2 otherwise.
     */
    public int getTabIndex(int tabID) {
        // This is a linear scan, so if two tabs share an ID the first one wins.
        for (int i = 0; i < tabs.size(); ++i) {
            ScheduleTab tab = tabs.get(i);
            if (tab.getTabId() == tabID) {
                return i;
            }
        }
        return -2;
    }
}
