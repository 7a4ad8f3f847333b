/*
 * Navigation section that lists the event's viewable launch items under the event guide heading.
 * loadWithMore fetches the items, rebuilds the oid lookup map and produces one JSON row per item,
 * and getLaunchItem later resolves a tapped row's oid through that map. Expanded and collapsed
 * state is saved per event under the "isEventGuideExpanded" preference. With no event nothing is
 * saved and the section reports itself as expanded.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.util.CCLogger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

class EventGuideItemsModel extends BadgeableNavigationItemsModel {

    private final String eventGuideSection;
    /**
     * Maps oid to item for the most recent load, and is empty until the first load.
     * ConcurrentHashMap rejects null keys and values, so an item with a null oid would make put
     * throw.
     */
    private Map<String, LaunchItem> launchItemMap = new ConcurrentHashMap<>();

    EventGuideItemsModel(final Resources resources, final Event event, final UriChangeObserver changeObserver, final LocalBroadcastManager localBroadcastManager) {
        super(resources, event, changeObserver, localBroadcastManager);
        // The title is resolved once here, so getSectionTitle never reads resources again.
        eventGuideSection = getResources().getString(R.string.side_nav_event_guide);
    }

    @Override
    public void onCollapsed() {
        super.onCollapsed();
        if (getEvent() != null) {
            PreferencesHelper.setBooleanPreferenceForEvent(getEvent().getOid(), "isEventGuideExpanded", false);
        }
    }

    @Override
    public void onExpanded() {
        super.onExpanded();
        if (getEvent() != null) {
            PreferencesHelper.setBooleanPreferenceForEvent(getEvent().getOid(), "isEventGuideExpanded", true);
        }
    }

    @Override
    public boolean getExpandedState() {
        return getEvent() != null
            ? PreferencesHelper.getBooleanPreferenceForEvent(getEvent().getOid(), "isEventGuideExpanded")
            : true;
    }

    @Override
    public String getSectionTitle() {
        return eventGuideSection;
    }

    /**
     * Returns null for an oid that was not in the last load, or while a reload is between clear
     * and refill.
     */
    LaunchItem getLaunchItem(String oid) {
        return launchItemMap.get(oid);
    }

    @Override
    protected Builder loadWithMore() {
        Builder listBuilder = new Builder();
        List<? extends LaunchItem> launchItems = LaunchItem.getAllViewableItems();

        // Clearing first drops items that are no longer viewable. Until the loop refills the map,
        // lookups return null.
        launchItemMap.clear();

        if (launchItems != null) {
            for (LaunchItem eachItem : launchItems) {
                // If two items share an oid, the later one replaces the earlier one in the map,
                // but both still get a row.
                launchItemMap.put(eachItem.getOid(), eachItem);
                listBuilder.buildListItem(eachItem);
            }
        }
        return listBuilder;
    }

    private static class Builder extends NavigationItemsModel.Builder {

        void buildListItem(LaunchItem launchItem) {
            JSONObject listItem = createListItem(launchItem.getDisplayName(), launchItem.getUrl(), true);
            try {
                // Extra keys mark the row as a launch item and carry its oid and icon names. On
                // JSONException the error is logged and the row keeps whatever keys were added
                // before the failure.
                listItem.put("oid", launchItem.getOid());
                listItem.put("image_name", launchItem.getIconName());
                listItem.put("fallback_image", launchItem.getThemedIconName());
                listItem.put("launch_item", true);
            } catch (JSONException e) {
                CCLogger.error(this.getClass().getSimpleName() + ":getData encountered exception " + e.getMessage());
            }
        }

    }
}
