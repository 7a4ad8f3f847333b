/*
 * Checks seat reservations for limited sessions against the replacement server, working through
 * each session's detail page. open navigates to a session by its detail link and waits for the
 * page's schedule button; reserve and confirm tap that button and accept the confirmation dialog.
 * holdsSeat then reads the server's stored scheduled activities to see whether the user has the
 * seat. The steps run in order on shared server state: a seat is taken, a full session is refused,
 * an externally handled one is granted on a later poll, and the first seat is given up.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.view.DefaultAlertDialogFragment;
import com.pelnenix.server.ReplacementServer;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A logged in user adds limited sessions of the downloaded Harbour Tech Summit from
 * their detail pages; the replacement server gives out the seats.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionCapacityJourneyTest extends SummitJourney {
    /**
     * Key under which the server stores this event's records, read by holdsSeat.
     */
    private static final String SUMMIT = "hrbrtch5mt";

    @Test
    public void addingSessionsTakesSeatsRefusesFullOnesAndWaitsForTheOutsideSystem() throws Exception {
        // A workshop with seats left: reserving takes one.
        final ActivityController<DetailActivity> workshop = open("act-api-workshop");
        reserve(workshop.get());
        // The wait covers both the server record and the button text, so the request and the
        // page's refresh from its answer have both finished.
        EventJourney.waitUntil("the workshop's seat", () -> holdsSeat("act-api-workshop")
                && scheduleButton(workshop.get()).getText().toString().equals("Remove from Schedule"), 10000);
        assertTrue(scheduleButton(workshop.get()).isEnabled());

        // The speakers' dinner is full: the user is told, and holds no seat.
        final ActivityController<DetailActivity> dinner = open("act-speaker-dinner");
        reserve(dinner.get());
        EventJourney.waitUntil("the full message", () -> "Speakers' dinner is full and could not be added to your schedule."
                .equals(lastNotificationText()), 10000);
        // A refusal leaves no seat record on the server and hides the schedule button entirely.
        assertFalse(holdsSeat("act-speaker-dinner"));
        assertEquals(View.GONE, scheduleButton(dinner.get()).getVisibility());

        // The feature stores session's seats come from an outside system: the answer is pending until
        // a status poll, at the times the server's poll schedule gives (2 s, then 4 s later), brings it.
        final ActivityController<DetailActivity> featureStores = open("act-feature-stores");
        reserve(featureStores.get());
        // The pending answer's status url is kept with the session's schedule item, and the first poll scheduled.
        EventJourney.waitUntil("the pending answer", () -> ScheduleItem.findWithRecordOid("act-feature-stores") != null
                && ScheduleItem.findWithRecordOid("act-feature-stores").getRegistrationStatusUrl() != null, 10000);
        // While the answer is pending, no seat is held, and the button keeps its add text but
        // stays disabled.
        assertFalse(holdsSeat("act-feature-stores"));
        assertEquals("Add to Schedule", scheduleButton(featureStores.get()).getText().toString());
        assertFalse(scheduleButton(featureStores.get()).isEnabled());
        // idleFor advances the paused main looper's clock by 2000 ms and runs what falls due,
        // which includes the first poll. Thread.sleep then lets real time pass before the check
        // that the answer is still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Thread.sleep(500);
        assertFalse("the first poll is still pending", holdsSeat("act-feature-stores"));
        // Another 4000 ms reaches the time of the second poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        EventJourney.waitUntil("the seat given on the second poll", () -> holdsSeat("act-feature-stores")
                && scheduleButton(featureStores.get()).getText().toString().equals("Remove from Schedule"), 10000);

        // Back on the workshop's page, giving up its seat frees it.
        final ActivityController<DetailActivity> workshopAgain = open("act-api-workshop");
        // Giving up the seat goes through the same button and confirmation, with a question of its
        // own.
        confirm(workshopAgain.get(), "Remove from Schedule", "Give up your spot");
        EventJourney.waitUntil("the workshop's seat freed", () -> !holdsSeat("act-api-workshop")
                && scheduleButton(workshopAgain.get()).getText().toString().equals("Add to Schedule"), 10000);
    }

    /** Taps Add to Schedule and confirms "Reserve a spot in this session?". */
    private static void reserve(DetailActivity detail) {
        // The question is matched by its opening words only.
        confirm(detail, "Add to Schedule", "Reserve a spot");
    }

    /** Taps the schedule button, which shows the text, and confirms the question it asks. */
    private static void confirm(DetailActivity detail, String buttonText, String question) {
        View button = scheduleButton(detail);
        assertEquals(buttonText, ((TextView) button).getText().toString());
        assertTrue(button.performClick());
        EventJourney.idle();
        // The dialog is found by DefaultAlertDialogFragment.TAG, and its message must contain the
        // question before the positive button is pressed.
        DialogFragment confirm = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag(DefaultAlertDialogFragment.TAG);
        assertNotNull("the confirmation", confirm);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) confirm.getDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(question));
        EventJourney.pressPositive(dialog);
    }

    private static boolean holdsSeat(String sessionOid) {
        // A seat counts only when both the session oid and the logged-in user's access token
        // match, so other users' seats are ignored.
        for (Map<String, Object> seat : ReplacementServer.stored(SUMMIT, "scheduled_activities")) {
            if (sessionOid.equals(seat.get("activity_oid")) && "token-of-ada".equals(seat.get("access_token"))) {
                return true;
            }
        }
        return false;
    }

    private String lastNotificationText() {
        NotificationManager manager = (NotificationManager) journey.app.getSystemService(Context.NOTIFICATION_SERVICE);
        java.util.List<Notification> all = shadowOf(manager).getAllNotifications();
        // Reads the newest posted notification's text. It returns null when none was posted;
        // String.valueOf turns a missing text into the string "null", which never equals the
        // expected message.
        return all.isEmpty() ? null : String.valueOf(all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Opens the session's detail by its link from the guide, as a tapped link does. */
    private ActivityController<DetailActivity> open(String sessionOid) throws Exception {
        // Opens the page the way a tapped link does, then waits until the detail list, its adapter
        // and the schedule button all exist, because reserve and confirm need the button.
        final ActivityController<DetailActivity> detail = EventJourney.navigate(guide.get(),
                "nx://detail?tableName=activities&oid=" + sessionOid, DetailActivity.class);
        EventJourney.waitUntil("the page of " + sessionOid, () -> EventJourney.detailList(detail.get()) != null
                && EventJourney.detailList(detail.get()).getAdapter() != null && scheduleButton(detail.get()) != null, 10000);
        return detail;
    }

    private static TextView scheduleButton(DetailActivity activity) {
        // Idles first so the page is up to date; returns null while the detail list does not exist
        // yet, which open's wait allows for.
        EventJourney.idle();
        RecyclerView list = EventJourney.detailList(activity);
        return list == null ? null : (TextView) list.findViewById(R.id.view_session_detail_main_schedule);
    }
}
