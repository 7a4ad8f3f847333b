/*
 * Checks the live Q&A rows of a session detail. Each test starts ReplacementServer and opens the
 * guide as a sample user through openGuideAs, which sets journey and guide. open then navigates to
 * a session detail and waits for its Live Q&A section. The ask screen is built from a copy of the
 * intent the detail started for a result, and its submit button sends the question to the server.
 * The screen's result is then fed back to the detail by hand. The moderator test checks only the
 * URL loaded into the moderation page's WebView.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAAskQuestionActivity;
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAModeratorAccessActivity;
import com.pelnenix.server.ReplacementServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The live Q&A rows of a session's detail, opened from the guide of the downloaded
 * Harbour Tech Summit: a user asks a question, a moderator opens the moderation page.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveQAJourneyTest {
    /**
     * Key under which ReplacementServer keeps this summit's records; used with "questions" to read
     * the questions that were sent.
     */
    private static final String SUMMIT = "hrbrtch5mt";

    /**
     * Set by openGuideAs; its app supplies the package manager that resolves the started intents.
     */
    private EventJourney journey;
    private ActivityController<EventGuideController> guide;

    @After
    public void tearDown() {
        ReplacementServer.stop();
    }

    @Test
    public void userAsksAQuestionAndTheDetailConfirmsIt() throws Exception {
        openGuideAs("ada");
        ActivityController<DetailActivity> detail = open("act-panel-oncall");
        click(detail.get(), "Submit a Question");
        ShadowActivity.IntentForResult asked = shadowOf(detail.get()).getNextStartedActivityForResult();
        assertNotNull("the ask row opens a screen", asked);
        // Resolving through the package manager shows which activity of the app the started intent
        // actually reaches.
        assertEquals(SessionLiveQAAskQuestionActivity.class.getName(),
                journey.app.getPackageManager().resolveActivity(asked.intent, 0).activityInfo.name);
        // A copy, as building the screen names its class in the intent and the detail's request is
        // found by the intent it started.
        ActivityController<SessionLiveQAAskQuestionActivity> ask =
                Robolectric.buildActivity(SessionLiveQAAskQuestionActivity.class, new Intent(asked.intent)).setup();

        // An empty question is not sent.
        assertTrue(ask.get().findViewById(R.id.live_qa_submit_button).performClick());
        // A question that is never sent gives no event to wait for. A fixed 300 ms pause and an
        // idle give a request time to reach the server before checking that none did.
        Thread.sleep(300);
        EventJourney.idle();
        assertTrue(ReplacementServer.stored(SUMMIT, "questions").isEmpty());
        // The screen stays open after an empty submit, so the question can still be typed.
        assertFalse(ask.get().isFinishing());

        ((EditText) ask.get().findViewById(R.id.live_qa_question_text)).setText("How do you keep rotations fair?");
        assertTrue(ask.get().findViewById(R.id.live_qa_submit_button).performClick());
        // Polls up to 10 s, because the request is sent asynchronously after the click.
        EventJourney.waitUntil("the question on the server", () -> !ReplacementServer.stored(SUMMIT, "questions").isEmpty(), 10000);
        Map<String, Object> sent = ReplacementServer.stored(SUMMIT, "questions").get(0);
        assertEquals("How do you keep rotations fair?", sent.get("body"));
        assertEquals("act-panel-oncall", sent.get("session_oid"));
        // The question carries the access token of the user the guide was opened as, here "ada".
        assertEquals("token-of-ada", sent.get("access_token"));
        EventJourney.waitUntil("the question screen closing", () -> ask.get().isFinishing(), 10000);

        // The detail is told under its request code, and confirms the question.
        assertEquals(Activity.RESULT_OK, shadowOf(ask.get()).getResultCode());
        // The result intent is passed on exactly as the ask screen set it, so the detail sees what
        // the screen returned.
        shadowOf(detail.get()).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(ask.get()).getResultIntent());
        EventJourney.idle();
        // The texts are gathered from the whole window, not only from the detail list.
        List<String> shown = EventJourney.texts(detail.get().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Your question was submitted."));
    }

    @Test
    public void aQuestionBeingTypedSurvivesTurningTheScreen() throws Exception {
        openGuideAs("ada");
        ActivityController<DetailActivity> detail = open("act-panel-oncall");
        click(detail.get(), "Submit a Question");
        ShadowActivity.IntentForResult asked = shadowOf(detail.get()).getNextStartedActivityForResult();
        ActivityController<SessionLiveQAAskQuestionActivity> ask =
                Robolectric.buildActivity(SessionLiveQAAskQuestionActivity.class, new Intent(asked.intent)).setup();
        ((EditText) ask.get().findViewById(R.id.live_qa_question_text)).setText("How do you keep rotations fair?");

        // recreate destroys and rebuilds the activity through saved instance state, as turning the
        // screen does; the EditText is then looked up again on the new instance.
        ask.recreate();
        EventJourney.idle();
        assertEquals("How do you keep rotations fair?",
                ((EditText) ask.get().findViewById(R.id.live_qa_question_text)).getText().toString());
    }

    @Test
    public void moderatorOpensTheModerationPage() throws Exception {
        openGuideAs("carmen");
        ActivityController<DetailActivity> detail = open("act-day2-keynote");
        click(detail.get(), "Moderator Access");
        Intent moderation = shadowOf(detail.get()).getNextStartedActivity();
        assertNotNull("the moderator row opens a screen", moderation);
        assertEquals(SessionLiveQAModeratorAccessActivity.class.getName(),
                journey.app.getPackageManager().resolveActivity(moderation, 0).activityInfo.name);
        ActivityController<SessionLiveQAModeratorAccessActivity> page =
                Robolectric.buildActivity(SessionLiveQAModeratorAccessActivity.class, moderation).setup();
        WebView web = (WebView) page.get().findViewById(R.id.moderator_external_web_page);
        // The loaded URL joins the summit key, the session oid and, as a query parameter, the
        // moderator token of the user "carmen".
        assertEquals("https://liveqa.app-host.example/hrbrtch5mt/questions/act-day2-keynote?moderator_token=token-of-carmen",
                shadowOf(web).getLastLoadedUrl());
    }

    /** The sample user of the ident downloads the summit and opens its guide, logged in to it. */
    private void openGuideAs(String ident) throws Exception {
        ReplacementServer.start();
        journey = new EventJourney();
        guide = journey.openSummitAs(ident);
    }

    /** Opens the session's detail from the guide and waits for its live Q&A section. */
    private ActivityController<DetailActivity> open(String sessionOid) throws Exception {
        // Same detail URL form as the other journeys: the activities table and the session's oid.
        String url = "nx://detail?tableName=activities&oid=" + sessionOid;
        final ActivityController<DetailActivity> detail = EventJourney.navigate(guide.get(), url, DetailActivity.class);
        // The Live Q&A section appears once the detail's data has loaded, so its title marks the
        // page as ready for clicks.
        EventJourney.waitUntil("the live Q&A of " + sessionOid, () -> texts(detail.get()).contains("Live Q&A"), 10000);
        return detail;
    }

    private static List<String> texts(Activity activity) {
        RecyclerView list = EventJourney.detailList(activity);
        // Before the detail list exists, an empty list lets the polling predicate return false
        // instead of failing.
        return list != null ? EventJourney.texts(list) : new ArrayList<String>();
    }

    /** Taps the view that shows the text. */
    private static void click(Activity activity, String text) {
        // The text is looked up only inside the detail's list.
        EventJourney.click(EventJourney.detailList(activity), text);
    }
}
