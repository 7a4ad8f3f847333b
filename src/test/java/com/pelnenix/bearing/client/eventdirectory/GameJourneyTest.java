/*
 * Drives the game features of a downloaded summit guide end to end under Robolectric. Screens are
 * opened from the guide that the superclass holds, and each test polls until the replacement
 * server's answers reach the views. Player actions make the screens start GameService, which
 * Robolectric only records, so waitWithGame drains those starts and runs each one itself. Before
 * the next screen opens, the previous one is paused and stopped, as when a user leaves it. The row
 * and tab helpers measure, lay out and read views so that the assertions compare plain strings.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.game.GameActivity;
import com.pelnenix.bearing.game.service.GameService;
import com.pelnenix.bearing.react.photochallenge.reminder.PCReminderActivity;
import com.pelnenix.bearing.react.photochallenge.reminder.PCReminderModule;
import com.pelnenix.bearing.react.photochallenge.submission.PCSubmissionActivity;
import com.pelnenix.bearing.react.photochallenge.submission.PCSubmissionModule;
import com.pelnenix.server.ReplacementServer;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * From the guide home of the downloaded Harbour Tech Summit, whose game the replacement
 * server runs (Ben 40, Carmen 25 and Dev 10 points at the start).
 */
@RunWith(RobolectricTestRunner.class)
public class GameJourneyTest extends SummitJourney {
    /**
     * Event code passed to ReplacementServer.stored to read the records the server keeps for this
     * summit.
     */
    private static final String SUMMIT = "hrbrtch5mt";

    /**
     * Opening a session and adding it to the schedule post player actions; each earns an
     * achievement, announced on the page; My Progress shows the points and achievements.
     */
    @Test
    public void actionsInTheGuideEarnAchievementsShownInMyProgress() throws Exception {
        // The detail URL names the session by table and oid, and navigate returns the controller
        // of the DetailActivity it reaches.
        final ActivityController<DetailActivity> detail = EventJourney.navigate(guide.get(),
                "nx://detail?tableName=activities&oid=act-scaling-pipelines", DetailActivity.class);
        // The achievement only shows after GameService has posted the view action, so the wait
        // must run the recorded service starts rather than just polling the screen.
        waitWithGame("the achievement", () -> texts(detail.get()).toString().contains("Curious Mind"));
        // The points, title and description appear without the list's comma separators, so they
        // are one text view's text and its exact spacing is compared.
        assertTrue(texts(detail.get()).toString().contains("5 points   Curious Mind Open a session's page."));

        // detailList can be null before the page is built, so the wait checks for null before
        // reading the rows.
        EventJourney.waitUntil("the page", () -> EventJourney.detailList(detail.get()) != null
                && EventJourney.texts(EventJourney.detailList(detail.get())).contains("Add to Schedule"), 10000);
        EventJourney.click(EventJourney.detailList(detail.get()), "Add to Schedule");
        // Adding to the schedule is a second player action, which again reaches the server only
        // through the game service that waitWithGame runs.
        waitWithGame("the second achievement", () -> texts(detail.get()).toString().contains("Planner"));
        List<String> triggers = new ArrayList<>();
        // Each stored action is a map, and only its trigger_name is read; the list is kept whole
        // so that a failure prints every trigger that arrived.
        for (Map<String, Object> action : ReplacementServer.stored(SUMMIT, "player_actions")) {
            triggers.add((String) action.get("trigger_name"));
        }
        assertTrue(triggers.toString(), triggers.contains("VIEW_SESSION_DETAIL") && triggers.contains("ADD_SESSION"));
        // Leaving the detail screen before opening the game keeps only one screen resumed, as for
        // a real user.
        detail.pause().stop();

        final ActivityController<GameActivity> game = openGame();
        final TextView score = (TextView) game.get().findViewById(R.id.score_text_view);
        // The score loads after the screen is shown, so it is awaited for up to 20 s instead of
        // being read at once.
        EventJourney.waitUntil("the score", () -> "15".equals(score.getText().toString()), 20000);
        assertEquals("2/5", ((TextView) game.get().findViewById(R.id.achievements_text_view)).getText().toString());
        // Rank follows the starting scores: with 15 points the user sits behind 40 and 25 and
        // ahead of 10, which gives rank 3.
        assertEquals("3", ((TextView) game.get().findViewById(R.id.rank_text_view)).getText().toString());
        // Both strings must appear in the same achievements list, so a group title and an
        // achievement earned in the first step are checked together.
        List<String> list = EventJourney.texts(game.get().findViewById(R.id.game_progress_achievements_list));
        assertTrue(list.toString(), list.contains("Explore the Summit") && list.contains("Curious Mind"));
    }

