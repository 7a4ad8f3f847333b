/*
 * Starts the app from its manifest launch intent under Robolectric and follows the directory's
 * start-up. The launcher shows a progress dialog and asks for StartupService, which
 * launchAndRunStartup runs by hand and whose worker looper it drains. The tests then poll the
 * directory's two list fragments, sleeping and advancing the main looper in turns, because the
 * lists load on background threads. Server availability, network state and feature-flag overrides
 * are set before launch, and tearDown resets the server and the flags.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.DebugApplicationSettings;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventdirectory.event.EventDirectoryFragment;
import com.pelnenix.bearing.client.startup.StartupService;
import com.pelnenix.server.ReplacementServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The program starts as a user starts it: the launcher from the manifest, on a fresh install, with the
 * replacement server (stubs/server) standing in for the event directory. The sample data lists, for this
 * app, current and coming events (Harbour Tech Summit, Spring Product Forum, Northwind Partner Days, ...)
 * and past ones (Summer Volunteer Meetup, Autumn Developer Conference, ...).
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Every test reads the launch intent, system services and strings from this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ReplacementServer.stop();
        // Clears the flag overrides so a test that turns off event groups does not affect the next
        // one.
        DebugApplicationSettings.setOverrideFlags(false);
    }

    @Test
    public void freshInstallStartsTheStartupTask() {
        // The launch intent comes from the manifest's launcher entry, as the home screen would
        // build it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        assertEquals(EventDirectoryController.class.getName(), launch.getComponent().getClassName());

        EventDirectoryController activity = Robolectric.buildActivity(EventDirectoryController.class, launch).setup().get();
        // Idling the main looper runs the activity's posted work, which adds the dialog and
        // records the service start.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isFinishing());
        // On a fresh install the start-up task is pending, so the progress dialog is shown.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("progressDialogTag"));
        assertNotNull(EventJourney.nextStartedService(StartupService.class));
    }

    /**
     * The job, with this app's settings (event groups): a fresh install opens on the search landing over the
     * directory; a search lists the matching events, and closing the search lists them all, the past ones
     * on their tab.
     */
    @Test
    public void freshInstallSearchesAndListsTheServersEvents() throws Exception {
        // Start the server before launch; the start-up task queries it.
        ReplacementServer.start();
        EventDirectoryController activity = launchAndRunStartup();
        List<Fragment> lists = directoryLists(activity);
        View landing = activity.findViewById(R.id.directory_search_landing);
        // Two seconds of looper time let delayed posts on the landing run before its texts are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(texts(landing).toString(), texts(landing).containsAll(Arrays.asList("Welcome", "Event name or code")));

        // The landing's button opens the search view in the action bar; the typed text is submitted.
        activity.findViewById(R.id.directory_search_landing_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The SearchView is found by type anywhere in the window, since it sits in the action bar
        // rather than in the content view.
        SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);
        assertFalse(search.isIconified());
        // The second argument submits the query, which hides the landing.
        search.setQuery("forum", true);
        assertEquals(View.GONE, landing.getVisibility());
        // Waiting first for the match and then for the other event's row to vanish makes sure the
        // filtered rows have replaced the full list.
        awaitText(lists.get(0), "Spring Product Forum");
        List<String> current = awaitGone(lists.get(0), "Harbour Tech Summit");
        assertTrue(current.toString(), current.contains("Spring Product Forum"));
        // Rows that have not been downloaded show a download action.
        assertEquals(View.VISIBLE, lists.get(0).getView().findViewById(R.id.event_action_download).getVisibility());

        // Back closes the search: every current and coming event, in time order (the first rows fit on screen).
        View decor = activity.getWindow().getDecorView();
        // Back is sent as a down event followed by an up event on the decor view, the pair a key
        // press produces.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(search.isIconified());
        // Closing the search reloads the full list, so its rows are awaited again.
        current = awaitText(lists.get(0), "Harbour Tech Summit");
        assertTrue(current.toString(), current.contains("Spring Product Forum"));
        assertFalse(current.contains("Summer Volunteer Meetup"));

        // Switching to the past tab shows the second list fragment.
        selectTab(activity, 1);
        List<String> past = awaitText(lists.get(1), "Summer Volunteer Meetup");
        assertTrue(past.toString(), past.contains("Autumn Developer Conference"));
        assertFalse(past.contains("Harbour Tech Summit"));
    }

    /**
     * Without event groups (as the debug feature flags can set it) the directory is the first screen, its
     * rows grouped under month headers, with Download buttons.
     */
    @Test
    public void withoutEventGroupsTheListHasMonthHeadersAndDownloadButtons() throws Exception {
        // The overrides must be set before launch, so the activity reads the flag already turned
        // off.
        DebugApplicationSettings.setOverrideFlags(true);
        DebugApplicationSettings.overrideFeatureFlag("event_groups", false);
        ReplacementServer.start();
        EventDirectoryController activity = launchAndRunStartup();

        List<String> current = awaitText(directoryLists(activity).get(0), "Harbour Tech Summit");
        assertEquals(View.GONE, activity.findViewById(R.id.directory_search_landing).getVisibility());
        assertTrue(current.toString(), current.contains(app.getString(com.pelnenix.bearing.R.string.directory_event_download)));
        boolean monthHeader = false;
        for (String text : current) {
            // |= keeps the flag true once any row reads like "March 2024", a month name followed
            // by four digits.
            monthHeader |= text.matches("(January|February|March|April|May|June|July|August|September|October|November|December) \\d{4}");
        }
        assertTrue(current.toString(), monthHeader);
    }

    /** The server is down but the device is online: each failed request leaves its list empty. */
    @Test
    public void serverDownShowsNoEvents() throws Exception {
        // No server is started here, so every directory request fails while the network is still
        // reported as up.
        EventDirectoryController activity = launchAndRunStartup();
        List<Fragment> lists = directoryLists(activity);
        String noEvents = app.getString(com.pelnenix.bearing.R.string.directory_event_list_empty_set_title);
        awaitText(lists.get(0), noEvents);
        selectTab(activity, 1);
        awaitText(lists.get(1), noEvents);
    }

    /** Offline (no active network) the lists show the downloaded events only, here none, and say so. */
    @Test
    public void offlineShowsTheOfflineState() throws Exception {
        ReplacementServer.start();
        // A null active network makes the app see the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        EventDirectoryController activity = launchAndRunStartup();
        List<String> texts = awaitText(directoryLists(activity).get(0),
                app.getString(com.pelnenix.bearing.R.string.directory_offline_event_list_message));
        assertFalse(texts.contains("Harbour Tech Summit"));
    }

    /** Starts the launcher activity and runs the start-up task it asks for, as Android runs an IntentService. */
    private EventDirectoryController launchAndRunStartup() {
        // Same launch as the first test, but here the start-up task is run to completion.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        EventDirectoryController activity = Robolectric.buildActivity(EventDirectoryController.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The recorded service intent is consumed here and started as start id 1.
        Robolectric.buildIntentService(StartupService.class, EventJourney.nextStartedService(StartupService.class)).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // IntentService runs work on a thread named "IntentService[<name>]", so draining that
            // looper runs the start-up task.
            if (looper.getThread().getName().equals("IntentService[StartupService]")) {
                shadowOf(looper).idle();
            }
        }
        // Main-thread posts from the task, such as dismissing the dialog, run on this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("progressDialogTag"));
        // Once the task has run, a second launch would not need it again.
        assertFalse(StartupService.startupTaskNeeded());
        return activity;
    }

    /** The current-and-coming list and the past list of the directory on screen. */
    private static List<Fragment> directoryLists(EventDirectoryController activity) {
        // The directory lives under the "centerFragment" tag and must be resumed before its lists
        // are read.
        Fragment directory = activity.getSupportFragmentManager().findFragmentByTag("centerFragment");
        assertTrue(directory instanceof EventDirectoryFragment);
        assertTrue(directory.isResumed());
        List<Fragment> lists = directory.getChildFragmentManager().getFragments();
        // Exactly two children: index 0 is the current-and-coming list and index 1 the past list.
        assertEquals(2, lists.size());
        return lists;
    }

    private static void selectTab(EventDirectoryController activity, int position) {
        ((TabLayout) activity.findViewById(R.id.event_directory_tabs)).getTabAt(position).select();
        // Half a second of looper time lets the tab's page switch settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The lists load on background threads; waits until the text shows in the list and returns its texts. */
    private static List<String> awaitText(Fragment list, String text) throws InterruptedException {
        return await(list, text, true);
    }

    private static List<String> awaitGone(Fragment list, String text) throws InterruptedException {
        return await(list, text, false);
    }

    private static List<String> await(Fragment list, String text, boolean shown) throws InterruptedException {
        // Each wait allows up to 30 s of wall-clock time, because loading runs on real background
        // threads.
        long deadline = System.currentTimeMillis() + 30000;
        List<String> texts = texts(list.getView());
        // Each pass sleeps 20 ms so background threads can progress, then advances the main looper
        // 20 ms so their results reach the views.
        while (texts.contains(text) != shown && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            texts = texts(list.getView());
        }
        // The final check fails with the list's last texts when the deadline passes.
        assertEquals(texts.toString(), shown, texts.contains(text));
        return texts;
    }

    /** The texts of the text views shown under the root, in tree order. */
    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        // isShown is also false when an ancestor is hidden, so text inside hidden containers is
        // left out.
        if (root instanceof TextView && root.isShown()) {
            texts.add(((TextView) root).getText().toString());
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // The search is depth-first and returns the first match in tree order, or null if there is
        // none.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
