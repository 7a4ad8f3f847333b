/*
 * Checks the My Notes flow end to end against the local replacement server. setUp downloads the
 * event and opens its guide, and the test saves two notes directly through the note model before
 * opening the list from the side menu. It follows one note to its session detail, deletes it
 * through the confirmation dialog, and rebuilds the screen to show the deletion persisted. Finally
 * it exports the remaining note by email. Helpers force a layout pass on the RecyclerView so its
 * rows exist as child views, then find rows by note text.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.mynotes.view.activity.MyNotesActivity;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.server.ReplacementServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * My notes, from the guide home of the downloaded Harbour Tech Summit with two notes taken on
 * sessions: the side menu opens the list, a note opens its session, one is deleted, all are emailed.
 */
@RunWith(RobolectricTestRunner.class)
public class MyNotesJourneyTest {
    /**
     * Guide home of the downloaded event, set up fresh for each test; the side menu is read from
     * it.
     */
    private ActivityController<EventGuideController> guide;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        EventJourney journey = new EventJourney();
        guide = journey.openSplash(journey.download(journey.launch(), "Harbour Tech Summit"));
    }

    @After
    public void tearDown() {
        // Pairs with the server start in setUp, so each test begins with its own running server.
        ReplacementServer.stop();
    }

    @Test
    public void listsOpensDeletesAndEmailsNotes() throws Exception {
        // Notes are saved before the list opens, so it must show both on its first load.
        takeNote("act-opening-keynote", "Resilience comes from the harbour.");
        takeNote("act-scaling-pipelines", "Ask about back-pressure.");

        ActivityController<MyNotesActivity> notes = Robolectric.buildActivity(MyNotesActivity.class, tapMyNotes()).setup();
        final RecyclerView list = EventJourney.findRecycler(notes.get().findViewById(R.id.container));
        EventJourney.waitUntil("both notes", () -> rows(list).size() == 2, 10000);
        View keynote = row(list, "Resilience comes from the harbour.");
        // Each row shows the note's session title as context next to the note text.
        assertEquals("Opening keynote: The harbour is the network", text(keynote, R.id.cc_my_notes_context));

        View pipelines = row(list, "Ask about back-pressure.");
        // Tapping a row starts a view intent for the session's detail deep link, carrying the note
        // itself as the compass_item_tag extra.
        assertTrue(pipelines.findViewById(R.id.cc_my_notes_item_container).performClick());
        Intent opened = shadowOf(notes.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("nxrlu4osx2jz://detail?tableName=activities&oid=act-scaling-pipelines", opened.getDataString());
        assertEquals("Ask about back-pressure.", ((CompassItem) opened.getParcelableExtra("compass_item_tag")).getMessage());

        assertTrue(pipelines.findViewById(R.id.action_delete).performClick());
        // Idling runs the fragment transaction that adds the confirmation dialog, so
        // findFragmentByTag can find it.
        EventJourney.idle();
        EventJourney.pressPositive(((DialogFragment) notes.get().getSupportFragmentManager()
                .findFragmentByTag("MyNoteDeletionConfirmDialog")).getDialog());
        EventJourney.waitUntil("one note left", () -> rows(list).size() == 1, 10000);
        assertNotNull(row(list, "Resilience comes from the harbour."));
        // The stored note is kept but marked deleted, so a lookup by table name and session oid
        // still finds it.
        assertEquals(CompassItem.Status.deleted.name(),
                CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid("activities", "act-scaling-pipelines").getStatus());
        // Tearing the screen down and rebuilding it from the same intent shows the list reads the
        // deletion back from storage instead of only dropping the row in memory.
        notes.pause().stop().destroy();
        notes = Robolectric.buildActivity(MyNotesActivity.class, notes.getIntent()).setup();
        final RecyclerView reopened = EventJourney.findRecycler(notes.get().findViewById(R.id.container));
        EventJourney.waitUntil("the note left on reopening", () -> rows(reopened).size() == 1, 10000);

        // Export goes through a chooser, and the actual email intent is wrapped inside it as
        // EXTRA_INTENT.
        assertTrue(shadowOf(notes.get()).clickMenuItem(R.id.action_export));
        Intent chooser = shadowOf(notes.get()).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("My notes from Harbour Tech Summit", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("Opening keynote: The harbour is the network")
                && body.contains("Resilience comes from the harbour."));
        // The deleted note is left out of the exported body.
        assertTrue(body, !body.contains("Ask about back-pressure."));
    }

    /** Saves a note on a session the way the session detail does. */
    private static void takeNote(String sessionOid, String text) {
        // Keys the note by the activities table and the session oid, the same pair the list later
        // turns back into a detail link.
        CompassItem note = CompassItem.NoteFactory.getNoteWithTableNameAndEntityOid("activities", sessionOid);
        note.setMessage(text);
        note.setUpdatedBy("C");
        note.save();
    }

    /** Taps My Notes in the side menu; returns the screen it starts. */
    private Intent tapMyNotes() {
        ExpandableListView menu = EventJourney.sideMenu(guide.get());
        for (int g = 0; g < menu.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < menu.getExpandableListAdapter().getChildrenCount(g); c++) {
                if ("My Notes".equals(((JSONObject) menu.getExpandableListAdapter().getChild(g, c)).optString("title"))) {
                    // getChildAt counts only visible children, so the flat list position becomes a
                    // child index by subtracting the first visible position.
                    int flat = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    menu.performItemClick(menu.getChildAt(flat - menu.getFirstVisiblePosition()), flat, 0);
                    EventJourney.idle();
                    // The click only records the started intent; it is returned so the caller can
                    // build MyNotesActivity from it.
                    Intent started = shadowOf(guide.get()).getNextStartedActivity();
                    assertNotNull("My Notes opens a screen", started);
                    assertEquals("nxrlu4osx2jz://notes?listName=My%20Notes", started.getDataString());
                    return started;
                }
            }
        }
        throw new AssertionError("no My Notes row");
    }

    private static List<View> rows(RecyclerView list) {
        // A fixed 1080 by 4000 pixel layout makes the RecyclerView create its child views; only
        // rows that fit become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static View row(RecyclerView list, String noteText) {
        for (View row : rows(list)) {
            // Matches on the full note text, so with two equal texts the first row laid out is
            // returned.
            if (noteText.equals(text(row, R.id.cc_my_notes_text))) {
                return row;
            }
        }
        throw new AssertionError("no note " + noteText);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
