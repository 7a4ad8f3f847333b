/*
 * Keeps a theme-update receiver registered with the app-wide LocalBroadcastManager only between
 * onStart and onStop. Subclasses implement updateTheme to apply new colors. Each start and stop is
 * also reported to the instrumentation library's ApplicationStateMonitor before super runs.
 */
package com.pelnenix.bearing.client.eventguide.controller.theme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * Base fragment that calls updateTheme() whenever a local "com.pelnenix.themeUpdated"
 * broadcast arrives while the fragment is started.
 */
@Instrumented
/**
 * Implements the protocol to be able to receive theme intents for when the user selects a theme
 */
public abstract class ThemeUpdateableFragment extends Fragment implements TraceFieldInterface {
    /**
     * The receiver is kept in a field so that onStop can unregister the same instance that onStart
     * registered.
     */
    private BroadcastReceiver receiver;

    @Override
    public void onStart() {
        ApplicationStateMonitor.getInstance().activityStarted();
        super.onStart();

        // A new receiver is built and registered on every start. Receiving therefore stops between
        // onStop and the next onStart.
        initThemeUpdatedBroadcastReceiver();
    }

    @Override
    public void onStop() {
        ApplicationStateMonitor.getInstance().activityStopped();
        super.onStop();

        // The receiver is null only if onStart has never run for this instance.
        if (receiver != null) {
            LocalBroadcastManager receiverManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            receiverManager.unregisterReceiver(receiver);
        }
    }

    private void initThemeUpdatedBroadcastReceiver() {
        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The receiver re-checks the action even though the filter admits only this
                // action, so other intents never call updateTheme.
                if ("com.pelnenix.themeUpdated".equals(action)) {
                    updateTheme();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnenix.themeUpdated");

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());

        // If no manager is returned, the receiver is never registered, and no theme updates arrive
        // during this start.
        if( localBroadcastManager != null ) {
            localBroadcastManager.registerReceiver(receiver, intentFilter);
        }
    }

    protected abstract void updateTheme();
}
