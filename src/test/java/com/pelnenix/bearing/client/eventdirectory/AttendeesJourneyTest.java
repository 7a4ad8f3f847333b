/*
 * Checks the attendee list for a user who is logged into the summit but not yet on its list.
 * Tapping Attendees asks her to join, the join is stored on the server, and only then does the
 * list open. The list must show the synced attendees and single letters A to D among its texts,
 * and must leave out an attendee the directory removed. A search narrows it, and tapping a row
 * starts a detail page carrying that attendee's oid. Setup starts the replacement server and opens
 * the summit as that user, waiting for her account, which loads asynchronously.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.controller.CustomListActivity;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.server.ReplacementServer;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Attendees: from the guide home of the downloaded Harbour Tech Summit, Eve, logged in but
 * not on its attendee list, taps Attendees and joins the list; the list shows the attendees the
 * directory synced (not the one it removed), a search narrows it, and a row opens the attendee.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendeesJourneyTest {
    private ActivityController<EventGuideController> guide;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        // Opening the summit as this user leaves her logged in but not on the attendee list.
        guide = new EventJourney().openSummitAs("eve");
        EventJourney.waitUntil("Eve's account", () -> "eve".equals(User.getInstance().getIdent()), 15000);
    }

    @After
    public void tearDown() {
        ReplacementServer.stop();
    }

    @Test
    public void userJoinsTheListWhichSyncsNarrowsAndOpensAnAttendee() throws Exception {
        EventJourney.tapLaunchButton(guide.get(), "Attendees");
        // Accepts the join prompt that the Attendees tap is expected to show.
        EventJourney.pressPositive(ShadowDialog.getLatestDialog());
        final Intent[] opened = new Intent[1];
        // The list starts only after the join completes, so each poll consumes one started intent
        // and the assignment keeps the one found.
        EventJourney.waitUntil("the attendee list", () -> (opened[0] = shadowOf(guide.get()).getNextStartedActivity()) != null, 10000);
        assertEquals("You joined the attendee list.", ShadowToast.getTextOfLatestToast());
        // The join is stored under the summit's event associations, with the user's ident in the
        // first record.
        List<Map<String, Object>> joined = ReplacementServer.stored("hrbrtch5mt", "event_associations");
        assertEquals("eve", joined.get(0).get("ident"));

        assertEquals(CustomListActivity.class.getName(), EventJourney.resolve(opened[0]));
        CustomListActivity attendees = Robolectric.buildActivity(CustomListActivity.class, opened[0]).setup().get();
        // Syncing is asynchronous; one expected attendee appearing signals that the list has
        // loaded.
        EventJourney.waitUntil("the synced attendees", () -> EventJourney.listTexts(attendees).contains("Dev Patel"), 15000);
        assertTrue(EventJourney.listTexts(attendees).toString(), EventJourney.listTexts(attendees).containsAll(java.util.Arrays.asList("Ada Okafor", "Ben Larsen", "Carmen Ruiz")));
        // The attendee the directory removed must not be listed.
        assertFalse(EventJourney.listTexts(attendees).contains("Finn Berg"));
        assertTrue(EventJourney.listTexts(attendees).toString(), EventJourney.listTexts(attendees).containsAll(java.util.Arrays.asList("A", "B", "C", "D")));

        MenuItem searchItem = ((Toolbar) attendees.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // The action view is expanded first so its SearchView takes the query, which is submitted
        // at once.
        MenuItemCompat.expandActionView(searchItem);
        ((SearchView) MenuItemCompat.getActionView(searchItem)).setQuery("tidewater", true);
        // The query matches no visible name, so narrowing is detected by an attendee who doesn't
        // match disappearing.
        EventJourney.waitUntil("the search result", () -> !EventJourney.listTexts(attendees).contains("Ben Larsen"), 10000);
        assertTrue(EventJourney.listTexts(attendees).toString(), EventJourney.listTexts(attendees).containsAll(java.util.Arrays.asList("Ada Okafor", "Dev Patel")));

        ListView list = (ListView) attendees.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (EventJourney.texts(list.getChildAt(i)).contains("Dev Patel")) {
                // performItemClick is given the row's view, position and id, as a real tap would
                // produce.
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        EventJourney.idle();
        // The tapped row is expected to start a detail page whose data carries the attendee's oid.
        Intent detail = shadowOf(attendees).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), EventJourney.resolve(detail));
        assertEquals("att-dev", detail.getData().getQueryParameter("oid"));
    }
}
