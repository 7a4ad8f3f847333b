/*
 * Exercises appointments end to end against the replacement server. It covers a custom schedule
 * item with an invitee created through the edit form and attendee picker, and invitations another
 * attendee's requests placed on the server, which the user answers. It also shows an appointment's
 * detail page and deletes it, closes the page for an unknown appointment link, and opens a second
 * event's external appointment web page. Setup starts the server, launches the directory and logs
 * the user into the summit, and each test then opens a guide. Server fixtures are made with hub,
 * checks read stored collections with find and state, and lists go through laidOut before
 * rowShowing searches them.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerActivity;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.invitations.view.InvitationsFragment;
import com.pelnenix.bearing.client.eventguide.myschedule.EditCustomScheduleItemActivity;
import com.pelnenix.bearing.client.eventguide.myschedule.EditScheduleItemIntentBuilder;
import com.pelnenix.bearing.client.eventguide.schedule.ExternalAppointmentWebViewActivity;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.server.ReplacementServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * From the guide of the downloaded Harbour Tech Summit, with Ada logged in, a custom
 * schedule item with invitees picked from the attendees; invitations another attendee sent her, which she
 * answers; an appointment's page, with its attendees, which she deletes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppointmentsJourneyTest {
    /**
     * Event identifiers used both to log in and as keys for the replacement server's stored data.
     */
    private static final String SUMMIT = "hrbrtch5mt";
    private static final String PARTNER_DAYS = "nrthwnd7pd";

    private EventJourney journey;
    private ActivityController<EventDirectoryController> directory;
    /**
     * Set by openGuide or by the external-appointments test; null until one of them runs.
     */
    private ActivityController<EventGuideController> guide;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        journey = new EventJourney();
        directory = journey.launch();
        // Logging in before the download means the guide opens with the account already chosen.
        EventJourney.logIn(SUMMIT, "ada");
    }

    @After
    public void tearDown() {
        ReplacementServer.stop();
    }

    private void openGuide() throws Exception {
        guide = journey.openSplash(journey.download(directory, "Harbour Tech Summit"));
        // The account loads asynchronously, so tests that need it wait until the current user's
        // ident matches.
        EventJourney.waitUntil("Ada's account", () -> "ada".equals(User.getInstance().getIdent()), 15000);
    }

    /** The form refuses an empty title; a titled item at 4:30 PM in the Harbour Cafe with Ben invited is kept and sent. */
    @Test
    public void customItemWithAnInviteeIsStoredAndReachesTheServer() throws Exception {
        openGuide();
        Intent form = EditScheduleItemIntentBuilder.newInstance(Event.getSelectedEvent()).startDate(new Date())
                .title("New Schedule Item").build(guide.get());
        guide.get().startActivity(form);
        // The form is built from the intent the guide actually started, so it receives every extra
        // the builder set.
        ActivityController<EditCustomScheduleItemActivity> edit =
                Robolectric.buildActivity(EditCustomScheduleItemActivity.class, shadowOf(guide.get()).getNextStartedActivity()).setup();
        EventJourney.idle();
        EditCustomScheduleItemActivity screen = edit.get();
        // The builder's title becomes the screen's title, while the name field stays empty.
        assertEquals("New Schedule Item", screen.getTitle().toString());

        // With the name field still empty, the submit is expected to be refused with a toast,
        // leaving the form open.
        screen.findViewById(R.id.dialog_my_schedule_custom_event_button_submit).performClick();
        EventJourney.idle();
        assertEquals("Please enter a title.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.dialog_my_schedule_event_name)).setText("Coffee with Ben");
        ((EditText) screen.findViewById(R.id.dialog_my_schedule_event_location)).setText("Harbour Cafe");
        ((View) screen.findViewById(R.id.my_schedule_event_start_time).getParent()).performClick();
        // Clicking the start-time text's parent row opens a TimePickerDialog, which ShadowDialog
        // returns as the latest dialog.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 16:30 in 24-hour form is expected back on the form as "4:30 PM".
        time.updateTime(16, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EventJourney.idle();
        assertEquals("4:30 PM", ((TextView) screen.findViewById(R.id.my_schedule_event_start_time)).getText().toString());

        // The invitees: Ben, found by his name in the attendee picker.
        screen.findViewById(R.id.my_schedule_event_add_invitees).performClick();
        // The picker is started for a result; the test builds it from that request and later feeds
        // its result back.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        ActivityController<AttendeePickerActivity> picker = Robolectric.buildActivity(AttendeePickerActivity.class, pick.intent).setup();
        ((EditText) picker.get().findViewById(R.id.search_field)).setText("Ben");
        final RecyclerView attendees = (RecyclerView) picker.get().findViewById(R.id.recycler_list);
        // Search results arrive asynchronously and RecyclerView makes rows only in a layout pass,
        // so each poll lays the list out first.
        EventJourney.waitUntil("Ben in the picker", () -> EventJourney.texts(laidOut(attendees)).contains("Ben Larsen"), 10000);
        // The logged-in user is expected to be absent from the picker's results.
        assertFalse(EventJourney.texts(attendees).contains("Ada Okafor"));
        rowShowing(attendees, "Ben Larsen").performClick();
        EventJourney.idle();
        // The back press ends the picker; its recorded result code and intent are then delivered
        // to the form as the answer to the original request.
        picker.get().onBackPressed();
        shadowOf(screen).receiveResult(pick.intent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        EventJourney.idle();
        assertEquals("Ben Larsen", ((TextView) screen.findViewById(R.id.my_schedule_event_invitees)).getText().toString());

        screen.findViewById(R.id.dialog_my_schedule_custom_event_button_submit).performClick();
        // Saving is asynchronous, so the test waits for the form to finish rather than checking at
        // once.
        EventJourney.waitUntil("the form to close", screen::isFinishing, 10000);

        ScheduleItem item = ScheduleItem.findFirstByCriteria(ScheduleItem.class, "name = ?", "Coffee with Ben");
        assertNotNull(item);
        assertEquals("Harbour Cafe", item.getLocation());
        // The stored start is read in America/New_York, so the 16:30 picked on the form is
        // expected back there as hour 16, minute 30.
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
        start.setTime(item.getStartDatetime());
        assertEquals(16, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, start.get(Calendar.MINUTE));
        assertNotNull(ScheduleItemInvitee.findFirstByIdentAndScheduleItem("ben", item.getOid()));

        // The test waits only for the invitee record, then reads the item without waiting,
        // expecting it to be stored by then.
        EventJourney.waitUntil("Ben's invitation on the server", () -> find(ReplacementServer.stored(SUMMIT, "schedule_item_invitees"), "ident", "ben") != null, 10000);
        Map<String, Object> sent = find(ReplacementServer.stored(SUMMIT, "schedule_items"), "name", "Coffee with Ben");
        assertEquals("Harbour Cafe", sent.get("location"));
        // The item must carry the logged-in user's access token.
        assertEquals("token-of-ada", sent.get("access_token"));
        Map<String, Object> invitee = find(ReplacementServer.stored(SUMMIT, "schedule_item_invitees"), "ident", "ben");
        // The invitee refers to the item by its server oid and starts out pending.
        assertEquals(sent.get("oid"), invitee.get("schedule_item_oid"));
        assertEquals("pending", invitee.get("state"));
    }

    /**
     * Carmen invites Ada to two meetings; Ada's invitations list shows both, she accepts one and
     * declines the other, which Carmen sees; Ada's own lunch with Ben shows its attendees and she deletes it.
     */
    @Test
    public void invitationsAreAnsweredAndAnAppointmentIsShownAndDeleted() throws Exception {
        // With another attendee's token, two items are created and the user is invited to each;
        // hub returns the new item's oid, which forms the invitee path.
        String review = hub("token-of-carmen", "POST", "schedule_items", item("Roadmap review", "Room 4"));
        hub("token-of-carmen", "POST", "schedule_items/" + review + "/schedule_item_invitees", invitee("ada"));
        String demo = hub("token-of-carmen", "POST", "schedule_items", item("Demo walkthrough", "Booth 12"));
        hub("token-of-carmen", "POST", "schedule_items/" + demo + "/schedule_item_invitees", invitee("ada"));
        // The user's own item with someone else invited: it is not an invitation to her, so her
        // list must not show it.
        String lunch = hub("token-of-ada", "POST", "schedule_items", item("Team lunch", "Harbour Cafe"));
        hub("token-of-ada", "POST", "schedule_items/" + lunch + "/schedule_item_invitees", invitee("ben"));
        openGuide();
        // Waits for the second invitation, created last, to reach the device.
        EventJourney.waitUntil("the invitations on the device",
                () -> ScheduleItemInvitee.findFirstByIdentAndScheduleItem("ada", demo) != null, 15000);

        // The Invitations list, as the My Schedule tabs show it.
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        // The theme is set before the fragment is added, so its views inflate under the app's
        // theme.
        host.get().setTheme(R.style.AppTheme);
        InvitationsFragment invitations = new InvitationsFragment();
        // commitNow attaches the fragment synchronously, so getView on the next line is not null.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, invitations).commitNow();
        final RecyclerView list = (RecyclerView) invitations.getView().findViewById(R.id.recycler_list);
        EventJourney.waitUntil("the invitations", () -> EventJourney.texts(laidOut(list)).contains("Demo walkthrough"), 10000);
        List<String> shown = EventJourney.texts(list);
        assertTrue(shown.toString(), shown.contains("Roadmap review") && shown.contains("Requested by Carmen Ruiz"));
        assertFalse(shown.toString(), shown.contains("Team lunch"));

        // Each answer is given on the row showing its item's title.
        EventJourney.click(rowShowing(list, "Roadmap review"), "Accept");
        EventJourney.click(rowShowing(list, "Demo walkthrough"), "Decline");
        // Answers upload asynchronously, so the test polls the states the server stores.
        EventJourney.waitUntil("the answers on the server", () -> "declined".equals(state(demo)) && "accepted".equals(state(review)), 10000);
        // The aggregate fetched with the inviter's token shows the invitations as she sees them,
        // so both answers must appear.
        String carmensView = get("token-of-carmen", "/hub/client/v3/user/event/" + SUMMIT + "/aggregate");
        assertTrue(carmensView, carmensView.contains("\"state\":\"accepted\"") && carmensView.contains("\"state\":\"declined\""));

        // Her lunch: its page lists Ben, and she deletes it.
        final ActivityController<DetailActivity> detail = EventJourney.navigate(guide.get(),
                "nx://detail?tableName=schedule_items&oid=" + lunch, DetailActivity.class);
        // Like the picker list, this page is a RecyclerView, so it is laid out on each poll.
        final RecyclerView page = (RecyclerView) detail.get().findViewById(R.id.view_detail_main_recyclerview);
        EventJourney.waitUntil("the lunch's page", () -> EventJourney.texts(laidOut(page)).contains("Ben Larsen"), 10000);
        shown = EventJourney.texts(page);
        assertTrue(shown.toString(), shown.contains("Team lunch") && shown.contains("Harbour Cafe") && shown.contains("Attendees")
                && shown.contains("Ada Okafor"));
        // clickMenuItem returns true only when the delete item exists and its click was handled.
        assertTrue(shadowOf(detail.get()).clickMenuItem(R.id.action_delete));
        EventJourney.waitUntil("the page to close", detail.get()::isFinishing, 10000);
        // Once the page has closed, the item must already be gone locally; removal on the server
        // is awaited separately.
        assertEquals(null, ScheduleItem.findFirstByOid(ScheduleItem.class, lunch));
        EventJourney.waitUntil("the lunch gone from the server", () -> find(ReplacementServer.stored(SUMMIT, "schedule_items"), "oid", lunch) == null, 10000);
    }

    /** An appointment link whose schedule item is not on the device closes its page. */
    @Test
    public void anUnknownAppointmentLinkClosesItsPage() throws Exception {
        openGuide();
        ActivityController<DetailActivity> detail = EventJourney.navigate(guide.get(),
                "nx://detail?tableName=schedule_items&oid=no-such-item", DetailActivity.class);
        EventJourney.waitUntil("the page to close", detail.get()::isFinishing, 10000);
    }

    /**
     * In Northwind Partner Days, whose appointments are external, Add in My Schedule opens the
     * appointment web page the server answers; the request sent from it ends the page.
     */
    @Test
    public void addInMyScheduleOfAnEventWithExternalAppointmentsOpensItsWebPage() throws Exception {
        // Logs into the second event before it is downloaded.
        EventJourney.logIn(PARTNER_DAYS, "ada");
        guide = journey.openSplash(journey.download(directory, "Northwind Partner Days"));
        EventJourney.waitUntil("Ada's account", () -> "ada".equals(User.getInstance().getIdent()), 15000);
        ActivityController<ScheduleActivity> schedule = Robolectric.buildActivity(ScheduleActivity.class,
                EventJourney.tapLaunchButton(guide.get(), "Schedule")).setup();
        ((ViewPager) schedule.get().findViewById(R.id.pager)).setCurrentItem(1);
        View add = schedule.get().findViewById(R.id.list_floating_action_button);
        EventJourney.waitUntil("My Schedule's Add", add::isShown, 10000);
        assertTrue(add.performClick());
        EventJourney.idle();
        ShadowActivity.IntentForResult form = shadowOf(schedule.get()).getNextStartedActivityForResult();
        // resolve gives the class the intent targets, so the test knows which screen to build.
        assertEquals(ExternalAppointmentWebViewActivity.class.getName(), EventJourney.resolve(form.intent));
        ActivityController<ExternalAppointmentWebViewActivity> page = Robolectric.buildActivity(ExternalAppointmentWebViewActivity.class, form.intent).setup();
        // Ready once the screen has asked the server for an external appointment and its progress
        // bar is hidden.
        EventJourney.waitUntil("the page's form from the server", () -> !ReplacementServer.stored(PARTNER_DAYS, "external_appointments").isEmpty()
                && page.get().findViewById(R.id.progress_bar).getVisibility() == View.GONE, 10000);
        assertFalse(page.get().isFinishing());

        // Robolectric's web view has no engine: the test loads the page the screen posts its form to.
        Map<String, Object> asked = ReplacementServer.stored(PARTNER_DAYS, "external_appointments").get(0);
        String html = read(send((String) asked.get("url"), "oid=" + asked.get("oid")));
        assertTrue(html, html.contains("Northwind Partner Days") && html.contains("Bluestem Consulting"));
        // Takes the first action attribute in the HTML as the URL the form posts to.
        java.util.regex.Matcher action = java.util.regex.Pattern.compile("action=\"([^\"]+)\"").matcher(html);
        assertTrue(html, action.find());
        // Posting an organization is expected to answer with a 302, and the web view client is
        // given its Location as the next load.
        HttpURLConnection sent = send(action.group(1), "organization_oid=org-bluestem");
        assertEquals(302, sent.getResponseCode());
        WebView web = page.get().getWebView();
        // The client must intercept that URL, and doing so is expected to finish the page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, sent.getHeaderField("Location")));
        assertTrue(page.get().isFinishing());
        assertEquals("requested", ReplacementServer.stored(PARTNER_DAYS, "external_appointments").get(0).get("state"));
    }

    /** Posts the form fields to the url, without following a redirect. */
    private static HttpURLConnection send(String url, String fields) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the caller can read the 302 and its Location header.
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Closing the stream completes the body before the response is read.
        try (OutputStream out = post.getOutputStream()) {
            out.write(fields.getBytes(StandardCharsets.UTF_8));
        }
        return post;
    }

    private static String item(String name, String location) {
        // Tomorrow's date in America/New_York, formatted by %tF as yyyy-MM-dd, with a noon to
        // 13:00 UTC slot, keeps the fixture item in the future.
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
        start.add(Calendar.DAY_OF_MONTH, 1);
        String day = String.format("%tF", start);
        return "{\"schedule_item\": {\"name\": \"" + name + "\", \"location\": \"" + location + "\", \"start_datetime\": \"" + day
                + "T12:00:00Z\", \"end_datetime\": \"" + day + "T13:00:00Z\", \"appointment_type\": \"native\", \"available_actions\": [\"edit\", \"delete\"]}}";
    }

    private static String invitee(String ident) {
        return "{\"schedule_item_invitee\": {\"ident\": \"" + ident + "\", \"state\": \"pending\", \"is_organizer\": false}}";
    }

    /** What another of the attendees' devices sends to the hub; the oid the server answers. */
    private static String hub(String token, String method, String path, String body) throws Exception {
        // Requests go to the summit's user events path, with the token passed as a query
        // parameter.
        HttpURLConnection call = (HttpURLConnection) new URL(ReplacementServer.PROXY_BASE + "/hub/client/v3/user/events/" + SUMMIT + "/"
                + path + "?access_token=" + token).openConnection();
        call.setRequestMethod(method);
        call.setDoOutput(true);
        call.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = call.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        String answer = read(call);
        // The first "oid" in the answer is taken as the new record's oid; the pattern expects
        // compact JSON with no space after the colon.
        java.util.regex.Matcher oid = java.util.regex.Pattern.compile("\"oid\":\"([^\"]+)\"").matcher(answer);
        assertTrue(answer, oid.find());
        return oid.group(1);
    }

    private static String get(String token, String path) throws Exception {
        return read((HttpURLConnection) new URL(ReplacementServer.PROXY_BASE + path + "?access_token=" + token).openConnection());
    }

    private static String read(HttpURLConnection call) throws Exception {
        // A status of 300 or above fails the test with the URL and code in the message.
        assertTrue(call.getURL() + " " + call.getResponseCode(), call.getResponseCode() < 300);
        try (InputStream in = call.getInputStream(); Scanner text = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole stream one token; an empty body gives "".
            return text.useDelimiter("\\A").hasNext() ? text.next() : "";
        }
    }

    /** Ada's answer to the invitation to the item, as the server keeps it. */
    private static String state(String itemOid) {
        // Returns null when the server holds no invitee of the user for that item.
        for (Map<String, Object> invitee : ReplacementServer.stored(SUMMIT, "schedule_item_invitees")) {
            if (itemOid.equals(invitee.get("schedule_item_oid")) && "ada".equals(invitee.get("ident"))) {
                return (String) invitee.get("state");
            }
        }
        return null;
    }

    private static Map<String, Object> find(List<Map<String, Object>> stored, String field, String value) {
        for (Map<String, Object> item : stored) {
            // Calling equals on value means records lacking the field never match.
            if (value.equals(item.get(field))) {
                return item;
            }
        }
        return null;
    }

    private static RecyclerView laidOut(RecyclerView list) {
        EventJourney.idle();
        // An exact 1080 by 20000 size is meant to be tall enough to create rows for every item,
        // not just one screen's worth.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /** The list's row that shows the text. */
    private static View rowShowing(RecyclerView list, String text) {
        // Only children that exist after a layout are searched, so callers lay the list out first.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (EventJourney.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }
}
