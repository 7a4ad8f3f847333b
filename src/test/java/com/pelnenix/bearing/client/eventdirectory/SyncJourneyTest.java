package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.server.ReplacementServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Issue 19: the guide of the downloaded Harbour Tech Summit keeps in step with the server while it is
 * open; the app syncs again a minute after each sync.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJourneyTest {
    private static final String SUMMIT = "hrbrtch5mt";

    private EventJourney journey;
    private ActivityController<EventGuideController> guide;
    /** What the action bar of the screen in front showed while the test waited for a sync. */
    private final Set<String> actionBar = new LinkedHashSet<>();

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        journey = new EventJourney();
        guide = journey.openSummitAs("token-of-ada");
    }

    @After
    public void tearDown() {
        ReplacementServer.stop();
    }

    /**
     * Job 1: a session renamed and one deleted on the server; the action bar shows the sync running,
     * and the schedule shows the change when the user comes back to it.
     */
    @Test
    public void sessionsChangedOnTheServerChangeInTheSchedule() throws Exception {
        ActivityController<ScheduleActivity> schedule = openSchedule();
        ReplacementServer.changeRow(SUMMIT, "activities", "act-day2-keynote", "name", "Keynote: Teams that ship weekly");
        ReplacementServer.deleteRow(SUMMIT, "activities", "act-panel-oncall");

        syncRounds(schedule.get(), 2);
        assertTrue(actionBar.toString(), actionBar.contains("syncing"));
        schedule.pause().stop().restart().start().resume();
        EventJourney.waitUntil("the changed schedule", () -> sessions(schedule.get()).contains("Keynote: Teams that ship weekly"), 10000);
        List<String> shown = sessions(schedule.get());
        assertFalse(shown.toString(), shown.contains("Keynote: Teams that ship") || shown.contains("Panel: On call, on purpose"));
        assertTrue(shown.toString(), shown.contains("Feature stores in practice"));
    }

    /**
     * Lets the device's clock run, a minute bringing a sync, until the action bar of the screen has
     * shown and hidden its sync progress that many times; notes what the action bar showed.
     */
    private void syncRounds(Activity screen, int rounds) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        boolean syncing = false;
        int done = 0;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            ActionBar bar = ((AppCompatActivity) screen).getSupportActionBar();
            if (bar.getCustomView() != null && (bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0) {
                actionBar.add(((TextView) bar.getCustomView().findViewById(R.id.big_sync_progress_text)).getText().toString());
            }
            if (progressShown(screen)) {
                actionBar.add("syncing");
            } else if (syncing && ++done == rounds) {
                return;
            }
            syncing = progressShown(screen);
            Thread.sleep(50);
        }
        fail(done + " of " + rounds + " syncs seen; the action bar showed " + actionBar);
    }

    private static boolean progressShown(Activity screen) {
        MenuItem progress = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_indeterminate_progress);
        return progress != null && progress.isVisible();
    }

    private ActivityController<ScheduleActivity> openSchedule() throws Exception {
        Intent intent = EventJourney.tapLaunchButton(guide.get(), "Schedule");
        ActivityController<ScheduleActivity> schedule = Robolectric.buildActivity(ScheduleActivity.class, intent).setup();
        EventJourney.waitUntil("today's sessions", () -> sessions(schedule.get()).contains("Keynote: Teams that ship"), 10000);
        return schedule;
    }

    /** The session names the schedule's list shows. */
    private static List<String> sessions(Activity schedule) {
        List<String> names = new ArrayList<>();
        RecyclerView list = EventJourney.findRecycler(schedule.findViewById(android.R.id.content));
        if (list != null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 20000);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = (TextView) list.getChildAt(i).findViewById(R.id.list_name);
                if (name != null) {
                    names.add(name.getText().toString());
                }
            }
        }
        return names;
    }
}
