/*
 * Base for the journey tests that start from the guide home. Before each test it starts the
 * replacement server and opens the summit's guide as the user "ada", and after each test it stops
 * the server. Subclasses use journey and guide.
 */
package com.pelnenix.bearing.client.eventdirectory;

import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

/**
 * Where the journeys in the Harbour Tech Summit start: its guide home, downloaded from the replacement
 * server and opened by Ada, who logged in to the event.
 */
abstract class SummitJourney {
    EventJourney journey;
    ActivityController<EventGuideController> guide;

    @Before
    public void openTheGuide() throws Exception {
        // Started before the guide opens, because the guide is downloaded from this server.
        ReplacementServer.start();
        journey = new EventJourney();
        guide = journey.openSummitAs("ada");
    }

    @After
    public void stopTheServer() {
        ReplacementServer.stop();
    }
}
