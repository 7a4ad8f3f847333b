/*
 * Walks the guide's navigation against the replacement server, which is started before each test
 * and stopped after it. EventJourney launches the directory, downloads events and returns the
 * guide's controller. The tests tap launch buttons or side-menu rows and check that the recorded
 * next intent resolves to the expected activity class. A tap that returns no intent means the
 * guide asked for access in a dialog instead of starting a screen; openEachItem and the login test
 * handle that path.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.account.AuthenticationController;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.controller.CustomListActivity;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.controller.FeedActivity;
import com.pelnenix.bearing.client.eventguide.map.MapDispatchActivity;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.client.eventguide.search.SearchActivity;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.server.ReplacementServer;
import com.pelnenix.view.StyledLaunchButton;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * From the guide home of the Harbour Tech Summit downloaded from the replacement
 * server: launch items open their screens, the side menu, and the access rules.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideNavigationJourneyTest {
    /**
     * Shared by each test's steps, and built fresh once the server is up.
     */
    private EventJourney journey;
    /**
     * Set by each test, either logged in through openSummitAs or as a visitor through
     * openAsVisitor.
     */
    private ActivityController<EventGuideController> guide;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        journey = new EventJourney();
    }

    @After
    public void tearDown() {
        // Stopping the server in tearDown keeps any server from outliving its test.
        ReplacementServer.stop();
    }

    /** Each launch button opens the screen that the manifest maps its url's host to. */
    @Test
    public void eachLaunchButtonOpensItsScreen() throws Exception {
        // Opens the summit logged in as the user "ada".
        guide = journey.openSummitAs("ada");
        // A LinkedHashMap checks the buttons in the order listed; several labels map to one class
        // because they share a screen.
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("Schedule", ScheduleActivity.class);
        screens.put("My Schedule", ScheduleActivity.class);
        for (String list : new String[] {"Sessions by Day", "Tracks", "Speakers", "Sponsors", "Exhibitors", "Attendees", "Information"}) {
            screens.put(list, CustomListActivity.class);
        }
        screens.put("Activity Feed", FeedActivity.class);
        screens.put("Notifications", FeedActivity.class);
        screens.put("Venue Map", MapDispatchActivity.class);
        screens.put("Area Map", MapDispatchActivity.class);
        screens.put("Search", SearchActivity.class);
        for (Map.Entry<String, Class<?>> item : screens.entrySet()) {
            // The null check, labelled with the button's title, shows which tap started no screen.
            Intent next = EventJourney.tapLaunchButton(guide.get(), item.getKey());
            assertNotNull(item.getKey(), next);
            // resolve names the activity class the intent resolves to, so both explicit and
            // URL-based intents are compared.
            assertEquals(item.getKey(), item.getValue().getName(), EventJourney.resolve(next));
        }
    }

    /**
     * Each launch item of Northwind Partner Days, the Spring Product Forum and the past Autumn
     * Developer Conference opens its screen for a logged-in user; directory rows and launch buttons show
     * their icons.
     */
    @Test
    public void eachLaunchItemOfTheOtherSampleEventsOpensItsScreen() throws Exception {
        ActivityController<EventDirectoryController> directory = journey.launch();
        // Logs the same user into each of the three events by its code before any download.
        for (String event : new String[] {"nrthwnd7pd", "sprngfrm42", "tmndvc0nf8"}) {
            EventJourney.logIn(event, "dev");
        }
        // The row's icon loads asynchronously, so its drawable is awaited rather than read at
        // once.
        final ImageView icon = (ImageView) journey.row(EventJourney.currentList(directory.get()), "Northwind Partner Days").findViewById(R.id.event_icon);
        EventJourney.waitUntil("the event's icon", () -> icon.getDrawable() != null, 20000);
        // Each event is downloaded and opened through its splash before its launch items are
        // tried.
        openEachItem(journey.openSplash(journey.download(directory, "Northwind Partner Days")),
                "Schedule", "My Schedule", "Partners", "Sponsors", "My Leads", "About", "Search");
        // Returns to the directory so the next event's row can be used.
        EventJourney.backTo(directory);
        // downloadLocked passes "forum-guest" for an event that cannot be downloaded without it.
        openEachItem(journey.openSplash(journey.downloadLocked(directory, "Spring Product Forum", "forum-guest")),
                "Schedule", "My Schedule", "Tracks", "Speakers", "Information", "Search");
        EventJourney.backTo(directory);
        ((TabLayout) directory.get().findViewById(R.id.event_directory_tabs)).getTabAt(1).select();
        // The past list is the second child fragment of the centre fragment, shown after tab 1 is
        // selected.
        Fragment past = directory.get().getSupportFragmentManager().findFragmentByTag("centerFragment").getChildFragmentManager().getFragments().get(1);
        // The past event's row button is tapped and its download run explicitly, since that row is
        // not handled by download.
        openEachItem(journey.openSplash(journey.runDownload(directory, journey.tapButton(directory.get(), journey.row(past, "Autumn Developer Conference")))),
                "Schedule", "My Schedule", "Speakers", "Exhibitors", "Activity Feed", "Game", "About", "Search");
    }

    /** Shows the screen each launch item of the guide opens; the first launch button shows its icon. */
    private static void openEachItem(final ActivityController<EventGuideController> guide, String... items) throws Exception {
        for (String item : items) {
            // The array lets the wait below replace the intent from inside its lambda.
            final Intent[] next = {EventJourney.tapLaunchButton(guide.get(), item)};
            if (next[0] == null) {
                // an item that needs a login asks a user who is not on the event's attendee list to join it
                EventJourney.pressPositive(ShadowDialog.getLatestDialog());
                // After the dialog is accepted, the join request must finish before the screen
                // starts, so the intent is polled for up to 15 s.
                EventJourney.waitUntil(item, () -> (next[0] = shadowOf(guide.get()).getNextStartedActivity()) != null, 15000);
            }
            // The activity class is loaded from the resolved name, and setup takes it through
            // create, start and resume with the real intent.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Class.forName(EventJourney.resolve(next[0])).asSubclass(Activity.class), next[0]).setup();
            EventJourney.idle();
            // A screen that rejected its intent would already be finishing.
            assertFalse(item, screen.get().isFinishing());
            // Each screen is destroyed before the next item is tapped.
            screen.pause().stop().destroy();
        }
        // Index 1 of getCompoundDrawables is the top drawable, where the launch button's icon is
        // shown.
        assertNotNull(EventJourney.findView(guide.get().findViewById(R.id.container), StyledLaunchButton.class).getCompoundDrawables()[1]);
        guide.pause().stop().destroy();
    }

    /**
     * The side menu lists My items and the event's launch items; a pending contact shows as
     * the My Contacts badge; a section stays collapsed for the event as the user left it; Switch
     * event goes back to the directory.
     */
    @Test
    public void sideMenuListsTheEventsItemsWithBadgesAndSwitchesEvent() throws Exception {
        // Opened as a visitor, without logging in.
        openAsVisitor();
        Contact contact = new Contact();
        contact.put("oid", "contact-pending");
        contact.put("status", Contact.Status.pending.name());
        // A saved pending contact is what the badge counts.
        contact.save();
        // Cycling the guide makes it rebuild the side menu, picking up the new contact.
        guide.pause().stop().restart().start().resume();
        EventJourney.idle();

        final ExpandableListView menu = EventJourney.sideMenu(guide.get());
        // The badge is read from the item's JSON data; the value "1" matches the single pending
        // contact.
        EventJourney.waitUntil("the My Contacts badge", () -> "1".equals(child(menu, "My Contacts").optString("badge_text")), 10000);
        assertEquals("Search", child(menu, "Search").optString("title"));
        assertNotNull(child(menu, "My Schedule"));
        assertNotNull(child(menu, "My Notes"));

        // The section is found by its header text, so the test does not rely on section order.
        int myItems = group(menu, "My Stuff");
        menu.collapseGroup(myItems);
        guide.pause().stop().restart().start().resume();
        EventJourney.idle();
        // The collapsed state survives a restart, so it is stored for the event and not only held
        // in the view.
        assertFalse(EventJourney.sideMenu(guide.get()).isGroupExpanded(myItems));
        EventJourney.sideMenu(guide.get()).expandGroup(myItems);
        guide.pause().stop().restart().start().resume();
        EventJourney.idle();
        // Expanding is remembered the same way, which shows the stored state follows the last user
        // action.
        assertTrue(EventJourney.sideMenu(guide.get()).isGroupExpanded(myItems));

        ExpandableListView shown = EventJourney.sideMenu(guide.get());
        // The menu is fetched again because each restart gives a new ExpandableListView.
        int switchEvent = group(shown, "Back to Events");
        // The group index is passed as both the position and the id of the click.
        shown.performItemClick(shown.getChildAt(switchEvent), switchEvent, switchEvent);
        EventJourney.idle();
        Intent directory = shadowOf(guide.get()).getNextStartedActivity();
        assertEquals(EventDirectoryController.class.getName(), EventJourney.resolve(directory));
        // Switching event finishes the guide as it opens the directory.
        assertTrue(guide.get().isFinishing());
    }

    /** An item that needs a login asks a logged-out user to log in; an open one opens. */
    @Test
    public void itemThatNeedsALoginAsksALoggedOutUserToLogIn() throws Exception {
        openAsVisitor();
        // A null intent means the button showed a dialog instead of starting a screen.
        assertNull(EventJourney.tapLaunchButton(guide.get(), "Activity Feed"));
        // The login request is a DialogFragment under the tag access_dialog.
        DialogFragment login = (DialogFragment) guide.get().getSupportFragmentManager().findFragmentByTag("access_dialog");
        assertNotNull("the user is asked to log in", login);
        assertTrue(login.getDialog().isShowing());
        EventJourney.pressPositive(login.getDialog());
        // The positive button leads to the login screen.
        assertEquals(AuthenticationController.class.getName(), shadowOf(guide.get()).getNextStartedActivity().getComponent().getClassName());

        // Search needs no login, so it opens even for a logged-out user.
        assertEquals(SearchActivity.class.getName(), EventJourney.resolve(EventJourney.tapLaunchButton(guide.get(), "Search")));
    }

    private void openAsVisitor() throws Exception {
        // Downloads the summit without logging in and opens its guide through the splash.
        guide = journey.openSplash(journey.download(journey.launch(), "Harbour Tech Summit"));
    }

    private static int group(ExpandableListView menu, String title) {
        for (int g = 0; g < menu.getExpandableListAdapter().getGroupCount(); g++) {
            // Each header view is built through the adapter, so sections can be matched even when
            // they are off screen.
            View header = menu.getExpandableListAdapter().getGroupView(g, false, null, menu);
            if (title.equals(((TextView) header.findViewById(R.id.list_header_title)).getText().toString())) {
                return g;
            }
        }
        // An AssertionError names the missing section, so the test fails with a clear message.
        throw new AssertionError("no section " + title);
    }

    private static JSONObject child(ExpandableListView menu, String title) {
        for (int g = 0; g < menu.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < menu.getExpandableListAdapter().getChildrenCount(g); c++) {
                // Menu children are JSONObjects, and their title field identifies them.
                JSONObject item = (JSONObject) menu.getExpandableListAdapter().getChild(g, c);
                if (title.equals(item.optString("title"))) {
                    return item;
                }
            }
        }
        // null when no child in any section has that title.
        return null;
    }
}