    /**
     * The leaderboard lists the players by points; once the user opts out in Settings, they
     * are off it.
     */
    @Test
    public void leaderboardListsPlayersByPointsUntilTheUserOptsOut() throws Exception {
        ActivityController<GameActivity> game = openGame();
        final View leaderboard = tab(game, "Leaderboard");
        // rows lays the list out 4000 px tall so that every player's row is bound, including the
        // last one.
        EventJourney.waitUntil("the leaderboard", () -> rows(leaderboard.findViewById(R.id.leaderboard_view)).contains("Dev Patel"), 20000);
        List<String> rows = rows(leaderboard.findViewById(R.id.leaderboard_view));
        // The leaderboard order is checked by list index, with higher scores above lower ones.
        assertTrue(rows.toString(), rows.indexOf("Ben Larsen") < rows.indexOf("Carmen Ruiz")
                && rows.indexOf("Carmen Ruiz") < rows.indexOf("Dev Patel") && rows.contains("Ada Okafor"));
        // Stopped so that Settings becomes the resumed screen.
        game.pause().stop();

        ActivityController<com.pelnenix.bearing.client.eventguide.settings.SettingsActivity> settings = openSettings();
        final android.widget.Switch play = (android.widget.Switch) settings.get().findViewById(R.id.game_settings_play);
        // The switch reads as checked only once the game settings have loaded, so the click below
        // starts from the opted-in state.
        EventJourney.waitUntil("the game settings", play::isChecked, 20000);
        play.performClick();
        // The opt-out is confirmed on the current player model, not on the switch, because the
        // switch changes before the request completes.
        EventJourney.waitUntil("the opt-out sent", () -> com.pelnenix.bearing.game.model.Player.getCurrentPlayer().isOptedOut(), 20000);
        settings.pause().stop();

        game = openGame();
        final View again = tab(game, "Leaderboard");
        // A freshly opened game screen is needed; the old one was stopped before the opt-out.
        EventJourney.waitUntil("the game is off for the user", () -> again.findViewById(R.id.game_disabled_content).isShown(), 20000);
        // The disabled page's first shown text is the notice.
        assertEquals("The game is not available.", EventJourney.texts(again).get(0));
    }

    /** Hidden in Settings, the user still plays but is off the leaderboard. */
    @Test
    public void aPlayerHiddenInSettingsLeavesTheLeaderboard() throws Exception {
        ActivityController<com.pelnenix.bearing.client.eventguide.settings.SettingsActivity> settings = openSettings();
        final android.widget.Switch visible = (android.widget.Switch) settings.get().findViewById(R.id.game_settings_visible);
        // Waiting for the loaded settings keeps performClick from toggling a switch that is still
        // in its default state.
        EventJourney.waitUntil("the game settings", visible::isChecked, 20000);
        visible.performClick();
        // The wait ends when the current player is no longer visible, so the leaderboard is read
        // after the change has been applied.
        EventJourney.waitUntil("the change sent", () -> !com.pelnenix.bearing.game.model.Player.getCurrentPlayer().isVisible(), 20000);
        settings.pause().stop();

        final View leaderboard = tab(openGame(), "Leaderboard");
        // The wait on the last-ranked player shows the list is filled, so the missing row below is
        // not just a list that has not loaded yet.
        EventJourney.waitUntil("the leaderboard", () -> rows(leaderboard.findViewById(R.id.leaderboard_view)).contains("Dev Patel"), 20000);
        assertFalse(rows(leaderboard.findViewById(R.id.leaderboard_view)).contains("Ada Okafor"));
    }

