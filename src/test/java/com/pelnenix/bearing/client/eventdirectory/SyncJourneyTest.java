/*
 * Checks that the open guide follows changes on the server through the app's repeated syncs.
 * syncUntil moves the main looper's clock forward two seconds at a time so the minute-long sync
 * timer fires. An Observer on the sync handler's observable calls record() at each change of sync
 * state. record() reads the action bar of the screen that syncUntil set, collecting its texts in
 * actionBar and counting finished syncs in syncs. Each test then checks the schedule, a detail
 * page, the toolbar colour or the server's stored rows.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.server.ReplacementServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Observer;
import java.util.Calendar;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The guide of the downloaded Harbour Tech Summit keeps in step with the server while it is
 * open; the app syncs again a minute after each sync.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJourneyTest {
    /**
     * Key for this event in the replacement server, used for the row edits, theme change, posts
     * and stored lookups.
     */
    private static final String SUMMIT = "hrbrtch5mt";

    private EventJourney journey;
    private ActivityController<EventGuideController> guide;
    /** What the action bar of the screen in front showed while the test waited for a sync. */
    private final Set<String> actionBar = new LinkedHashSet<>();
    /** The syncs the action bar showed start and end. */
    private int syncs;
    /**
     * Whether the progress item was visible at the previous record() call; a change from visible
     * to hidden counts one finished sync.
     */
    private boolean syncing;
    /**
     * The screen whose action bar record() reads; it stays null until syncUntil sets it, and state
     * changes before then are ignored.
     */
    private Activity screen;
    /**
     * Told of the sync's states after the screens (java.util.Observable tells the observers added
     * last first), so it sees what they show.
     */
    private final Observer recorder = (observable, state) -> record();

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        journey = new EventJourney();
        // Added before the guide opens, so syncs that opening the guide starts are observed too.
        SynchronizationClient.getInstance().getSyncHandler().getObservable().addObserver(recorder);
        guide = journey.openSummitAs("ada");
    }

    @After
    public void tearDown() {
        // The sync client comes from getInstance, so the observer is removed here; otherwise a
        // later test would still call this test's record().
        SynchronizationClient.getInstance().getSyncHandler().getObservable().deleteObserver(recorder);
        ReplacementServer.stop();
    }

    /**
     * A session renamed and one deleted on the server; the action bar shows the sync running,
     * and the schedule shows the change when the user comes back to it.
     */
    @Test
    public void sessionsChangedOnTheServerChangeInTheSchedule() throws Exception {
        // Opened before the server changes, so the schedule first holds the old names;
        // openSchedule waits for the original keynote name.
        ActivityController<ScheduleActivity> schedule = openSchedule();
        assertTrue(sessions(schedule.get()).contains("Panel: On call, on purpose"));
        ReplacementServer.changeRow(SUMMIT, "activities", "act-day2-keynote", "name", "Keynote: Teams that ship weekly");
        ReplacementServer.deleteRow(SUMMIT, "activities", "act-panel-oncall");

        // Waits for two complete syncs after the edits, so at least one sync started after them,
        // even if a sync was already running.
        syncRounds(schedule.get(), 2);
        assertTrue(actionBar.toString(), actionBar.contains("syncing"));
        // Taking the schedule through pause, stop, restart, start and resume stands for leaving it
        // and coming back, which is when the test expects the new name.
        schedule.pause().stop().restart().start().resume();
        EventJourney.waitUntil("the changed schedule", () -> sessions(schedule.get()).contains("Keynote: Teams that ship weekly"), 10000);
        List<String> shown = sessions(schedule.get());
        // contains on a list matches whole entries, so the old title "Keynote: Teams that ship"
        // counts as gone even though the new title starts with it.
        assertFalse(shown.toString(), shown.contains("Keynote: Teams that ship") || shown.contains("Panel: On call, on purpose"));
        // An untouched session must still be listed after the sync.
        assertTrue(shown.toString(), shown.contains("Feature stores in practice"));
    }

    /**
     * Far behind (as after an update from an old release, which clears the last sync), the
     * app downloads the whole event database again, the action bar telling so, and the guide goes on.
     */
    @Test
    public void farBehindTheWholeDatabaseIsDownloadedAgain() throws Exception {
        // a session lost from the device's copy only: the database downloaded again has it
        StorageManager.getInstance().getWritableDatabase().delete("activities", "oid = ?", new String[] {"act-panel-oncall"});
        // With the last sync date cleared, the next sync is expected to download the whole
        // database; the row deleted above tells whether it did.
        EventSetting.resetLastSyncDateForDownloadedEvents(journey.app);
        // syncs starts at zero in each test instance, so syncs > 0 means at least one sync ended
        // after "Cleaning up" was shown.
        syncUntil(guide.get(), "the database downloaded again", () -> actionBar.contains("Cleaning up") && syncs > 0);
        assertTrue(actionBar.toString(), actionBar.contains("Downloading event updates"));
        assertTrue(sessions(openSchedule().get()).contains("Panel: On call, on purpose"));
    }

    /** A bookmark and a note made offline wait on the device and reach the server once online. */
    @Test
    public void aBookmarkAndANoteMadeOfflineReachTheServerOnceOnline() throws Exception {
        ActivityController<DetailActivity> detail = openDetail("act-feature-stores");
        // Offline before the bookmark and the note, so neither can reach the server yet.
        setOnline(false);
        EventJourney.click(EventJourney.detailList(detail.get()), "Bookmark");
        EventJourney.click(EventJourney.detailList(detail.get()), "Note");
        // The Note action opens an AlertDialog; the latest dialog is that one.
        android.support.v7.app.AlertDialog note = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.detail_note_text)).setText("Ask about backfills");
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EventJourney.idle();
        // Even after the main looper has idled, both server stores must still be empty while
        // offline.
        assertTrue(ReplacementServer.stored(SUMMIT, "bookmarks").isEmpty() && ReplacementServer.stored(SUMMIT, "notes").isEmpty());

        // Online again, the user leaves the app and comes back to the session.
        setOnline(true);
        // Both screens are paused and the clock runs six seconds before the detail resumes,
        // standing for the user leaving and returning.
        detail.pause();
        guide.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        detail.resume();
        // A longer 20-second limit, since the upload follows the return to the app.
        EventJourney.waitUntil("the bookmark and the note on the server", () -> ReplacementServer.stored(SUMMIT, "bookmarks").size() == 1
                && ReplacementServer.stored(SUMMIT, "notes").size() == 1, 20000);
        assertEquals("act-feature-stores", ReplacementServer.stored(SUMMIT, "bookmarks").get(0).get("entity_oid"));
        assertEquals("Ask about backfills", ReplacementServer.stored(SUMMIT, "notes").get(0).get("note"));
    }

    /** A bookmark and a session on her schedule that Ada added on another device show here after a sync. */
    @Test
    public void bookmarksAndScheduleItemsFromAnotherDeviceShowAfterASync() throws Exception {
        // Stands for the user's other device writing straight to the hub before this device syncs.
        post("bookmarks", "{\"bookmark\": {\"entity_type\": \"Activity\", \"entity_oid\": \"act-secrets\"}}");
        // Today's date in New York, in the %tF form year-month-day, so the schedule item falls on
        // the day that openSchedule shows.
        String day = String.format("%tF", Calendar.getInstance(TimeZone.getTimeZone("America/New_York")));
        post("schedule_items", "{\"schedule_item\": {\"activity_oid\": \"act-feature-stores\", \"name\": \"Feature stores in practice\","
                + " \"start_datetime\": \"" + day + "T10:30:00Z\", \"end_datetime\": \"" + day + "T11:30:00Z\"}}");
        // Two complete syncs, so one started after both posts.
        syncRounds(guide.get(), 2);

        ActivityController<ScheduleActivity> schedule = openSchedule();
        // The row must show its add-to-schedule control as selected, not just list the session.
        // sessions() runs first and lays out the list that row() searches.
        EventJourney.waitUntil("the session on My Schedule", () -> sessions(schedule.get()).contains("Feature stores in practice")
                && row(schedule.get(), "Feature stores in practice").findViewById(R.id.list_add_schedule).isSelected(), 10000);
        ActivityController<DetailActivity> detail = openDetail("act-secrets");
        assertTrue(EventJourney.texts(EventJourney.detailList(detail.get())).contains("Bookmarked"));
    }

    /** The guide's bar takes the colour the organiser gave the theme on the server. */
    @Test
    public void aThemeColourChangedOnTheServerAppliesAfterASync() throws Exception {
        // The server value #8B1A1A is expected back as the colour 0xFF8B1A1A, that is, with a
        // fully opaque alpha byte.
        ReplacementServer.changeThemeColor(SUMMIT, "nav_bar_background", "#8B1A1A");
        Toolbar bar = (Toolbar) guide.get().findViewById(R.id.toolbar);
        syncUntil(guide.get(), "the new colour", () -> ((ColorDrawable) bar.getBackground()).getColor() == 0xFF8B1A1A);
    }

    /**
     * Lets the device's clock run, a minute bringing a sync, until the action bar of the screen has
     * shown and hidden its sync progress that many more times.
     */
    private void syncRounds(Activity screen, int rounds) throws Exception {
        // The target is counted from the current total, so earlier syncs don't count. For example,
        // with syncs at 3 and rounds 2, it waits for 5.
        int target = syncs + rounds;
        syncUntil(screen, rounds + " syncs", () -> syncs >= target);
    }

    /** Lets the device's clock run until the condition holds, the screen in front. */
    private void syncUntil(Activity screen, String what, Callable<Boolean> condition) throws Exception {
        this.screen = screen;
        // A 60-second real-time limit bounds the loop. Each pass moves the emulated clock two
        // seconds, and the 50 ms sleep gives work on other threads time to finish.
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        // The failure message lists every action-bar text recorded, to show how far the sync got.
        fail("no sync brought " + what + "; the action bar showed " + actionBar);
    }

    /** Notes what the action bar of the screen in front shows after each change of the sync's state. */
    private void record() {
        if (screen == null) {
            return;
        }
        // Expects an AppCompatActivity; the cast fails for any other screen.
        ActionBar bar = ((AppCompatActivity) screen).getSupportActionBar();
        // The big progress text is read only while the custom view is set and shown; this is where
        // "Cleaning up" and "Downloading event updates" are captured.
        if (bar.getCustomView() != null && (bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0) {
            actionBar.add(((TextView) bar.getCustomView().findViewById(R.id.big_sync_progress_text)).getText().toString());
        }
        // While the progress item is visible, "syncing" is recorded. Visible on one call and
        // hidden on the next adds one to syncs. For example, the states visible, visible, hidden
        // give one sync.
        if (progressShown(screen)) {
            actionBar.add("syncing");
        } else if (syncing) {
            syncs++;
        }
        syncing = progressShown(screen);
    }

    private void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) journey.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wifi is reported connected or disconnected as asked, mobile is always disconnected, and
        // going offline leaves no active network at all.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(connectivity).setActiveNetworkInfo(online ? wifi : null);
    }

    /** What Ada's other device sends to the hub. */
    private static void post(String path, String body) throws Exception {
        // Posts to this event's user path on the hub through the proxy, with the user's access
        // token as a query parameter.
        HttpURLConnection call = (HttpURLConnection) new URL(ReplacementServer.PROXY_BASE + "/hub/client/v3/user/events/" + SUMMIT + "/"
                + path + "?access_token=token-of-ada").openConnection();
        call.setRequestMethod("POST");
        call.setDoOutput(true);
        call.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = call.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The hub must answer 201 for each created item, or the test stops here.
        assertEquals(201, call.getResponseCode());
    }

    /** The session's page, opened by its link from the guide. */
    private ActivityController<DetailActivity> openDetail(String oid) throws Exception {
        ActivityController<DetailActivity> detail = EventJourney.navigate(guide.get(),
                "nx://detail?tableName=activities&oid=" + oid, DetailActivity.class);
        // Waits for both the list and its adapter, since clicks and text reads need the rows
        // bound.
        EventJourney.waitUntil("the session's page", () -> EventJourney.detailList(detail.get()) != null
                && EventJourney.detailList(detail.get()).getAdapter() != null, 10000);
        return detail;
    }

    private static boolean progressShown(Activity screen) {
        MenuItem progress = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_indeterminate_progress);
        // A missing menu item counts as no progress.
        return progress != null && progress.isVisible();
    }

    private ActivityController<ScheduleActivity> openSchedule() throws Exception {
        Intent intent = EventJourney.tapLaunchButton(guide.get(), "Schedule");
        ActivityController<ScheduleActivity> schedule = Robolectric.buildActivity(ScheduleActivity.class, intent).setup();
        // Requires the original keynote name to be listed, so this is called before a rename or in
        // tests that leave that session alone.
        EventJourney.waitUntil("today's sessions", () -> sessions(schedule.get()).contains("Keynote: Teams that ship"), 10000);
        return schedule;
    }

    private static View row(Activity schedule, String name) {
        RecyclerView list = EventJourney.findRecycler(schedule.findViewById(android.R.id.content));
        // Searches only the rows currently laid out, so the caller must lay the list out first, as
        // sessions() does.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.list_name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The session names the schedule's list shows. */
    private static List<String> sessions(Activity schedule) {
        List<String> names = new ArrayList<>();
        RecyclerView list = EventJourney.findRecycler(schedule.findViewById(android.R.id.content));
        if (list != null) {
            // A 20000-pixel height lets every session row bind, so names further down are not
            // missed.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 20000);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = (TextView) list.getChildAt(i).findViewById(R.id.list_name);
                // Rows without a list_name view, such as headers, are skipped.
                if (name != null) {
                    names.add(name.getText().toString());
                }
            }
        }
        return names;
    }
}
