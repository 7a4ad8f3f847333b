/*
 * Holds one schedule tab's settings. Every field is set once in the constructor and only read
 * afterwards through the getters.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

/**
 * One tab of the schedule screen: its view id, its title, the nx url of the list it shows and
 * whether the add button is offered on it.
 */
public class ScheduleTab {

    private final int tabId;
    private final int titleId;
    private final boolean addButtonSupported;
    private final String nxUrl;

    /**
     * @param tabId              the id naming the tab (also the "tab" value of a schedule url)
     * @param titleId            the string resource of the tab title
     * @param addButtonSupported true when the tab shows the add button
     * @param nxUrl              the nx url of the list the tab shows
     */
    public ScheduleTab(int tabId, int titleId, boolean addButtonSupported, String nxUrl) {
        // None of the values is checked, so a null url is stored as given.
        this.tabId = tabId;
        this.titleId = titleId;
        this.addButtonSupported = addButtonSupported;
        this.nxUrl = nxUrl;
    }

    public int getTabId() {
        return tabId;
    }

    public int getTitleId() {
        return titleId;
    }

    public String getNxUrl() {
        return nxUrl;
    }

    public boolean isAddButtonSupported() {
        return addButtonSupported;
    }
}
