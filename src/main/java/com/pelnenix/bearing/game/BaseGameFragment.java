/*
 * Abstract base for the game screens: it reports each fragment's start and stop to the
 * instrumentation library's ApplicationStateMonitor, and lets subclasses log a page-viewed
 * analytics event labelled with the title they return from getTitle.
 */
package com.pelnenix.bearing.game;

import android.support.v4.app.Fragment;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public abstract class BaseGameFragment extends Fragment implements TraceFieldInterface {

    abstract String getTitle();

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStopped in onStop, so every start reported here is matched by a
        // stop.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }

    void logEventPageViewedMetrics() {
        TrackedParameterMap params = new TrackedParameterMap();
        params.put(TrackedParameterType.VIEW_TITLE, getTitle());
        // The two null arguments pass through unchanged; only the view title differs between
        // subclasses.
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,
                TrackedParameterType.VIEW_TYPE_GAME, null, null, params);
    }

}
