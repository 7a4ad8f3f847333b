/*
 * Walks the multilevel lists from the guide home. Each launch button yields an intent; open checks
 * that it resolves to CustomListActivity, then builds the activity and idles. texts lays the
 * ListView out at a tall fixed size and reads every child's title, headers included, so the
 * assertions see the list as it is shown. tap turns a title into a row position through texts, so
 * texts and the ListView's children must stay in the same order. A drill-down is checked through
 * the query parameters of the next intent, and search runs through the toolbar's SearchView.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.controller.CustomListActivity;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.server.ReplacementServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Multilevel lists: from the guide home of the downloaded Harbour Tech Summit, Exhibitors
 * lists the sample's organizations; Tracks drills down to a track's sessions and a session opens its
 * detail; a search inside Speakers narrows the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsJourneyTest {
    private ActivityController<EventGuideController> guide;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        EventJourney journey = new EventJourney();
        // launch, download and openSplash run in that order, each taking the previous step's
        // result, and the chain ends in the opened guide.
        guide = journey.openSplash(journey.download(journey.launch(), "Harbour Tech Summit"));
    }

    @After
    public void tearDown() {
        ReplacementServer.stop();
    }

    @Test
    public void listsShowSampleRowsDrillDownSearchAndOpenDetails() throws Exception {
        CustomListActivity exhibitors = open(EventJourney.tapLaunchButton(guide.get(), "Exhibitors"));
        EventJourney.waitUntil("the exhibitors", () -> texts(exhibitors).contains("Tidewater Cloud"), 10000);
        // Section headers are child rows too, so the first four texts alternate single-letter
        // headers with the first exhibitor of each section.
        assertEquals(Arrays.asList("A", "Anchor Security", "L", "Lighthouse Analytics"), texts(exhibitors).subList(0, 4));

        CustomListActivity tracks = open(EventJourney.tapLaunchButton(guide.get(), "Tracks"));
        EventJourney.waitUntil("the tracks", () -> texts(tracks).contains("Data & AI"), 10000);
        tap(tracks, "Data & AI");
        // Tapping a track starts the next list level, not a detail; the level and the track's oid
        // travel as URI query parameters.
        Intent level2 = shadowOf(tracks).getNextStartedActivity();
        assertEquals("2", level2.getData().getQueryParameter("listLevel"));
        assertEquals("trk-data", level2.getData().getQueryParameter("track_oid"));
        CustomListActivity sessions = open(level2);
        EventJourney.waitUntil("the track's sessions", () -> texts(sessions).contains("Feature stores in practice"), 10000);
        tap(sessions, "Feature stores in practice");
        Intent detail = shadowOf(sessions).getNextStartedActivity();
        // A session row opens a detail page, shown by how its intent resolves, not a further list
        // level.
        assertEquals(DetailActivity.class.getName(), EventJourney.resolve(detail));
        assertEquals("activities", detail.getData().getQueryParameter("tableName"));

        CustomListActivity speakers = open(EventJourney.tapLaunchButton(guide.get(), "Speakers"));
        EventJourney.waitUntil("the speakers", () -> texts(speakers).contains("Maya Chen"), 10000);
        // The search item is used only once the toolbar menu shows it, polled for up to 10 s.
        EventJourney.waitUntil("the search item", () -> searchItem(speakers).isVisible(), 10000);
        MenuItem searchItem = searchItem(speakers);
        // The search view restores its saved query once it is first shown, which collapses it again.
        MenuItemCompat.expandActionView(searchItem);
        EventJourney.idle();
        MenuItemCompat.expandActionView(searchItem);
        SearchView search = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Passing true submits the query, as pressing search on the keyboard would.
        search.setQuery("byrne", true);
        EventJourney.waitUntil("the search result", () -> !texts(speakers).contains("Maya Chen"), 10000);
        // Equality with a one-item list means no section header remains either, only the matching
        // speaker.
        assertEquals(Arrays.asList("Liam Byrne"), texts(speakers));
    }

    private static MenuItem searchItem(CustomListActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
    }

    private static CustomListActivity open(Intent intent) {
        // buildActivity creates the class it is given whatever the intent targets, so this resolve
        // check is what proves the intent really opens a list.
        assertEquals(CustomListActivity.class.getName(), EventJourney.resolve(intent));
        CustomListActivity activity = Robolectric.buildActivity(CustomListActivity.class, intent).setup().get();
        EventJourney.idle();
        return activity;
    }

    private static void tap(CustomListActivity activity, String title) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // texts has one entry per child, so the index is also the child index. The position passed
        // assumes the first child is the list's first row.
        int row = texts(activity).indexOf(title);
        // Clicking this way reaches the list's item click listener with the child view, its
        // position and its id, as a real tap would.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        EventJourney.idle();
    }

    /** The section headers and row titles the list shows, top to bottom. */
    private static List<String> texts(CustomListActivity activity) {
        EventJourney.idle();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Measuring and laying out at 1080 by 6000 px makes the ListView create children for the
        // rows that fit. Rows that would fall beyond 6000 px are not read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Rows carry list_item_title and headers carry list_header_title; the row id is tried
            // first.
            TextView text = (TextView) (child.findViewById(R.id.list_item_title) != null
                    ? child.findViewById(R.id.list_item_title) : child.findViewById(R.id.list_header_title));
            // A child with neither title adds "" rather than being skipped, which keeps the
            // indices aligned with the children for tap.
            out.add(text == null ? "" : text.getText().toString());
        }
        return out;
    }
}
