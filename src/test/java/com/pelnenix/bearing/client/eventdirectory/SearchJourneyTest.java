/*
 * Runs full-text search end to end against the replacement server. setUp starts the server,
 * downloads the event through the directory and opens its guide home; the test then drives
 * SearchActivity from the intent the Search button fires. submit types a word into the screen's
 * SearchView, and texts reads back the section headers and row titles of the laid-out result list
 * for ordered comparison.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.search.SearchActivity;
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
 * Full-text search: from the guide home of the downloaded Harbour Tech Summit, the Search
 * button opens the search screen; a word lists the matching sessions, people and exhibitors by kind,
 * a row opens its detail, and a word with no match shows the empty state.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJourneyTest {
    /**
     * journey launches and navigates screens; guide is the event's home screen that holds the
     * Search launch button.
     */
    private EventJourney journey;
    private ActivityController<EventGuideController> guide;

    @Before
    public void setUp() throws Exception {
        // Started first so the launch and download below have a server to reach; tearDown stops it
        // after each test.
        ReplacementServer.start();
        journey = new EventJourney();
        ActivityController<EventDirectoryController> directory = journey.launch();
        guide = journey.openSplash(journey.download(directory, "Harbour Tech Summit"));
    }

    @After
    public void tearDown() {
        ReplacementServer.stop();
    }

    @Test
    public void wordListsMatchesByKindAndRowOpensItsDetail() throws Exception {
        Intent started = EventJourney.tapLaunchButton(guide.get(), "Search");
        assertEquals(SearchActivity.class.getName(), EventJourney.resolve(started));
        final ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class, started).setup();
        EventJourney.idle();

        submit(search.get(), "secrets");
        final ListView list = (ListView) search.get().findViewById(android.R.id.list);
        // The wait targets the last expected row, so the whole list is present before its exact
        // order is compared; each kind's header comes before its matches.
        EventJourney.waitUntil("the results", () -> texts(list).contains("Anchor Security"), 10000);
        assertEquals(Arrays.asList("Sessions", "Secrets in the pipeline", "Speakers", "Liam Byrne", "Exhibitors", "Anchor Security"),
                texts(list));

        // texts laid the list out from its first row, so the index of a title is both its child
        // index and its adapter position.
        int row = texts(list).indexOf("Liam Byrne");
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        EventJourney.idle();
        Intent detail = shadowOf(search.get()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), EventJourney.resolve(detail));
        Uri url = detail.getData();
        assertEquals("people", url.getQueryParameter("tableName"));
        assertEquals("per-liam-byrne", url.getQueryParameter("oid"));

        // The same screen is reused for a word with no matches; the list must empty, and the empty
        // view must show instead.
        submit(search.get(), "zeppelin");
        EventJourney.waitUntil("the empty state", () -> list.getCount() == 0, 10000);
        TextView empty = (TextView) search.get().findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("Your search returned no results.", empty.getText().toString());
    }

    private static void submit(SearchActivity activity, String word) {
        SearchView searchView = EventJourney.findView(activity.getWindow().getDecorView(), SearchView.class);
        searchView.setQuery(word, true);
        EventJourney.idle();
    }

    /** The section headers and row titles the list shows, top to bottom. */
    private static List<String> texts(ListView list) {
        // Laying the ListView out exactly 6000 pixels tall makes it create a child for every
        // result, since it only builds views that fit. For example, all six headers and titles of
        // the first search become children.
        EventJourney.idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Header rows have no item title view, so their header title is read instead.
            TextView text = (TextView) (child.findViewById(R.id.list_item_title) != null
                    ? child.findViewById(R.id.list_item_title) : child.findViewById(R.id.list_header_title));
            out.add(text.getText().toString());
        }
        return out;
    }
}
