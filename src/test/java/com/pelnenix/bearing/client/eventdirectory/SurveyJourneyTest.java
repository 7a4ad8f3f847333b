/*
 * Follows a session survey from start to end. It opens a session's detail through its nx link,
 * taps the survey, and checks that the polling screen was requested for a result. It then builds
 * that screen from the same intent, answers and submits, and reads the stored answers and response
 * back from the replacement server. Last, it taps a second poll and waits for the dialog that
 * refuses it. The server is started inside the test, and tearDown only stops it.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.RadioButton;

import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.server.ReplacementServer;
import com.zenlavo.pollingsdk.view.PollingSDKActivity;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * A survey from a session's detail in the guide of the downloaded Harbour Tech
 * Summit: its questions show, the answers reach the survey server; a poll the server has closed
 * shows the app's message.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyJourneyTest {
    /**
     * The key under which the replacement server keeps this event's rows; every stored(...) lookup
     * below needs it.
     */
    private static final String SUMMIT = "hrbrtch5mt";

    @After
    public void tearDown() {
        ReplacementServer.stop();
    }

    @Test
    public void sessionSurveyIsAnsweredAndUploadedAndAClosedPollIsRefused() throws Exception {
        ReplacementServer.start();
        EventJourney journey = new EventJourney();
        ActivityController<EventGuideController> guide = journey.openSummitAs("ada");
        final ActivityController<DetailActivity> detail = EventJourney.navigate(guide.get(),
                "nx://detail?tableName=activities&oid=act-scaling-pipelines", DetailActivity.class);
        // The detail list may not exist yet on early checks, hence the null test before its texts
        // are read.
        EventJourney.waitUntil("the session's surveys", () -> {
            RecyclerView list = EventJourney.detailList(detail.get());
            return list != null && EventJourney.texts(list).contains("Session feedback");
        }, 10000);

        EventJourney.click(EventJourney.detailList(detail.get()), "Session feedback");
        final ShadowActivity.IntentForResult[] launched = new ShadowActivity.IntentForResult[1];
        // The launch happens after asynchronous work, so the next activity started for a result is
        // polled. Only a launch with request code 2937 ends the wait.
        EventJourney.waitUntil("the survey screen", () -> {
            launched[0] = shadowOf(detail.get()).getNextStartedActivityForResult();
            return launched[0] != null && launched[0].requestCode == 2937;
        }, 10000);
        assertEquals(PollingSDKActivity.class.getName(), launched[0].intent.getComponent().getClassName());
        // Robolectric does not start the requested screen itself, so the test builds the survey
        // activity from the launched intent and takes it through setup.
        final ActivityController<PollingSDKActivity> survey = Robolectric.buildActivity(PollingSDKActivity.class, launched[0].intent).setup();
        EventJourney.waitUntil("the survey's questions", () -> EventJourney.texts(survey.get().getWindow().getDecorView())
                .contains("How useful was the session?"), 10000);
        // findView gives the first RadioButton, so the assertion pins that this first choice reads
        // "Very useful" before it is clicked.
        RadioButton veryUseful = EventJourney.findView(survey.get().getWindow().getDecorView(), RadioButton.class);
        assertEquals("Very useful", veryUseful.getText().toString());
        veryUseful.performClick();
        EventJourney.findView(survey.get().getWindow().getDecorView(), EditText.class).setText("More demos");
        EventJourney.click(survey.get().getWindow().getDecorView(), "Submit");
        assertTrue(survey.get().isFinishing());

        // Two answers are expected, one per question. The index-based checks below rely on the
        // choice answer coming first and the free text second.
        EventJourney.waitUntil("the answers on the survey server",
                () -> ReplacementServer.stored(SUMMIT, "survey_answers").size() == 2, 10000);
        List<Map<String, Object>> answers = ReplacementServer.stored(SUMMIT, "survey_answers");
        assertEquals("[{choice_id=6f1c1e6a-0b1a-4c55-9d21-3f4a5b6c7d01}]", String.valueOf(answers.get(0).get("answer_choices")));
        assertTrue(String.valueOf(answers.get(1).get("answer_choices")).contains("More demos"));
        Map<String, Object> response = ReplacementServer.stored(SUMMIT, "survey_responses").get(0);
        // The response's metadata must carry the oid of the session the survey was opened from.
        assertTrue(String.valueOf(response.get("metadata")).contains("entityOid=act-scaling-pipelines"));

        EventJourney.click(EventJourney.detailList(detail.get()), "Room poll");
        // The refusal appears as a dialog, so the latest dialog's window is searched rather than
        // the detail list.
        EventJourney.waitUntil("the closed poll's message", () -> ShadowDialog.getLatestDialog() != null
                && EventJourney.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("This poll is not available."), 10000);
    }
}
