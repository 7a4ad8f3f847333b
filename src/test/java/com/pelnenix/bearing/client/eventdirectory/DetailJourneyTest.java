/*
 * Drives detail pages of the downloaded summit through their nx links and checks what each page
 * shows and what its actions send. The tests inherit journey and guide from SummitJourney; open
 * navigates from the guide, then waits until the page's recycler has an adapter. texts and click
 * go through EventJourney's detail list, so every read and tap works on the same view tree. The
 * replacement server's stored records show what the bookmark, note and rating requests sent.
 * deliver and installApp stand in for the parts of Android that Robolectric does not match here,
 * namely broadcasts that carry data and handler apps for mail and web links.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.RatingBar;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.server.ReplacementServer;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Detail pages opened by their links from the guide of the downloaded Harbour
 * Tech Summit, with a logged in user; what the user does there reaches the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailJourneyTest extends SummitJourney {
    /**
     * The event oid under which the replacement server keeps what the app sends for this event.
     */
    private static final String SUMMIT = "hrbrtch5mt";
    /**
     * The session whose page the first test opens and whose bookmark, note and rating it checks.
     */
    private static final String SESSION = "act-scaling-pipelines";

    /** A session's sections; bookmark, note, rating. */
    @Test
    public void sessionDetailShowsItsSectionsAndTakesBookmarkNoteAndRating() throws Exception {
        final ActivityController<DetailActivity> detail = open("nx://detail?tableName=activities&oid=" + SESSION);
        List<String> texts = texts(detail.get());
        // Every heading and value must appear somewhere among the page's texts; order is not
        // checked.
        for (String shown : new String[] {"Scaling event pipelines without losing sleep", "Main Hall", "Description",
                "Presenters", "Jonas Weber", "Documents", "Slides of the talk", "Related Sessions", "Panel: On call, on purpose",
                "Kubernetes"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }

        // The bookmark is sent in the background, so the server's bookmarks are polled for a
        // record whose entity_oid is the session.
        click(detail.get(), "Bookmark");
        EventJourney.waitUntil("the bookmark on the server", () -> hasEntity(ReplacementServer.stored(SUMMIT, "bookmarks"), SESSION), 10000);
        // Besides reaching the server, the bookmark is stored locally and the button's label
        // changes.
        assertTrue(Bookmark.isBookmark("activities", SESSION));
        assertTrue(texts(detail.get()).contains("Bookmarked"));

        click(detail.get(), "Note");
        // The note dialog is a plain dialog, so the latest dialog Robolectric has seen is the one
        // just opened.
        android.support.v7.app.AlertDialog noteDialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) noteDialog.findViewById(R.id.detail_note_text)).setText("Ask about partitions");
        noteDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EventJourney.waitUntil("the note on the server", () -> hasEntity(ReplacementServer.stored(SUMMIT, "notes"), SESSION), 10000);
        // The local note is looked up by the entity's table name and oid, the same pair that the
        // page was opened with.
        assertEquals("Ask about partitions", CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid("activities", SESSION).getMessage());

        click(detail.get(), "Rate");
        // The rating dialog is a fragment under the tag AlertDialogFragment, so its dialog is
        // taken from the fragment and not from ShadowDialog.
        DialogFragment rating = (DialogFragment) detail.get().getSupportFragmentManager().findFragmentByTag("AlertDialogFragment");
        android.support.v7.app.AlertDialog ratingDialog = (android.support.v7.app.AlertDialog) rating.getDialog();
        ((RatingBar) ratingDialog.findViewById(R.id.view_session_detail_main_ratingbar_dialog)).setRating(4);
        ratingDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for at least one stored rating; the checks then read the first one, since this
        // test sends only one.
        EventJourney.waitUntil("the rating on the server", () -> !ReplacementServer.stored(SUMMIT, "ratings").isEmpty(), 10000);
        Map<String, Object> sent = ReplacementServer.stored(SUMMIT, "ratings").get(0);
        assertEquals(SESSION, sent.get("activity_oid"));
        // String.valueOf compares the rating as text, whether the server kept it as a number or as
        // a string.
        assertEquals("4", String.valueOf(sent.get("value")));
    }

    /**
     * A reminder set on a session's page 5 minutes before it starts posts its notification
     * when Android delivers the alarm at that time; the tap on the notification opens the session.
     */
    @Test
    public void aReminderNotifiesAtItsTimeAndItsTapOpensTheSession() throws Exception {
        ActivityController<DetailActivity> lightningTalks = open("nx://detail?tableName=activities&oid=act-lightning-talks");
        click(lightningTalks.get(), "Reminder");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        final AlarmManager alarms = (AlarmManager) journey.app.getSystemService(Context.ALARM_SERVICE);
        // The alarm is scheduled in the background, so the next scheduled alarm is polled until
        // one exists.
        EventJourney.waitUntil("the reminder's alarm", () -> shadowOf(alarms).peekNextScheduledAlarm() != null, 10000);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        Session session = Session.findFirstByOid(Session.class, "act-lightning-talks");
        // Worked number: 5 * 60 * 1000 is 300000, so a session starting at time T fires at T minus
        // 300000 milliseconds.
        assertEquals(session.getStartDatetime().getTime() - 5 * 60 * 1000L, alarm.triggerAtTime);

        // The user leaves the app; the clock comes to the alarm's time and Android sends its broadcast.
        lightningTalks.pause().stop();
        // Both activities are stopped so that the notification is posted while the app's screens
        // are in the background.
        guide.pause().stop();
        // Moves the clock by exactly the gap from now to the alarm's trigger time, so that it is
        // due when delivered.
        ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.triggerAtTime - System.currentTimeMillis()));
        deliver(alarm.operation);
        List<Notification> posted = shadowOf((NotificationManager) journey.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        // The notification's title is the session's title.
        assertEquals("Lightning talks", String.valueOf(posted.get(0).extras.get(Notification.EXTRA_TITLE)));

        // The notification's content intent is also a broadcast, so it goes through deliver; the
        // guide must then open the session's detail.
        deliver(posted.get(0).contentIntent);
        journey.guideOpensDetail("the session's page", "act-lightning-talks");
    }

    /** Person, organization, location and page details; contact rows open their apps; a bookmark. */
    @Test
    public void personOrganizationLocationAndPageDetailsShowTheirSections() throws Exception {
        // Without handlers for these schemes, the contact rows' mail and web intents would resolve
        // to no activity.
        installApp("mailto");
        installApp("https");
        ActivityController<DetailActivity> person = open("nx://detail?tableName=people&oid=per-maya-chen");
        List<String> texts = texts(person.get());
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Maya Chen", "Chief Technology Officer", "Bio", "Presenting At",
                "Opening keynote: The harbour is the network", "Contact Info")));
        click(person.get(), "Bookmark");
        // A person's bookmark reaches the server under the person's oid, just as a session's does.
        EventJourney.waitUntil("the bookmark on the server", () -> hasEntity(ReplacementServer.stored(SUMMIT, "bookmarks"), "per-maya-chen"), 10000);

        ActivityController<DetailActivity> organization = open("nx://detail?tableName=organizations&oid=org-tidewater");
        texts = texts(organization.get());
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Tidewater Cloud", "Description", "Contact Info",
                "hello@tidewater.example.com", "https://tidewater.example.com")));
        click(organization.get(), "hello@tidewater.example.com");
        // The mail row starts a VIEW intent whose data is a mailto URI of the shown address.
        Intent email = shadowOf(organization.get()).getNextStartedActivity();
        assertEquals("mailto:hello@tidewater.example.com", email.getData().toString());
        click(organization.get(), "https://tidewater.example.com");
        assertEquals("https://tidewater.example.com", shadowOf(organization.get()).getNextStartedActivity().getData().toString());

        ActivityController<DetailActivity> location = open("nx://detail?tableName=locations&oid=loc-main-hall");
        texts = texts(location.get());
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Main Hall", "Ground floor, doors A to D.", "Address")));

        ActivityController<DetailActivity> page = open("nx://detail?tableName=pages&oid=page-about");
        texts = texts(page.get());
        // The page's body is checked through the joined texts, so the sentence may sit inside a
        // longer text.
        assertTrue(texts.toString(), texts.toString().contains("Three days of talks and workshops on the waterfront"));
    }

    /**
     * Sends the pending intent's broadcast as Android does, to the receiver the manifest's intent
     * filter resolves it to (Robolectric registers manifest receivers under their actions alone, so
     * its own sending would not match the data of a reminder's broadcast).
     */
    private void deliver(PendingIntent broadcast) {
        // The intent saved in the PendingIntent is the one the alarm or the notification would
        // send.
        Intent sent = shadowOf(broadcast).getSavedIntent();
        List<ResolveInfo> receivers = journey.app.getPackageManager().queryBroadcastReceivers(sent, 0);
        // Exactly one receiver must match, so the delivery cannot go to an arbitrary one.
        assertEquals(1, receivers.size());
        // The copy is made explicit to the resolved receiver class, which Robolectric matches by
        // class, and keeps the action, data and extras of the original.
        journey.app.sendBroadcast(new Intent(sent).setClassName(journey.app, receivers.get(0).activityInfo.name));
        // Runs the work that the receiver posted, such as posting the notification or starting the
        // guide.
        EventJourney.idle();
    }

    /** A mail app or browser on the device, for links of the scheme. */
    private void installApp(String scheme) {
        // The package and class are made up; the intent filter alone makes VIEW intents of the
        // scheme resolve to this activity.
        ComponentName app = new ComponentName("org.example." + scheme, "org.example." + scheme + ".Open");
        ShadowPackageManager packageManager = shadowOf(journey.app.getPackageManager());
        packageManager.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // The default category is required, because implicit VIEW intents started through
        // startActivity carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(app, filter);
    }

    /**
     * True when any stored record's entity_oid equals the oid; an empty list gives false.
     */
    private static boolean hasEntity(List<Map<String, Object>> stored, String oid) {
        for (Map<String, Object> item : stored) {
            if (oid.equals(item.get("entity_oid"))) {
                return true;
            }
        }
        return false;
    }

    /** Opens the link from the guide, as a tapped link does, and shows the page once it has loaded. */
    private ActivityController<DetailActivity> open(String url) throws Exception {
        final ActivityController<DetailActivity> detail = EventJourney.navigate(guide.get(), url, DetailActivity.class);
        // The page counts as loaded once its recycler exists and has an adapter, with a limit of
        // 10000.
        EventJourney.waitUntil("the page of " + url, () -> detail.get().findViewById(R.id.view_detail_main_recyclerview) != null
                && ((RecyclerView) detail.get().findViewById(R.id.view_detail_main_recyclerview)).getAdapter() != null, 10000);
        return detail;
    }

    /** The texts the page shows, top to bottom. */
    private static List<String> texts(android.app.Activity activity) {
        // Runs pending main-looper work first, so texts set by loads that just finished are
        // included.
        EventJourney.idle();
        return EventJourney.texts(EventJourney.detailList(activity));
    }

    /** Taps the view that shows the text. */
    private static void click(android.app.Activity activity, String text) {
        // Finds the view showing the text inside the detail list and clicks it.
        EventJourney.click(EventJourney.detailList(activity), text);
    }
}
