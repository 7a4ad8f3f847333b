/*
 * End-to-end tests of attendee messaging that run on the guide and the `journey` inherited from
 * the superclass, with a `MessagingService` bound around each test. A test opens an attendee's
 * page or the inbox through a guide link, waits for the conversation fragment that
 * `EventJourney.waitForConversation` finds on the bound service, and then acts on its views. The
 * other side of a conversation is played by `publishAs`, which posts straight to the local publish
 * endpoint as another user. Results are checked both in the laid-out views and on the server
 * through plain HTTP reads. Most waits poll with timeouts, and the checks that something did not
 * happen also sleep and idle first.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;
import com.pelnenix.bearing.client.eventguide.messaging.view.activity.MyMessagesActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Messaging between attendees of the downloaded Harbour Tech Summit, Ada logged in; the
 * other attendees' messages come from their devices through the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingJourneyTest extends SummitJourney {
    /**
     * The event's oid, used as the first part of every channel name and as the event key in the
     * publish and history paths.
     */
    private static final String EVENT = "hrbrtch5mt";

    /**
     * A new service is bound before each test and destroyed after it, so no test sees another
     * test's service.
     */
    private ServiceController<MessagingService> messaging;

    @Before
    public void setUp() throws Exception {
        messaging = journey.bindMessaging();
    }

    @After
    public void tearDown() {
        messaging.destroy();
    }

    /** Message on Ben's page opens the conversation; an empty message is not sent, a text is. */
    @Test
    public void messageFromAnAttendeesPageReachesTheServer() throws Exception {
        final ActivityController<DetailActivity> detail = openAttendeePage("att-ben", "Ben");
        EventJourney.click(EventJourney.detailList(detail.get()), "Message");
        // Ada's channel with Ben is the event oid followed by the two user oids in sorted order,
        // the same order `publishAs` builds.
        final Fragment conversation = EventJourney.waitForConversation(messaging, detail.get(), EVENT + ".user_ada.user_ben");

        View send = conversation.getView().findViewById(R.id.send_button);
        assertTrue(send.performClick());
        ((EditText) conversation.getView().findViewById(R.id.message_content)).setText("Lunch after the keynote?");
        assertTrue(send.performClick());
        // The server check runs before the view check, so the second wait only measures how long
        // the message takes to show once it has been stored.
        EventJourney.waitUntil("the message on the server", () -> !EventJourney.messagesOn(EVENT + ".user_ada.user_ben").isEmpty(), 20000);
        EventJourney.waitUntil("the message in the conversation", () -> shown(conversation).contains("Lunch after the keynote?"), 20000);

        List<Map<String, Object>> sent = EventJourney.messagesOn(EVENT + ".user_ada.user_ben");
        // Exactly one message must be on the channel: the text itself and nothing from the empty
        // click.
        assertEquals(sent.toString(), 1, sent.size());
        assertEquals("Lunch after the keynote?", sent.get(0).get("text"));
        assertEquals("user_ben", sent.get(0).get("receiver_oid"));
        // Ben's inbox: the server lists the channel among his, and its history holds the message.
        assertTrue(get("https://chat.app-host.example/api/e/" + EVENT + "/chat/subscriptions?access_token=token-of-ben")
                .contains("\"" + EVENT + ".user_ada.user_ben\""));
        // The local history endpoint returns up to ten messages of the channel, and the raw body
        // only has to contain the text.
        assertTrue(get("http://127.0.0.1:8089/v2/history/sub-key/sub-" + EVENT + "/channel/" + EVENT + ".user_ada.user_ben?count=10")
                .contains("Lunch after the keynote?"));
    }

    /** Carmen's page shows that Ada has a conversation with her; Ada's channels are not left in shared storage. */
    @Test
    public void channelsAreKeptInTheAppsOwnStorage() throws Exception {
        final ActivityController<DetailActivity> detail = openAttendeePage("att-carmen", "Carmen");
        // The Message button being selected is how the page marks an existing conversation with
        // Carmen.
        assertTrue(EventJourney.detailList(detail.get()).findViewById(R.id.view_attendee_detail_buttonbar_message).isSelected());
        // The check is that no `channels` file or folder was written in the device's external
        // storage.
        assertFalse(new java.io.File(android.os.Environment.getExternalStorageDirectory(), "channels").exists());
    }

    /** Ada taps Message on Ben's page and goes back before the chat server answers; the guide goes on without a failure. */
    @Test
    public void goingBackBeforeTheConversationOpensLeavesTheGuideWorking() throws Exception {
        final ActivityController<DetailActivity> detail = openAttendeePage("att-ben", "Ben");
        EventJourney.click(EventJourney.detailList(detail.get()), "Message");
        detail.get().onBackPressed();
        detail.pause().stop().destroy();
        // The subscription to the new channel shows that the chat server answered after the page
        // was destroyed.
        EventJourney.waitUntil("the new channel on Ada's device", () -> subscribedTo(EVENT + ".user_ada.user_ben"), 10000);
        // The sleep and idle let any late callbacks run on the main looper within this test; the
        // test passes as long as none of them throws.
        Thread.sleep(1000);
        EventJourney.idle();
    }

    /** Ada taps Message on Ben's page and switches to another app before the chat server answers; back, she finds the conversation. */
    @Test
    public void theConversationWaitsForAdaWhenSheLeavesTheApp() throws Exception {
        final ActivityController<DetailActivity> detail = openAttendeePage("att-ben", "Ben");
        EventJourney.click(EventJourney.detailList(detail.get()), "Message");
        // Saving state after the stop is what happens when the user switches to another app, and
        // the activity object is kept for the restart below.
        detail.pause().stop().saveInstanceState(new android.os.Bundle());
        EventJourney.waitUntil("the new channel on Ada's device", () -> subscribedTo(EVENT + ".user_ada.user_ben"), 10000);
        Thread.sleep(1000);
        EventJourney.idle();
        detail.restart().start().resume();
        EventJourney.waitForConversation(messaging, detail.get(), EVENT + ".user_ada.user_ben");
    }

    /** The inbox lists the conversations with their latest message; one that arrives raises the badge. */
    @Test
    public void inboxListsConversationsAndAnArrivingMessageRaisesTheBadge() throws Exception {
        final ActivityController<MyMessagesActivity> inbox = openInbox();
        EventJourney.waitUntil("Carmen's conversation", () -> inboxTexts(inbox.get()).contains("Carmen Ruiz"), 10000);
        assertTrue(inboxTexts(inbox.get()).toString(), inboxTexts(inbox.get()).contains("I saved you a seat in row three."));
        // `optString` gives an empty string when the item has no badge, so this covers both a
        // missing badge and an empty badge.
        assertEquals("", myMessages(guide.get()).optString("badge_text"));

        // A message that arrives while the inbox is open must raise the side menu's badge to 1.
        assertEquals(200, publishAs("user_carmen", "user_ada", "Starting in five minutes"));
        EventJourney.waitUntil("the My Messages badge", () -> "1".equals(myMessages(guide.get()).optString("badge_text")), 10000);
    }

    /** From the inbox, Ada blocks Carmen; Carmen's further messages are not shown, the conversation says it is blocked. */
    @Test
    public void blockedUsersFurtherMessagesAreNotShown() throws Exception {
        final ActivityController<MyMessagesActivity> inbox = openInbox();
        EventJourney.waitUntil("Carmen's conversation", () -> inboxTexts(inbox.get()).contains("Carmen Ruiz"), 10000);
        EventJourney.click(inboxList(inbox.get()), "Carmen Ruiz");
        // Tapping a conversation in the inbox starts another `MyMessagesActivity`, which holds the
        // conversation.
        Intent opened = journey.waitForNextActivity(inbox.get(), 10000);
        assertEquals(MyMessagesActivity.class.getName(), EventJourney.resolve(opened));
        final ActivityController<MyMessagesActivity> screen = Robolectric.buildActivity(MyMessagesActivity.class, opened).setup();
        final Fragment conversation = EventJourney.waitForConversation(messaging, screen.get(), EVENT + ".user_ada.user_carmen");
        EventJourney.waitUntil("the conversation's history", () -> shown(conversation).contains("Yes, see you there."), 10000);
        assertEquals(200, publishAs("user_carmen", "user_ada", "Are you still there?"));
        EventJourney.waitUntil("Carmen's message", () -> shown(conversation).contains("Are you still there?"), 10000);

        EventJourney.click(screen.get().getWindow().getDecorView(), "Block");
        // The block counts as done when the conversation's input area is gone.
        EventJourney.waitUntil("the block", () -> conversation.getView().findViewById(R.id.input).getVisibility() == View.GONE, 10000);
        // The server refuses with 403 a message from a user Ada has blocked.
        assertEquals(403, publishAs("user_carmen", "user_ada", "Why did you block me?"));
        // A check that something was not shown needs a delay first; the sleep and idle give any
        // delivery time to reach the view before the assertion.
        Thread.sleep(1500);
        EventJourney.idle();
        assertFalse(shown(conversation).contains("Why did you block me?"));
        assertTrue(EventJourney.texts(screen.get().getWindow().getDecorView()).contains("Unblock"));
        assertTrue(EventJourney.texts(conversation.getView()).contains("This conversation is blocked."));
    }

    /** Ada blocks Carmen and unblocks her again; Carmen's next message reaches Ada. */
    @Test
    public void unblockedUsersMessagesAreShownAgain() throws Exception {
        final ActivityController<MyMessagesActivity> inbox = openInbox();
        EventJourney.waitUntil("Carmen's conversation", () -> inboxTexts(inbox.get()).contains("Carmen Ruiz"), 10000);
        EventJourney.click(inboxList(inbox.get()), "Carmen Ruiz");
        Intent opened = journey.waitForNextActivity(inbox.get(), 10000);
        final ActivityController<MyMessagesActivity> screen = Robolectric.buildActivity(MyMessagesActivity.class, opened).setup();
        final Fragment conversation = EventJourney.waitForConversation(messaging, screen.get(), EVENT + ".user_ada.user_carmen");
        EventJourney.waitUntil("the conversation's history", () -> shown(conversation).contains("Yes, see you there."), 10000);

        EventJourney.click(screen.get().getWindow().getDecorView(), "Block");
        EventJourney.waitUntil("the block", () -> conversation.getView().findViewById(R.id.input).getVisibility() == View.GONE, 10000);
        EventJourney.click(screen.get().getWindow().getDecorView(), "Unblock");
        // The unblock counts as done when the input area is visible again, and only then does
        // Carmen publish.
        EventJourney.waitUntil("the unblock", () -> conversation.getView().findViewById(R.id.input).getVisibility() == View.VISIBLE, 10000);
        assertEquals(200, publishAs("user_carmen", "user_ada", "Thanks for unblocking me."));
        EventJourney.waitUntil("Carmen's message", () -> shown(conversation).contains("Thanks for unblocking me."), 10000);
    }

    private static boolean subscribedTo(String channel) {
        com.pubnub.api.PubNub client = com.pelnenix.bearing.client.eventguide.messaging.callback.PubNubFactory.getInstance("user_ada", null);
        // A null client counts as not subscribed, so the wait keeps polling until a client exists.
        return client != null && client.getSubscribedChannels().contains(channel);
    }

    /** Opens an attendee's page and waits until its Message button shows. */
    private ActivityController<DetailActivity> openAttendeePage(String oid, String name) throws Exception {
        final ActivityController<DetailActivity> detail = EventJourney.navigate(guide.get(),
                "nx://detail?tableName=attendees&oid=" + oid, DetailActivity.class);
        EventJourney.waitUntil(name + "'s page", () -> EventJourney.detailList(detail.get()) != null
                && EventJourney.texts(EventJourney.detailList(detail.get())).contains("Message"), 10000);
        return detail;
    }

    private ActivityController<MyMessagesActivity> openInbox() {
        return EventJourney.navigate(guide.get(), "nx://inbox", MyMessagesActivity.class);
    }

    private static RecyclerView inboxList(FragmentActivity inbox) {
        // Fixed exact measure and layout sizes make the RecyclerView create child views for its
        // rows, because before a layout it has no children to read text from.
        RecyclerView list = (RecyclerView) inbox.findViewById(R.id.recycler_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static List<String> inboxTexts(FragmentActivity inbox) {
        return EventJourney.texts(inboxList(inbox));
    }

    /** The texts of the conversation's messages, laid out. */
    private static List<String> shown(Fragment conversation) {
        // The message list is laid out here for the same reason: without a layout it has no row
        // views for `EventJourney.texts` to read.
        View list = conversation.getView().findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return EventJourney.texts(list);
    }

    /** The guide's side-menu entry My Messages. */
    private static JSONObject myMessages(EventGuideController guide) {
        // The loops walk the adapter's groups and children, not the visible rows, so an entry in a
        // collapsed group is still found; each child must be a `JSONObject`, or the cast fails.
        ExpandableListView menu = EventJourney.findView(guide.findViewById(R.id.navigation_drawer), ExpandableListView.class);
        for (int g = 0; g < menu.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < menu.getExpandableListAdapter().getChildrenCount(g); c++) {
                JSONObject item = (JSONObject) menu.getExpandableListAdapter().getChild(g, c);
                if ("My Messages".equals(item.optString("title"))) {
                    return item;
                }
            }
        }
        throw new AssertionError("no My Messages in the side menu");
    }

    private static String get(String url) throws Exception {
        try (java.util.Scanner text = new java.util.Scanner(new URL(url).openStream(), "UTF-8")) {
            // The `\A` delimiter matches only at the start of input, so `next()` returns the whole
            // body as one token; an empty body makes it throw.
            return text.useDelimiter("\\A").next();
        }
    }

    /** What the sender's device publishes on the two users' channel; the server's status. */
    private static int publishAs(String sender, String receiver, String text) throws Exception {
        // Both users' oids go in sorted order, so either sender names the same channel: for
        // `user_carmen` to `user_ada`, `user_ada` sorts first, which gives
        // `hrbrtch5mt.user_ada.user_carmen`.
        String channel = EVENT + "." + (sender.compareTo(receiver) < 0 ? sender + "." + receiver : receiver + "." + sender);
        JSONObject message = new JSONObject().put("text", text).put("sender_oid", sender).put("receiver_oid", receiver)
                .put("send_date", System.currentTimeMillis()).put("event_oid", EVENT);
        HttpURLConnection call = (HttpURLConnection) new URL("http://127.0.0.1:8089/publish/pub-" + EVENT + "/sub-" + EVENT
                + "/0/" + channel + "/0/" + URLEncoder.encode(message.toString(), "UTF-8").replace("+", "%20")).openConnection();
        // Only the status is read, so a refused publish such as 403 comes back as a number and is
        // not thrown.
        int status = call.getResponseCode();
        call.disconnect();
        return status;
    }
}