    /** Rules leads to the rules page, which lists every achievement with its points. */
    @Test
    public void rulesOpenThePageListingTheRules() throws Exception {
        ActivityController<GameActivity> game = openGame();
        View rules = tab(game, "Rules");
        EventJourney.click(rules, "Learn More");
        // A one-element array lets the lambda store the intent it polls for, which a local
        // variable could not do.
        final Intent[] page = new Intent[1];
        // getNextStartedActivity consumes the recorded intent, so it is kept on the same call that
        // tests it for null.
        EventJourney.waitUntil("the rules page", () -> (page[0] = shadowOf(game.get()).getNextStartedActivity()) != null, 20000);
        // setup takes the rules screen through create, start and resume with the intent the tab
        // started.
        ActivityController<com.pelnenix.bearing.game.RulesPageDetailActivity> detail = Robolectric.buildActivity(
                com.pelnenix.bearing.game.RulesPageDetailActivity.class, page[0]).setup();
        // The HTML is read from the last loadDataWithBaseURL call recorded by the WebView's
        // shadow, since no page actually renders.
        String html = shadowOf((android.webkit.WebView) detail.get().findViewById(R.id.rules_web_view)).getLastLoadDataWithBaseURL().data;
        // Group titles and per-achievement lines (name, description and points) must all appear in
        // the page.
        for (String rule : new String[] {"Explore the Summit", "Curious Mind: Open a session's page. (5 points)",
                "Plan Your Days", "Bookmarker: Bookmark three pages. (15 points)"}) {
            assertTrue(rule + " in " + html, html.contains(rule));
        }
    }

    /**
     * The photo challenge's rule in My Progress opens its reminder; what its module asks
     * for reaches the screen: the camera, whose photo goes on to the submission screen, which its
     * module closes. (No JavaScript runs: the test calls the modules as the screens' scripts would.)
     */
    @Test
    public void photoChallengeRuleOpensReminderWhoseCameraPhotoGoesToSubmission() throws Exception {
        final ActivityController<GameActivity> game = openGame();
        final View list = game.get().findViewById(R.id.game_progress_achievements_list);
        // The photo challenge group arrives with the progress data, so its row is awaited before
        // any click.
        EventJourney.waitUntil("the photo challenge", () -> rows(list).contains("Photo Challenge"), 20000);
        // A tap on the last group's row (the photo challenge's) opens it.
        android.widget.ExpandableListView groups = (android.widget.ExpandableListView) list;
        // Converts the last group's index to its flat list position; for example, a flat position
        // of 7 with position 0 first visible selects child view 7.
        int row = groups.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForGroup(
                groups.getExpandableListAdapter().getGroupCount() - 1));
        // getChildAt counts only the views on screen, so the first visible position is subtracted
        // from the flat position.
        groups.performItemClick(groups.getChildAt(row - groups.getFirstVisiblePosition()), row, groups.getItemIdAtPosition(row));
        // Idling and re-laying out the list binds the expanded child rows, so the click that
        // follows can find "Take a photo!".
        EventJourney.idle();
        rows(list);
        EventJourney.click(list, "Take a photo!");
        // The tap only records the reminder intent, so the test builds that activity itself.
        Intent reminderIntent = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(PCReminderActivity.class.getName(), reminderIntent.getComponent().getClassName());
        ActivityController<PCReminderActivity> reminder = Robolectric.buildActivity(PCReminderActivity.class, reminderIntent).setup();

