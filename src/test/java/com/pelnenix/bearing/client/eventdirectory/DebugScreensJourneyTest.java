package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.debug.DebugActivity;
import com.pelnenix.bearing.client.debug.list.DiagnosticToolsListModel;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/**
 * The diagnostic tools (nx://debug) from the guide home of the downloaded Harbour Tech Summit, and the
 * debug screens their rows open: database, feature flags, sync, game, push, additional tools and the
 * image cropper with its result.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugScreensJourneyTest {
    /**
     * Shared journey helper, built fresh for each test so that no test sees another test's state.
     */
    private EventJourney journey;
    /**
     * The guide activity that diagnosticList and open navigate from; each test sets it before it
     * calls either one.
     */
    private ActivityController<EventGuideController> guide;

    @Before
    public void setUp() throws Exception {
        // The server runs for the whole test because the download, the login and the syncs all
        // call it; tearDown stops it again.
        ReplacementServer.start();
        journey = new EventJourney();
    }

    @After
    public void tearDown() {
        ReplacementServer.stop();
    }

    /**
     * An app-level admin's (logged in at the directory) diagnostic list in a production build, and the screens its rows open; the
     * debug additions, which it lists only outside production, opened by their links.
     */
    @Test
    public void diagnosticListAndTheScreensItOpens() throws Exception {
        // Logs in before the launch, so the directory already holds the admin's account when the
        // download starts.
        EventJourney.logIn(null, "ops");
        guide = journey.openSplash(journey.download(journey.launch(), "Harbour Tech Summit"));
        // The app-level admin flag is set in the background after the login, so the rows are read
        // only once it reads true, with a limit of 20000.
        EventJourney.waitUntil("the admin's account", () -> User.getInstance().isAdminAtAppLevel(), 20000);
        ListView list = diagnosticList();
        // The production list holds the info section and the admin section and no debug additions;
        // rows drops the crash report rows first.
        assertEquals(Arrays.asList("App Info", "Version", "5.31", "Admin Tools", "Force Full Sync", "Query Database", "Push Notifications"),
                rows(list));

        View database = tap(list, "Query Database");
        ((EditText) database.findViewById(R.id.debug_database_query)).setText("SELECT organization_name, city FROM organizations WHERE is_sponsor = 1 ORDER BY organization_name");
        EventJourney.click(database, "Run Query");
        assertTrue(EventJourney.texts(database).contains("Lighthouse Analytics | Providence\nTidewater Cloud | Boston\n"));
        ((EditText) database.findViewById(R.id.debug_database_query)).setText("SELECT nothing FROM organizations");
        EventJourney.click(database, "Run Query");
        assertTrue(EventJourney.texts(database).contains("The query failed; see the log."));
        assertTrue(EventJourney.texts(tap(list, "Push Notifications")).get(0).startsWith("Push enabled: "));

        // Not listed in a production build, so these screens are reached by their nx links, the
        // way the debug list's rows would open them.
        List<String> flags = EventJourney.texts(open("nx://debugFeatureFlags"));
        assertTrue(flags.toString(), flags.containsAll(Arrays.asList("Feature Flags", "Override flags", "travel_data", "sponsorship")));
        assertEquals(Arrays.asList("Aggregate sync", "Start Sync"), EventJourney.texts(open("nx://debugSync")));
        assertTrue(EventJourney.texts(open("nx://debugGame")).get(0).startsWith("Game enabled: "));
        assertEquals(Arrays.asList("More tools for debugging", "Beacons", "Beacon Triggers"), EventJourney.texts(open("nx://debugSmartNetworking")));

        View cropper = open("nx://imageCropperPrototype");
        EventJourney.click(cropper, "Crop");
        // The cropper's Crop starts the screen that shows the result; it is taken from the hosting
        // activity's queue of started intents.
        Intent result = shadowOf((android.app.Activity) cropper.getContext()).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), EventJourney.resolve(result));
        // The result screen reports the size of the crop, which is 80 by 80 here.
        assertEquals(Arrays.asList("Cropped to 80 x 80"), EventJourney.texts(show(result).findViewById(R.id.container)));
    }

    /** In a production build, a user who is no admin sees the app info only. */
    @Test
    public void aUserWhoIsNoAdminSeesTheAppInfoOnly() throws Exception {
        // A plain user, with no admin rights, gets no admin section.
        guide = journey.openSummitAs("ada");
        assertEquals(Arrays.asList("App Info", "Version", "5.31"), rows(diagnosticList()));
    }

    /** The diagnostic list (nx://debug) from the guide home, laid out. */
    private ListView diagnosticList() {
        ListView list = EventJourney.findView(EventJourney.navigate(guide.get(), "nx://debug", DebugActivity.class).get()
                .findViewById(R.id.container), ListView.class);
        // An exact 1080 by 4000 pass lays out every row, so getChildAt(position) in tap finds a
        // child for each position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /**
     * The list's texts but the crash report's row: whether there is a report depends on the threads
     * earlier tests of the JVM left running.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = EventJourney.texts(list);
        // removeAll drops every occurrence of both texts, so the list compares the same whether a
        // crash report exists or not.
        rows.removeAll(Arrays.asList("No Crash Report Available", "Send Crash Report"));
        return rows;
    }

    /** Taps the list's row of that title; the content of the screen it opens. */
    private static View tap(ListView list, String title) {
        // Compares titles through the adapter's items, not through view texts, so a row is matched
        // by its model.
        for (int position = 0; position < list.getCount(); position++) {
            if (title.equals(((DiagnosticToolsListModel.DiagnosticToolsListItem) list.getItemAtPosition(position)).getTitle())) {
                // The child index equals the position only because the list is laid out from the
                // top with all rows visible.
                list.performItemClick(list.getChildAt(position), position, position);
                Intent next = shadowOf((android.app.Activity) list.getContext()).getNextStartedActivity();
                // The title is the assertion message, so a failure names the row whose intent did
                // not resolve to DebugActivity.
                assertEquals(title, DebugActivity.class.getName(), EventJourney.resolve(next));
                return show(next).findViewById(R.id.container);
            }
        }
        // Reached only when no item has that title.
        throw new AssertionError("no row " + title);
    }

    /** Opens the url as the diagnostic list's rows do; returns the screen's content. */
    private View open(String url) {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(guide.get(), url);
        assertEquals(url, DebugActivity.class.getName(), EventJourney.resolve(intent));
        return show(intent).findViewById(R.id.container);
    }

    private static DebugActivity show(Intent intent) {
        // setup() takes the activity through create, start and resume; idle then runs the work
        // those steps posted before the views are read.
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, intent).setup().get();
        EventJourney.idle();
        return debug;
    }
}
