/*
 * Builds its views in onViewCreated, then loads the launch items from LaunchButtonDataSource on a
 * pool thread. The result is reduced to a signature string, and the grid is rebuilt only when that
 * string changed. While the fragment is started, a local broadcast for a finished down sync clears
 * the data source and loads again. Only one load task is current: a new load cancels the old one.
 * onDestroyView cancels the current load and drops the view references, so a late result does
 * nothing.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.controller.theme.ThemeUpdateableFragment;
import com.pelnenix.bearing.client.model.LaunchButtonDataSource;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.view.DashboardLayout;
import com.pelnenix.bearing.client.view.LaunchAreaPageIndicator;
import com.pelnenix.bearing.client.view.LaunchAreaPaginationView;
import com.pelnenix.view.util.StyleManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Home of the event guide on phones: one launch button per viewable launch item (table
 * launch_items, in sequence order, without items restricted to groups the user is not in), laid
 * out in pages of a grid that the user swipes through, with a page indicator below. A tap goes to
 * the activity (EventGuideController.onClick), which opens the item's url. The buttons are
 * rebuilt when a sync changed the launch items.
 */
public class LaunchAreaFragment extends ThemeUpdateableFragment {

    private static final String TAG = LaunchAreaFragment.class.getSimpleName();

    private LaunchButtonDataSource dataSource;
    /**
     * Held here because the data source keeps it only weakly.
     */
    private ILoadableHandler bitmapHandler;

    /**
     * Null before onViewCreated and after onDestroyView; showLaunchItems checks dashboardLayout
     * before touching them.
     */
    private DashboardLayout dashboardLayout;
    private LaunchAreaPaginationView paginationView;
    private LaunchAreaPageIndicator pageIndicator;

    private AsyncTask<Void, Void, List<LaunchItem>> loadTask;
    private BroadcastReceiver syncReceiver;

    /**
     * What the buttons show now, to skip rebuilding them when nothing changed.
     */
    private String shownItemsSignature;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.launch_area_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dashboardLayout = (DashboardLayout) view.findViewById(R.id.cc_event_guide_launcher_button_area);
        paginationView = (LaunchAreaPaginationView) view.findViewById(R.id.launch_area_fragment_pagination);
        pageIndicator = (LaunchAreaPageIndicator) view.findViewById(R.id.launch_area_fragment_page_indicator);
        // The indicator follows the pages only when the layout has both views; either may be
        // missing from it.
        if (paginationView != null && pageIndicator != null) {
            paginationView.setDelegate(pageIndicator);
        }

        bitmapHandler = new BitmapHandlerFactory(getActivity()).getBitmapHandler();
        dataSource = new LaunchButtonDataSource(bitmapHandler);
        // Cleared so that a recreated view, which starts empty, is always filled even when the
        // items did not change.
        shownItemsSignature = null;
        loadLaunchItems();
    }

    @Override
    public void onStart() {
        super.onStart();
        registerSyncReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The receiver object is kept after unregistering, so onStart registers the same instance
        // again.
        if (syncReceiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(syncReceiver);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadTask != null) {
            // cancel(false) does not interrupt a read in progress, but a cancelled task's result
            // never reaches showLaunchItems.
            loadTask.cancel(false);
            loadTask = null;
        }
        dashboardLayout = null;
        paginationView = null;
        pageIndicator = null;
    }

    @Override
    protected void updateTheme() {
        View view = getView();
        if (view != null) {
            // A theme change only re-reads colors on the existing views; the buttons are not
            // rebuilt.
            StyleManager.refreshColorValues(view);
        }
    }

    private void registerSyncReceiver() {
        if (syncReceiver == null) {
            syncReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The launch items may have changed in the sync.
                    if (dataSource != null) {
                        dataSource.clear();
                        loadLaunchItems();
                    }
                }
            };
        }
        // Registered on the LocalBroadcastManager of the application context, the same instance
        // onStop unregisters from.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .registerReceiver(syncReceiver, new IntentFilter("com.pelnenix.downsync.finished"));
    }

    /**
     * Reads the launch items off the main thread, then shows them.
     */
    void loadLaunchItems() {
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        // Captured in a final local, so the background thread reads the data source that was
        // current when this load started.
        final LaunchButtonDataSource source = dataSource;
        loadTask = new AsyncTask<Void, Void, List<LaunchItem>>() {
            @Override
            protected List<LaunchItem> doInBackground(Void... params) {
                List<LaunchItem> items = new ArrayList<LaunchItem>();
                for (Object item : source.getLaunchItems()) {
                    // Entries that are not LaunchItem are dropped. An empty list still gives the
                    // signature "", which differs from a null signature, so the grid is cleared.
                    if (item instanceof LaunchItem) {
                        items.add((LaunchItem) item);
                    }
                }
                return items;
            }

            @Override
            protected void onPostExecute(List<LaunchItem> items) {
                // Guards against a task that was cancelled after its read finished, by a newer
                // load or by onDestroyView.
                if (!isCancelled()) {
                    showLaunchItems(items);
                }
            }
        };
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void showLaunchItems(List<LaunchItem> items) {
        // A result that arrives without a view, or after the fragment was detached, is discarded.
        if (dashboardLayout == null || !isAdded()) {
            return;
        }

        String signature = signatureOf(items);
        // Example: two loads of the same items give equal strings, so the second returns here and
        // the views stay; changing one item's display name changes its line and rebuilds the whole
        // grid.
        if (signature.equals(shownItemsSignature)) {
            return;
        }
        shownItemsSignature = signature;

        dashboardLayout.removeAllViews();
        for (LaunchItem item : items) {
            View button = dataSource.inflateItem(item, dashboardLayout);
            // inflateItem may return null; such an item gets no button and leaves no gap.
            if (button != null) {
                dashboardLayout.addView(button);
            }
        }
        // Both the grid and the pagination view are asked to lay out again after the buttons
        // changed.
        dashboardLayout.requestLayout();
        if (paginationView != null) {
            paginationView.requestLayout();
        }
    }

    private static String signatureOf(List<LaunchItem> items) {
        StringBuilder builder = new StringBuilder();
        for (LaunchItem item : items) {
            // One line per item in list order, fields separated by '|'; a reordered list therefore
            // counts as changed, while values outside these five fields do not affect the
            // signature.
            builder.append(item.getOid()).append('|')
                    .append(item.getDisplayName()).append('|')
                    .append(item.getUrl()).append('|')
                    .append(item.getIconName()).append('|')
                    .append(item.getAuthRequired()).append('\n');
        }
        return builder.toString();
    }
}
