/*
 * Runs two contact journeys against ReplacementServer for the event hrbrtch5mt. Before the guide
 * opens, hub() acts as other attendees' devices by calling the hub's contacts API with their
 * tokens, so shares and acceptances already exist on the server. The first test shares from
 * attendee pages, works through the pending requests in the accepted-contacts list, and checks
 * both server and list state. The second seeds DeviceContacts, a content provider under the
 * contacts authority, with a group and one existing contact. It then exports two contacts and
 * skips the duplicate. Helpers lay out the list's RecyclerView so its rows exist and their texts
 * can be read.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.widget.ListView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.controller.CustomListActivity;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.server.ReplacementServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Contacts: from the guide home of the downloaded Harbour Tech Summit, Ada shares her contact
 * with Ben from his attendee page and finds him in her My Contacts, and with Gus, whose profile is
 * private, as a sent request; Carmen and Dev have shared theirs
 * with her from their devices, and she sees both pending requests, accepts Carmen's and ignores Dev's;
 * Carmen then has Ada as an accepted contact too. Ada exports Ben and Carmen into her Google account,
 * which already holds Ben, and skips him.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJourneyTest {
    /**
     * Event id used both in hub URLs and when reading the server's stored shares.
     */
    private static final String SUMMIT = "hrbrtch5mt";

    @Before
    public void setUp() throws Exception {
        // Started before each test, because the hub calls that open both tests need the server
        // running.
        ReplacementServer.start();
    }

    @After
    public void tearDown() {
        ReplacementServer.stop();
    }

    @Test
    public void contactsAreSharedAcceptedOrIgnoredAndShowInMyContacts() throws Exception {
        // Two attendees share with cid-ada before the guide opens, so their requests are already
        // pending when the list loads.
        hub("token-of-carmen", "POST", "share_contact/cid-ada");
        hub("token-of-dev", "POST", "share_contact/cid-ada");
        ActivityController<EventGuideController> guide = new EventJourney().openSummitAs("ada");
        // The guide must be logged in as "ada" and both attendees synced before their pages can be
        // opened; 20 seconds covers the first sync.
        EventJourney.waitUntil("Ada's attendees", () -> "ada".equals(User.getInstance().getIdent())
                && SyncObject.findFirstByOid(Attendee.class, "att-ben") != null
                && SyncObject.findFirstByOid(Attendee.class, "att-gus") != null, 20000);
        // The contact button ends as "Connected" for att-ben and "Pending" for att-gus; the latter
        // leaves a local contact in requested status, checked next.
        shareWith(guide, "att-ben", "Connected");
        shareWith(guide, "att-gus", "Pending");
        assertEquals(Contact.Status.requested, SyncObject.findFirstByOid(Contact.class, "cid-gus").getStatusEnum());

        // The list shows accepted contacts plus a Pending contact requests entry; tapping that
        // entry shows the requests in the same list.
        CustomListActivity contacts = open(guide, "nx://contacts?contactsList=acceptedContacts");
        EventJourney.waitUntil("Ben and the pending requests", () -> texts(contacts).contains("Ben Larsen")
                && texts(contacts).contains("Pending contact requests"), 15000);
        EventJourney.click(recycler(contacts), "Pending contact requests");
        EventJourney.waitUntil("the requests", () -> texts(contacts).contains("Carmen Ruiz") && texts(contacts).contains("Dev Patel"), 10000);
        // The buttons are looked up inside the row that shows the name, so the right request is
        // accepted or ignored.
        row(contacts, "Carmen Ruiz").findViewById(R.id.cc_my_contact_pending_contact_accept_button).performClick();
        // Success is read from the share status stored on the server, not from the screen.
        EventJourney.waitUntil("Carmen's request accepted", () -> "accepted".equals(status("carmen")), 10000);
        row(contacts, "Dev Patel").findViewById(R.id.cc_my_contact_pending_contact_ignore_button).performClick();
        EventJourney.waitUntil("Dev's request ignored", () -> "ignored".equals(status("dev")), 10000);

        // Opened again so the list is built fresh after both answers; the ignored sender's name
        // must be absent from it.
        CustomListActivity mine = open(guide, "nx://contacts?contactsList=acceptedContacts");
        EventJourney.waitUntil("Carmen in My Contacts", () -> texts(mine).contains("Carmen Ruiz"), 10000);
        assertTrue(texts(mine).toString(), texts(mine).contains("Ben Larsen") && !texts(mine).contains("Dev Patel"));
        // The accepting side's list, fetched with the other attendee's token, must now hold the
        // first name "Ada" with status accepted.
        String carmens = hub("token-of-carmen", "GET", "list_shared");
        assertTrue(carmens, carmens.contains("\"first_name\":\"Ada\"") && carmens.contains("\"status\":\"accepted\""));
    }

    @Test
    public void selectedContactsAreExportedIntoTheDeviceSkippingDuplicates() throws Exception {
        // Two attendees share with cid-ada and her own token accepts both, so both are accepted
        // contacts before the guide opens.
        hub("token-of-ben", "POST", "share_contact/cid-ada");
        hub("token-of-carmen", "POST", "share_contact/cid-ada");
        hub("token-of-ada", "PUT", "accept/cid-ben");
        hub("token-of-ada", "PUT", "accept/cid-carmen");
        ActivityController<EventGuideController> guide = new EventJourney().openSummitAs("ada");
        // The export writes into this account; the pre-existing raw contact carries the same
        // account name.
        Account google = new Account("ada@example.com", "com.google");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(google);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_CONTACTS);
        // Registered under the com.android.contacts authority, so the export's contacts queries
        // reach DeviceContacts.
        DeviceContacts device = Robolectric.setupContentProvider(DeviceContacts.class, "com.android.contacts");
        // The group's title is the selected event's name, which the provider matches on /groups
        // queries. The existing contact gets an email row and a membership in that group.
        long group = device.add("/groups", "title", Event.getSelectedEvent().getName());
        long ben = device.add("/raw_contacts", "account_name", google.name);
        device.add("/data", "raw_contact_id", ben, "mimetype", Email.CONTENT_ITEM_TYPE, "data1", "ben@example.com");
        device.add("/data", "raw_contact_id", ben, "mimetype", GroupMembership.CONTENT_ITEM_TYPE, "data1", group);

        CustomListActivity contacts = open(guide, "nx://contacts?contactsList=acceptedContacts");
        EventJourney.waitUntil("Ben and Carmen", () -> texts(contacts).containsAll(Arrays.asList("Ben Larsen", "Carmen Ruiz")), 15000);
        // clickMenuItem returns false when the item is absent, so the assertion proves the export
        // action is offered.
        assertTrue(shadowOf(contacts).clickMenuItem(R.id.action_export));
        EventJourney.idle();
        ListView list = (ListView) contacts.findViewById(android.R.id.list);
        // Exactly two rows, one for each accepted contact.
        EventJourney.waitUntil("the export list", () -> list.getAdapter().getCount() == 2, 10000);
        // Both rows are selected by item click, and the button label then counts them: "Export
        // Selected (2)".
        for (int i = 0; i < 2; i++) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        EventJourney.click(contacts.findViewById(R.id.container), "Export Selected (2)");
        EventJourney.pressPositive(ShadowDialog.getLatestDialog());
        // The skip button appears once the export has found a duplicate; the container's texts
        // must name the duplicate contact.
        EventJourney.waitUntil("the duplicates", () -> contacts.findViewById(R.id.cc_my_contacts_export_duplicate_skip_button) != null, 10000);
        assertTrue(EventJourney.texts(contacts.findViewById(R.id.container)).toString(),
                EventJourney.texts(contacts.findViewById(R.id.container)).contains("Ben Larsen"));
        contacts.findViewById(R.id.cc_my_contacts_export_duplicate_skip_button).performClick();
        // After the skip, only the other contact is written, so there are two email rows in all:
        // the seeded one and the new one, in insertion order.
        EventJourney.waitUntil("Carmen on the device", () -> device.emails().size() == 2, 10000);
        assertEquals(Arrays.asList("ben@example.com", "carmen@example.com"), device.emails());
    }

    /** The device's contacts: the rows inserted, by path, answering the export's queries. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Every inserted row, whatever its path, in insertion order; a row's _id is its index plus
         * one. Insert, query and emails hold the provider's lock, since the export and the test
         * may read and write the list from different threads.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        /**
         * Takes key and value pairs; every value is stored as a string, so a long id comes back as
         * its decimal text. An odd pair count throws ArrayIndexOutOfBoundsException. Returns the
         * new row's id parsed from the URI that insert gives back, e.g. 1 for the first row.
         */
        long add(String path, Object... pairs) {
            ContentValues values = new ContentValues();
            for (int i = 0; i < pairs.length; i += 2) {
                values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
            }
            return ContentUris.parseId(insert(Uri.parse("content://com.android.contacts" + path), values));
        }

        /**
         * Collects data1 from every row with the email mimetype, in insertion order and whatever
         * its path.
         */
        synchronized List<String> emails() {
            List<String> emails = new ArrayList<>();
            for (ContentValues row : rows) {
                if (Email.CONTENT_ITEM_TYPE.equals(row.getAsString("mimetype"))) {
                    emails.add(row.getAsString("data1"));
                }
            }
            return emails;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            // Copies the given values, so later changes to the caller's ContentValues leave the
            // stored row untouched.
            ContentValues row = new ContentValues(values);
            // Ids start at 1 and follow insertion order: in the export test the group gets 1, the
            // raw contact 2, and its data rows 3 and 4.
            row.put("_id", rows.size() + 1);
            row.put("path", uri.getPath());
            // contact_id mirrors raw_contact_id so membership queries by contact id can match;
            // rows without a raw_contact_id get null.
            row.put("contact_id", row.getAsString("raw_contact_id"));
            rows.add(row);
            // The appended id is the new list size, which equals the _id just stored.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        /** Groups by title, email rows by address, and group memberships by contact id. */
        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns are whatever the caller projects; a column a row lacks comes back as null.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : rows) {
                String path = row.getAsString("path");
                String type = row.getAsString("mimetype");
                // Chooses the match rule by the query's path. /groups matches rows inserted under
                // /groups by title equal to args[0]. /data/emails matches email rows whose data1
                // is among args. Any other path is taken as a membership query on contact_id among
                // args: for example, args {"2"} matches the membership row inserted with
                // raw_contact_id 2.
                boolean match = uri.getPath().equals("/groups") ? path.equals("/groups") && args[0].equals(row.getAsString("title"))
                        : uri.getPath().equals("/data/emails") ? Email.CONTENT_ITEM_TYPE.equals(type)
                                && Arrays.asList(args).contains(row.getAsString("data1"))
                        : GroupMembership.CONTENT_ITEM_TYPE.equals(type) && Arrays.asList(args).contains(row.getAsString("contact_id"));
                if (match) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        // Values are the stored strings, so numeric columns come back as text.
                        values[i] = row.get(projection[i]);
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Reports no type; delete and update below change nothing and always return zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** From the attendee's page, Ada shares her contact; the page's button then shows the state. */
    private static void shareWith(ActivityController<EventGuideController> guide, String oid, String state) throws Exception {
        // Opens the attendee's detail page by its oid through the guide's link handling.
        DetailActivity detail = EventJourney.navigate(guide.get(),
                "nx://detail?tableName=attendees&oid=" + oid, DetailActivity.class).get();
        // Waits until both the detail list and the contact button exist.
        EventJourney.waitUntil("the attendee's page", () -> EventJourney.detailList(detail) != null
                && detail.findViewById(R.id.view_attendee_detail_buttonbar_contact) != null, 10000);
        // performClick returns true only when the button has a click listener.
        assertTrue(detail.findViewById(R.id.view_attendee_detail_buttonbar_contact).performClick());
        EventJourney.idle();
        // Confirms the share question in the latest dialog shown.
        EventJourney.pressPositive(ShadowDialog.getLatestDialog());
        EventJourney.waitUntil("the button's state", () -> EventJourney.texts(EventJourney.detailList(detail)).contains(state), 10000);
        // The server stores sender and recipient idents, and the oid is "att-" plus the recipient
        // ident; for example, a share to "ben" matches att-ben.
        EventJourney.waitUntil("the share on the server", () -> ReplacementServer.stored(SUMMIT, "contact_shares").stream()
                .anyMatch(share -> "ada".equals(share.get("from")) && oid.equals("att-" + share.get("to"))), 10000);
    }

    /** What another attendee's device sends to the hub about the summit's contacts; the answer. */
    private static String hub(String token, String method, String path) throws Exception {
        // Calls the hub through the server's proxy base, with the token passed as the access_token
        // query parameter.
        HttpURLConnection call = (HttpURLConnection) new URL(ReplacementServer.PROXY_BASE + "/hub/client/v3/user/events/" + SUMMIT
                + "/contacts/" + path + "?access_token=" + token).openConnection();
        call.setRequestMethod(method);
        // getResponseCode sends the request; any status of 300 or above fails the test with the
        // URL and code in the message.
        assertTrue(call.getURL() + " " + call.getResponseCode(), call.getResponseCode() < 300);
        try (Scanner text = new Scanner(call.getInputStream(), "UTF-8")) {
            // The \A delimiter makes the whole body a single token; a body with no content returns
            // an empty string.
            return text.useDelimiter("\\A").hasNext() ? text.next() : "";
        }
    }

    /** The status of the share the attendee of the ident sent to Ada, on the server. */

    private static String status(String from) {
        // The first stored share whose sender matches wins; null when that ident has sent no
        // share.
        for (Map<String, Object> share : ReplacementServer.stored(SUMMIT, "contact_shares")) {
            if (from.equals(share.get("from"))) {
                return (String) share.get("status");
            }
        }
        return null;
    }

    private static CustomListActivity open(ActivityController<EventGuideController> guide, String url) {
        return EventJourney.navigate(guide.get(), url, CustomListActivity.class).get();
    }

    private static RecyclerView recycler(CustomListActivity activity) {
        // Measured and laid out at exactly 1080 by 6000 so the recycler creates child rows;
        // without a layout it would hold no children to read.
        RecyclerView list = EventJourney.findRecycler(activity.findViewById(R.id.container));
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        return list;
    }

    private static List<String> texts(CustomListActivity activity) {
        // Idles the main looper first, so pending updates are bound before texts are read.
        EventJourney.idle();
        return EventJourney.texts(recycler(activity));
    }

    /** The row of the list that shows the name. */
    private static View row(CustomListActivity activity, String name) {
        RecyclerView list = recycler(activity);
        // Only the laid-out children are searched, so a row beyond the 6000-pixel height would not
        // be found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (EventJourney.texts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + name);
    }
}
