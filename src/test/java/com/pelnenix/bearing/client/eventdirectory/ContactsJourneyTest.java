package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.controller.CustomListActivity;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.server.ReplacementServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Issue 13, contacts: from the guide home of the downloaded Harbour Tech Summit, Ada shares her contact
 * with Ben from his attendee page and finds him in her My Contacts; Carmen and Dev have shared theirs
 * with her from their devices, and she sees both pending requests, accepts Carmen's and ignores Dev's;
 * Carmen then has Ada as an accepted contact too.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJourneyTest {
    private static final String SUMMIT = "hrbrtch5mt";

    @Before
    public void setUp() throws Exception {
        // An earlier attendee sync, left unanswered when its server stopped, keeps this flag set.
        ((AtomicBoolean) ReflectionHelpers.getStaticField(AttendeeSync.class, "isRunning")).set(false);
        ReplacementServer.start();
    }

    @After
    public void tearDown() {
        ReplacementServer.stop();
    }

    @Test
    public void contactsAreSharedAcceptedOrIgnoredAndShowInMyContacts() throws Exception {
        hub("token-of-carmen", "POST", "share_contact/cid-ada");
        hub("token-of-dev", "POST", "share_contact/cid-ada");
        ActivityController<EventGuideController> guide = new EventJourney().openSummitAs("token-of-ada");
        EventJourney.waitUntil("Ada's attendees", () -> "ada".equals(User.getInstance().getIdent())
                && SyncObject.findFirstByOid(Attendee.class, "att-ben") != null, 20000);
        shareWithBen(guide);

        CustomListActivity contacts = open(guide, "nx://contacts?contactsList=acceptedContacts");
        EventJourney.waitUntil("Ben and the pending requests", () -> texts(contacts).contains("Ben Larsen")
                && texts(contacts).contains("Pending contact requests"), 15000);
        EventJourney.click(recycler(contacts), "Pending contact requests");
        EventJourney.waitUntil("the requests", () -> texts(contacts).contains("Carmen Ruiz") && texts(contacts).contains("Dev Patel"), 10000);
        row(contacts, "Carmen Ruiz").findViewById(R.id.cc_my_contact_pending_contact_accept_button).performClick();
        EventJourney.waitUntil("Carmen's request accepted", () -> "accepted".equals(status("carmen")), 10000);
        row(contacts, "Dev Patel").findViewById(R.id.cc_my_contact_pending_contact_ignore_button).performClick();
        EventJourney.waitUntil("Dev's request ignored", () -> "ignored".equals(status("dev")), 10000);

        CustomListActivity mine = open(guide, "nx://contacts?contactsList=acceptedContacts");
        EventJourney.waitUntil("Carmen in My Contacts", () -> texts(mine).contains("Carmen Ruiz"), 10000);
        assertTrue(texts(mine).toString(), texts(mine).contains("Ben Larsen") && !texts(mine).contains("Dev Patel"));
        String carmens = hub("token-of-carmen", "GET", "list_shared");
        assertTrue(carmens, carmens.contains("\"first_name\":\"Ada\"") && carmens.contains("\"status\":\"accepted\""));
    }

    /** From Ben's attendee page, Ada shares her contact; the page then shows him connected. */
    private static void shareWithBen(ActivityController<EventGuideController> guide) throws Exception {
        guide.get().navigateToLaunchItem("nx://detail?tableName=attendees&oid=att-ben", null);
        EventJourney.idle();
        Intent page = shadowOf(guide.get()).getNextStartedActivity();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, page).setup().get();
        EventJourney.waitUntil("Ben's page", () -> EventJourney.detailList(detail) != null
                && detail.findViewById(R.id.view_attendee_detail_buttonbar_contact) != null, 10000);
        assertTrue(detail.findViewById(R.id.view_attendee_detail_buttonbar_contact).performClick());
        EventJourney.idle();
        EventJourney.pressPositive(ShadowDialog.getLatestDialog());
        EventJourney.waitUntil("the connected button", () -> EventJourney.texts(EventJourney.detailList(detail)).contains("Connected"), 10000);
        EventJourney.waitUntil("the share on the server", () -> ReplacementServer.stored(SUMMIT, "contact_shares").size() > 0
                && ReplacementServer.stored(SUMMIT, "contact_shares").get(ReplacementServer.stored(SUMMIT, "contact_shares").size() - 1)
                        .get("from").equals("ada"), 10000);
    }

    /** What another attendee's device sends to the hub about the summit's contacts; the answer. */
    private static String hub(String token, String method, String path) throws Exception {
        HttpURLConnection call = (HttpURLConnection) new URL(ReplacementServer.PROXY_BASE + "/hub/client/v3/user/events/" + SUMMIT
                + "/contacts/" + path + "?access_token=" + token).openConnection();
        call.setRequestMethod(method);
        assertTrue(call.getURL() + " " + call.getResponseCode(), call.getResponseCode() < 300);
        try (Scanner text = new Scanner(call.getInputStream(), "UTF-8")) {
            return text.useDelimiter("\\A").hasNext() ? text.next() : "";
        }
    }

    /** The status of the share the attendee of the ident sent to Ada, on the server. */

    private static String status(String from) {
        for (Map<String, Object> share : ReplacementServer.stored(SUMMIT, "contact_shares")) {
            if (from.equals(share.get("from"))) {
                return (String) share.get("status");
            }
        }
        return null;
    }

    private static CustomListActivity open(ActivityController<EventGuideController> guide, String url) {
        guide.get().navigateToLaunchItem(url, null);
        EventJourney.idle();
        Intent intent = shadowOf(guide.get()).getNextStartedActivity();
        assertEquals(CustomListActivity.class.getName(), EventJourney.resolve(intent));
        return Robolectric.buildActivity(CustomListActivity.class, intent).setup().get();
    }

    private static RecyclerView recycler(CustomListActivity activity) {
        RecyclerView list = EventJourney.findRecycler(activity.findViewById(R.id.container));
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        return list;
    }

    private static List<String> texts(CustomListActivity activity) {
        EventJourney.idle();
        return EventJourney.texts(recycler(activity));
    }

    /** The row of the list that shows the name. */
    private static View row(CustomListActivity activity, String name) {
        RecyclerView list = recycler(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (EventJourney.texts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + name);
    }
}
