/*
 * The guide's drawer, built as an ExpandableListView in code. Each onStart asks the GuideActivity
 * for its active event and builds a new adapter over four section models in a fixed group order.
 * It replaces the settings footer and restores each section's expanded state before reloading.
 * onStop passes the stop on to the adapter so the sections stop observing. Group and child clicks
 * are turned into GuideActivity navigation calls, and the footer rows go to
 * MenuItemSelectionHandler.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.bearing.widget.MenuItemSelectionHandler;

import org.json.JSONObject;

/**
 * The event guide's side menu (the drawer of {@link GuideActivity}): back to the events, the
 * event's home, then My items and the event guide's launch items, in sections that stay expanded
 * or collapsed per event as the user left them, and under them the settings rows
 * ({@link SideNavSettingsModel}). A row opens its url through the guide's navigation.
 */
public class SideNavigationFragment extends Fragment implements ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener {

    private ExpandableListView listView;
    private NavigationItemExpandableAdapter adapter;
    private View settingsRows;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ExpandableListView(getActivity());
        listView.setBackgroundResource(R.color.cc_white);
        // A null indicator removes the default expand arrow from group rows.
        listView.setGroupIndicator(null);
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);
        return listView;
    }

    /**
     * The sections are built anew each time the guide shows, so they follow the user and the
     * event's data; they stop observing when it hides.
     */
    @Override
    public void onStart() {
        super.onStart();
        GuideActivity activity = (GuideActivity) getActivity();
        Event event = activity.getActiveEvent();
        // With no active event nothing is built, and the previous adapter, if any, stays in place.
        if (event == null) {
            return;
        }
        // A new observer and binders are made on every start, matching the models that are created
        // anew below.
        UriChangeObserver changeObserver = new UriChangeObserver(activity);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);
        // The binder maps the item key "title" to the row's title view, and the theme binder fills
        // the row image from the event's ResourceProxy. The cast requires that GuideActivity
        // return a ResourceProxy for the EVENT context.
        NavigationItemViewBinder viewBinder = new NavigationItemViewBinder(R.layout.list_item_side_nav,
                new String[] {"title"}, new int[] {R.id.list_item_title},
                new NavigationItemThemeBinder(R.id.list_item_async_image, "image_name", "fallback_image", "res_id",
                        (ResourceProxy) activity.getResources(DBContext.DBContextType.EVENT)));
        // Argument order is group order: switch event (0), home (1), My items (2), event guide
        // (3). onGroupClick tells them apart by type, not by position.
        adapter = new NavigationItemExpandableAdapter(viewBinder,
                new SwitchEventItemsModel(getResources(), event),
                new HomeItemsModel(getResources(), event),
                new MyItemsModel(getResources(), event, changeObserver, broadcastManager),
                new EventGuideItemsModel(getResources(), event, changeObserver, broadcastManager));
        // onStart runs every time the drawer's screen shows, so the old footer must go before a
        // new one is added, or they would stack up.
        if (settingsRows != null) {
            listView.removeFooterView(settingsRows);
        }
        settingsRows = buildSettingsRows(getActivity().getLayoutInflater());
        // The footer is added before setAdapter, which older Android versions require. Passing
        // false keeps the footer itself from being selectable.
        listView.addFooterView(settingsRows, null, false);
        listView.setAdapter(adapter);
        // The list opens every group collapsed, so each group the adapter reports as expanded is
        // expanded again by hand.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (adapter.isGroupExpanded(i)) {
                listView.expandGroup(i);
            }
        }
        // The reload runs after the list is wired, so loaded rows and badges appear in the list
        // now showing.
        adapter.reloadModel();
    }

    @Override
    public void onStop() {
        // The adapter is null if no start has ever found an active event.
        if (adapter != null) {
            adapter.onStop();
        }
        super.onStop();
    }

    private View buildSettingsRows(LayoutInflater inflater) {
        LinearLayout rows = new LinearLayout(getActivity());
        rows.setOrientation(LinearLayout.VERTICAL);
        // The cast fails unless the host activity implements MenuItemSelectionActions.
        final MenuItemSelectionHandler handler = new MenuItemSelectionHandler((MenuItemSelectionHandler.MenuItemSelectionActions) getActivity());
        for (final SideNavSettingsModel.SideNavSetting setting : new SideNavSettingsModel(false)) {
            View row = inflater.inflate(R.layout.list_item_side_nav, rows, false);
            ((TextView) row.findViewById(R.id.list_item_title)).setText(setting.getTitle());
            // INVISIBLE rather than GONE keeps the icon's space, so settings titles line up with
            // the list rows above.
            row.findViewById(R.id.list_item_async_image).setVisibility(View.INVISIBLE);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handler.handleMenuItemSelection(setting.getAction());
                }
            });
            rows.addView(row);
        }
        return rows;
    }

    /**
     * Back to the events and the event's home open at once; the other sections expand or
     * collapse.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
        Object group = adapter.getGroup(groupPosition);
        GuideActivity activity = (GuideActivity) getActivity();
        if (group instanceof SwitchEventItemsModel) {
            activity.backToAllEvents();
            // Returning true consumes the click, so this group never expands.
            return true;
        }
        if (group instanceof HomeItemsModel) {
            activity.closeDrawer();
            activity.navigateToLaunchItem(((HomeItemsModel) group).getHomeButtonItem().optString("nxurl"), null);
            return true;
        }
        // False lets the list expand or collapse the group itself.
        return false;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        JSONObject item = (JSONObject) adapter.getChild(groupPosition, childPosition);
        // Only rows with an "oid" have a LaunchItem, and the other rows navigate with null.
        LaunchItem launchItem = item.has("oid") ? adapter.getLaunchItem(item.optString("oid")) : null;
        GuideActivity activity = (GuideActivity) getActivity();
        activity.closeDrawer();
        activity.navigateToLaunchItem(item.optString("nxurl"), launchItem);
        return true;
    }
}
