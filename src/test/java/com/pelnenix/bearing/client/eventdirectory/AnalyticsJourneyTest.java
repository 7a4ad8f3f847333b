/*
 * Drives a user path through the summit's guide and checks that the tracked analytics events reach
 * the replacement server. The path taps the Schedule launch button, opens the keynote's detail
 * page, then stops every screen. The test builds the analytics service itself, so runAnalytics
 * drains the app's started-service intents and delivers each one to that service in order. It must
 * run after each step that can queue calls, and again after the screens stop so the background
 * flush is delivered. The named and properties helpers then read the events the server stored
 * under the metrics token.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.server.ReplacementServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.Map;

/**
 * Analytics, from the guide home of the downloaded Harbour Tech Summit: the launch button tapped and
 * the pages viewed are tracked, and sent to Mixpanel's endpoint when the app goes to the background.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJourneyTest extends SummitJourney {
    /**
     * Created once in setUp; every intent aimed at the analytics service goes to this one
     * instance, so what it tracks accumulates across screens.
     */
    private ServiceController<AnalyticsEngine> engine;
    /**
     * Raised before each delivery so every startCommand gets a distinct start id, as the platform
     * would give.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // The analytics service the directory starts, running as Android runs it.
        engine = Robolectric.buildService(AnalyticsEngine.class).create();
        // Delivers the calls the guide's opening already queued, so the test's own steps start
        // from an empty queue.
        runAnalytics();
    }

    @Test
    public void tracksActionsAndPageViewsAndFlushesThem() throws Exception {
        Intent schedule = EventJourney.tapLaunchButton(guide.get(), "Schedule");
        ActivityController<ScheduleActivity> scheduleScreen = Robolectric.buildActivity(ScheduleActivity.class, schedule).setup();
        EventJourney.idle();
        ActivityController<DetailActivity> detail = EventJourney.navigate(guide.get(),
                "nx://detail?tableName=activities&oid=act-opening-keynote", DetailActivity.class);
        EventJourney.idle();
        // Hands the page-view calls queued by the two screens to the service before any screen is
        // stopped.
        runAnalytics();

        // The user leaves the app; in the background it flushes what it tracked.
        detail.pause().stop();
        scheduleScreen.pause().stop();
        guide.pause().stop();
        // Delivers the calls queued by the stops, including the flush, to the service.
        runAnalytics();
        // The flush goes over the network, so the test polls for up to 20 seconds rather than
        // asserting at once.
        EventJourney.waitUntil("the session's page view at Mixpanel", () -> named("event_page_viewed", "act-opening-keynote") != null, 20000);
        assertEquals("activities", properties(named("event_page_viewed", "act-opening-keynote")).get("entity_table_name"));

        // A null oid skips the entity check, so the first item-selected event of any record
        // matches.
        Map<String, Object> tapped = named("event_item_selected", null);
        assertNotNull(tapped);
        assertEquals("hrbrtch5mt", properties(tapped).get("event_oid"));
    }

    /** Hands the app's calls of the analytics service to it, in order. */
    private void runAnalytics() {
        // Each getNextStartedService call removes the intent from the shadow's queue, so the loop
        // ends once every queued start is read. Intents for other services are consumed and
        // dropped.
        for (Intent next = shadowOf(guide.get().getApplication()).getNextStartedService(); next != null;
                next = shadowOf(guide.get().getApplication()).getNextStartedService()) {
            if (AnalyticsEngine.class.getName().equals(next.getComponent().getClassName())) {
                engine.withIntent(next).startCommand(0, ++startId);
            }
        }
        // Lets the work the delivered commands posted run before the caller continues.
        EventJourney.idle();
    }

    /** The first event of that name (and of that record's oid, unless null) Mixpanel's endpoint got, or null. */
    private static Map<String, Object> named(String name, String oid) {
        // Events are scanned in the order the server stored them, so the earliest match wins.
        List<Map<String, Object>> tracked = ReplacementServer.stored("metrics-token", "analytics");
        for (Map<String, Object> event : tracked) {
            // For example, named("event_page_viewed", "act-opening-keynote") matches only a page
            // view whose properties hold that oid under entity_oid.
            if (name.equals(event.get("event")) && (oid == null || oid.equals(properties(event).get("entity_oid")))) {
                return event;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> properties(Map<String, Object> event) {
        // Unchecked cast of the stored event's nested properties object to a map.
        return (Map<String, Object>) event.get("properties");
    }
}