        // The device has a camera app.
        android.content.pm.ResolveInfo cameraApp = new android.content.pm.ResolveInfo();
        // The ResolveInfo registered for ACTION_IMAGE_CAPTURE makes the shadow package manager
        // resolve the capture intent to a camera activity.
        cameraApp.activityInfo = new android.content.pm.ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.Camera";
        shadowOf(journey.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        // A ReactApplicationContext over the reminder activity lets the module start the camera
        // from that activity.
        new PCReminderModule(new ReactApplicationContext(reminder.get())).launchCamera();
        EventJourney.idle();
        ShadowActivity.IntentForResult camera = shadowOf(reminder.get()).getNextStartedActivityForResult();
        assertNotNull("the camera is asked for", camera);
        // The camera is started for a result, and 100 is the request code the reminder expects
        // back.
        assertEquals(100, camera.requestCode);
        // The camera saves its photo where the app asked it to, then returns.
        String photo = journey.app.getSharedPreferences("pelnenix_camera_handler", 0).getString("pending_photo_path", null);
        // An 8×8 JPEG at quality 90 is enough for a real image file to exist at that path.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent, because the photo is already in the file; RESULT_OK
        // alone makes the reminder move on.
        shadowOf(reminder.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent submissionIntent = shadowOf(reminder.get()).getNextStartedActivity();
        assertEquals(PCSubmissionActivity.class.getName(), submissionIntent.getComponent().getClassName());
        assertEquals("Take a photo!", submissionIntent.getStringExtra("name"));
        // The submission receives the same path under "image", so the photo is passed by file, not
        // by bytes.
        assertEquals(photo, submissionIntent.getStringExtra("image"));
        // After handing off, the reminder finishes itself.
        assertTrue(reminder.get().isFinishing());

        ActivityController<PCSubmissionActivity> submission = Robolectric.buildActivity(PCSubmissionActivity.class, submissionIntent).setup();
        // finish on the submission module ends its activity, as its script would.
        new PCSubmissionModule(new ReactApplicationContext(submission.get())).finish();
        EventJourney.idle();
        assertTrue(submission.get().isFinishing());
    }

    /** Opens nx://game from the guide; the game screen shows its first tab, My Progress. */
    /** Settings, from the guide's side menu. */
    private ActivityController<com.pelnenix.bearing.client.eventguide.settings.SettingsActivity> openSettings() {
        // showSettings starts the screen from the guide, and the recorded intent builds it.
        guide.get().showSettings();
        return Robolectric.buildActivity(com.pelnenix.bearing.client.eventguide.settings.SettingsActivity.class,
                shadowOf(guide.get()).getNextStartedActivity()).setup();
    }

    private ActivityController<GameActivity> openGame() {
        ActivityController<GameActivity> game = EventJourney.navigate(guide.get(), "nx://game", GameActivity.class);
        // Idled so that the first tab's page exists before callers look it up.
        EventJourney.idle();
        return game;
    }

    /** Taps the game screen's tab of that title; returns the tab's page. */
    private static View tab(ActivityController<GameActivity> game, String title) {
        // Every tab whose text matches is selected; if none matches, the current tab stays and its
        // page is returned.
        android.support.design.widget.TabLayout tabs = (android.support.design.widget.TabLayout) game.get().findViewById(R.id.game_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                tabs.getTabAt(i).select();
            }
        }
        EventJourney.idle();
        ViewPager pager = (ViewPager) game.get().findViewById(R.id.game_pager);
        // Pages sit in the game fragment's child manager under the "android:switcher:<pager
        // id>:<position>" tag that FragmentPagerAdapter gives them, so the current item picks the
        // page shown.
        android.support.v4.app.Fragment gameFragment = game.get().getSupportFragmentManager().findFragmentByTag("game_fragment_tag");
        return gameFragment.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.game_pager + ":" + pager.getCurrentItem()).getView();
    }

    /** The texts of a list's rows, laid out tall enough to hold them all. */
    private static List<String> rows(View list) {
        // Exact measure specs of 1080 by 4000 px force the list to create row views for every row,
        // not only those a phone screen would show.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return EventJourney.texts(list);
    }

    /**
     * Waits until the condition holds, running each game service the screens start for their
     * player actions, as Android would (its work runs on the service's own thread).
     */
    private void waitWithGame(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // On every poll, all recorded service starts are consumed; only GameService starts run,
        // and any others are dropped.
        EventJourney.waitUntil(what, () -> {
            for (Intent next = shadowOf(journey.app).getNextStartedService(); next != null;
                    next = shadowOf(journey.app).getNextStartedService()) {
                if (GameService.class.getName().equals(next.getComponent().getClassName())) {
                    // onStartCommand with flags 0 and start id 1 hands the intent to the
                    // IntentService, which runs it on its own worker thread.
                    Robolectric.buildIntentService(GameService.class, next).create().get().onStartCommand(next, 0, 1);
                }
            }
            return condition.call();
        }, 20000);
    }

    private static List<String> texts(android.app.Activity activity) {
        // Idling first applies pending main-thread work, so the texts reflect the latest posts.
        EventJourney.idle();
        return EventJourney.texts(activity.findViewById(android.R.id.content));
    }
}
