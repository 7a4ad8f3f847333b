/*
 * Drives one banner journey end to end under Robolectric. setUp starts ReplacementServer,
 * downloads the summit through EventJourney and opens its splash. It also registers a bound
 * BannerService, so the activity's bindService call gets a real binder. The test taps the guide's
 * Information launch button and builds the CustomListActivity that the intent resolves to. It
 * waits for the banner fragment's view to become visible, then taps it twice, ten simulated
 * seconds apart. Each tap must start an activity whose oid query parameter belongs to a different
 * banner.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.pelnenix.bearing.client.eventguide.banner.BannerFragment;
import com.pelnenix.bearing.client.eventguide.banner.BannerService;
import com.pelnenix.bearing.client.eventguide.controller.CustomListActivity;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.server.ReplacementServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Banners: on a phone, a custom list of the downloaded Harbour Tech Summit shows the
 * event's banners under it; they take turns by their interval, and a tap opens the shown banner's
 * link.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerJourneyTest {
    /**
     * Controller of the guide opened in setUp; the test reads its activity to find and tap the
     * Information launch button.
     */
    private ActivityController<EventGuideController> guide;

    @Before
    public void setUp() throws Exception {
        // Started before any journey step; tearDown stops it again after each test, so every test
        // begins on a fresh server.
        ReplacementServer.start();
        EventJourney journey = new EventJourney();
        // Chains the journey steps: launch, then the download of the named event, then its splash,
        // which yields the guide's controller.
        guide = journey.openSplash(journey.download(journey.launch(), "Harbour Tech Summit"));
        // Android binds the activity to the app's own banner service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BannerService.class),
                Robolectric.setupService(BannerService.class).onBind(new Intent()));
    }

    @After
    public void tearDown() {
        ReplacementServer.stop();
    }

    @Test
    public void bannersShowTakeTurnsAndOpenTheirLinks() throws Exception {
        Intent information = EventJourney.tapLaunchButton(guide.get(), "Information");
        // The tap only returns the intent; resolving it confirms the target is CustomListActivity
        // before that activity is built by hand.
        assertEquals(CustomListActivity.class.getName(), EventJourney.resolve(information));
        // Robolectric does not start the intent itself, so the list activity is built from it and
        // taken through setup.
        CustomListActivity list = Robolectric.buildActivity(CustomListActivity.class, information).setup().get();
        EventJourney.idle();
        View banner = list.getSupportFragmentManager().findFragmentByTag(BannerFragment.BANNER_TAG).getView();
        // The view exists before it is shown, so the test polls its visibility for up to 10000 ms
        // instead of asserting at once.
        EventJourney.waitUntil("the banner", () -> banner.getVisibility() == View.VISIBLE, 10000);

        // The first tap opens the link of the banner shown first; the started activity's data URI
        // carries that banner's oid.
        banner.performClick();
        EventJourney.idle();
        assertEquals("org-tidewater", shadowOf(list).getNextStartedActivity().getData().getQueryParameter("oid"));

        // Advancing the main looper by ten seconds lets the rotation move on, so the same view now
        // shows the next banner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        banner.performClick();
        EventJourney.idle();
        // getNextStartedActivity already consumed the first tap's intent, so this intent is the
        // second tap's.
        assertEquals("org-lighthouse", shadowOf(list).getNextStartedActivity().getData().getQueryParameter("oid"));
    }
}
