package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.account.AuthenticationController;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;
import com.pelnenix.bearing.client.global.controller.MyAccountController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.notifications.push.PushNotificationService;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.server.ReplacementServer;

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

/**
 * Logging in and out, the account and profile pages and photo, push opt-in and the
 * event's notifications, through the directory's account menu and the guide's side menu. The
 * login and profile pages are the replacement server's; the test does what the web view does with
 * them: it sends their form and hands the page the server redirects to to the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJourneyTest {
    private EventJourney journey;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        journey = new EventJourney();
    }

    @After
    public void tearDown() throws Exception {
        com.pelnenix.bearing.client.DebugApplicationSettings.setOverrideFlags(false);
        // The app's background tasks queued so far (a logout's cleanup among them) end while the
        // server still answers, not in the next test.
        final java.util.concurrent.atomic.AtomicBoolean drained = new java.util.concurrent.atomic.AtomicBoolean();
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> drained.set(true));
        EventJourney.waitUntil("the app's background tasks", drained::get, 60000);
        ReplacementServer.stop();
    }

    /** A wrong password is refused; Ada logs in from the directory's menu and her name shows. */
    @Test
    public void logsInFromTheDirectoryMenu() throws Exception {
        ActivityController<EventDirectoryController> directory = journey.launch();
        assertTrue(accountRows(directory.get()).toString(), accountRows(directory.get()).contains("Planner Login"));

        ActivityController<AuthenticationController> login = openLogin(directory, accountMenu(directory.get()), "Planner Login");
        assertEquals(401, sendLogin(login.get(), "ada@example.com", "not-her-password").getResponseCode());
        login.get().onBackPressed();
        login.pause().stop().destroy();
        EventJourney.backTo(directory);
        assertFalse(AuthenticationHelper.isAuthenticated());
        assertTrue(accountRows(directory.get()).contains("Planner Login"));

        login = openLogin(directory, accountMenu(directory.get()), "Planner Login");
        logIn(login, "ada@example.com", "harbour-ada");
        EventJourney.backTo(directory);
        assertEquals("Ada Okafor", ((android.widget.TextView) directory.get().findViewById(R.id.cc_my_account_header_title)).getText().toString());
        assertTrue(accountRows(directory.get()).contains("Log Out"));
    }

    /**
     * Ada logs out from the directory's menu, and the screen is made again (the device's display
     * settings change) before the server has answered; the new screen shows the logout running,
     * and its progress goes once she is logged out.
     */
    @Test
    public void logoutShowsOnTheDirectoryMadeAgain() throws Exception {
        ActivityController<EventDirectoryController> directory = journey.launch();
        logIn(openLogin(directory, accountMenu(directory.get()), "Planner Login"), "ada@example.com", "harbour-ada");
        EventJourney.backTo(directory);
        final java.util.concurrent.CountDownLatch slowNetwork = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                slowNetwork.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        ListView menu = accountMenu(directory.get());
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (EventJourney.texts(menu.getChildAt(i)).contains("Log Out")) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
            }
        }
        try {
            directory.recreate();
        } finally {
            slowNetwork.countDown();
        }
        assertTrue(directory.get().getSupportFragmentManager().findFragmentByTag("themed_progress_dialog_fragment") != null);
        EventJourney.waitUntil("the logout", () -> !AuthenticationHelper.isAuthenticated(), 10000);
        EventJourney.waitUntil("the progress gone", () -> directory.get().getSupportFragmentManager()
                .findFragmentByTag("themed_progress_dialog_fragment") == null, 10000);
    }

    /**
     * A login at the directory is the app's account, one in a guide that event's. Ada, logged
     * in at the directory, opens the Summit, whose side menu offers Log In; she logs in there, and the
     * guide shows her; her bookmark and message reach the server. She logs out there: the menu offers
     * Log In again and the server drops her event's token; the directory still has her account.
     */
    @Test
    public void logsInAndOutFromTheGuide() throws Exception {
        ActivityController<EventDirectoryController> directory = journey.launch();
        logIn(openLogin(directory, accountMenu(directory.get()), "Planner Login"), "ada@example.com", "harbour-ada");
        EventJourney.backTo(directory);
        ActivityController<EventGuideController> guide = journey.openSplash(journey.download(directory, "Harbour Tech Summit"));
        EventJourney.click(EventJourney.sideMenu(guide.get()), "Log In");
        guide.pause().stop();
        ActivityController<AuthenticationController> login = Robolectric.buildActivity(AuthenticationController.class,
                EventJourney.nextAppScreen(guide.get())).setup();
        logIn(login, "ada@example.com", "harbour-ada");
        guide.restart().start().resume();
        EventJourney.idle();
        assertEquals("Ada Okafor", User.getInstance().displayName());
        List<String> rows = EventJourney.texts(EventJourney.sideMenu(guide.get()));
        assertTrue(rows.toString(), rows.contains("Log Out"));
        assertFalse(rows.contains("Log In"));
        String eventToken = AuthenticationHelper.getLocalAccessToken();

        ActivityController<DetailActivity> session = EventJourney.navigate(guide.get(),
                "nx://detail?tableName=activities&oid=act-scaling-pipelines", DetailActivity.class);
        EventJourney.waitUntil("the session's page", () -> EventJourney.detailList(session.get()) != null
                && EventJourney.texts(EventJourney.detailList(session.get())).contains("Bookmark"), 10000);
        EventJourney.click(EventJourney.detailList(session.get()), "Bookmark");
        EventJourney.waitUntil("her bookmark on the server", () -> !ReplacementServer.stored("hrbrtch5mt", "bookmarks").isEmpty(), 10000);
        assertEquals(eventToken, ReplacementServer.stored("hrbrtch5mt", "bookmarks").get(0).get("access_token"));
        ServiceController<MessagingService> messaging = journey.bindMessaging();
        ActivityController<DetailActivity> ben = EventJourney.navigate(guide.get(), "nx://detail?tableName=attendees&oid=att-ben", DetailActivity.class);
        EventJourney.waitUntil("Ben's page", () -> EventJourney.detailList(ben.get()) != null
                && EventJourney.texts(EventJourney.detailList(ben.get())).contains("Message"), 10000);
        EventJourney.click(EventJourney.detailList(ben.get()), "Message");
        View conversation = EventJourney.waitForConversation(messaging, ben.get(), "hrbrtch5mt.user_ada.user_ben").getView();
        ((android.widget.EditText) conversation.findViewById(R.id.message_content)).setText("See you at the keynote");
        assertTrue(conversation.findViewById(R.id.send_button).performClick());
        EventJourney.waitUntil("her message on the server", () -> !EventJourney.messagesOn("hrbrtch5mt.user_ada.user_ben").isEmpty(), 20000);
        messaging.destroy();

        EventJourney.click(EventJourney.sideMenu(guide.get()), "Log Out");
        EventJourney.waitUntil("the logout", () -> !AuthenticationHelper.isAuthenticated(), 10000);
        assertEquals(401, get("/accounts/oauth/user.json?access_token=" + eventToken).getResponseCode());
        assertEquals("", User.getInstance().getIdent());
        guide.pause().stop().restart().start().resume();
        EventJourney.idle();
        rows = EventJourney.texts(EventJourney.sideMenu(guide.get()));
        assertTrue(rows.toString(), rows.contains("Log In"));
        assertFalse(rows.contains("Log Out"));

        guide.pause().stop();
        EventJourney.backTo(directory);
        assertEquals("Ada Okafor", ((android.widget.TextView) directory.get().findViewById(R.id.cc_my_account_header_title)).getText().toString());
        assertTrue(accountRows(directory.get()).contains("Log Out"));
        assertEquals(200, get("/accounts/oauth/user.json?access_token=" + AuthenticationHelper.getLocalAccessToken()).getResponseCode());
    }

    /** Ada edits her profile on the profile page from the side menu; her new name comes back. */
    @Test
    public void editsTheProfileInTheWebView() throws Exception {
        ActivityController<EventGuideController> guide = journey.openSummitAs("ada");
        EventJourney.waitUntil("Ada's user", () -> "ada".equals(User.getInstance().getIdent()), 10000);
        EventJourney.click(EventJourney.sideMenu(guide.get()), "Edit Profile");
        Intent edit = shadowOf(guide.get()).getNextStartedActivity();
        assertEquals(MyAccountController.class.getName(), EventJourney.resolve(edit));
        guide.pause().stop();
        ActivityController<MyAccountController> page = Robolectric.buildActivity(MyAccountController.class, edit).setup();
        WebView web = page.get().getWebView();
        String url = shadowOf(web).getLastLoadedUrl();
        HttpURLConnection sent = EventJourney.sendForm(url, CookieManager.getInstance().getCookie(url), "first_name=Ada&last_name=Okafor-Reyes");
        assertEquals(302, sent.getResponseCode());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, sent.getHeaderField("Location")));
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
        guide.restart().start().resume();
        EventJourney.waitUntil("the new name", () -> "Ada Okafor-Reyes".equals(User.getInstance().displayName()), 20000);
    }

    /**
     * With the photo editor apart from the profile (a flag of the diagnostic tool), Ada picks a
     * new photo from the side menu; it is uploaded, and the next sync brings it as her avatar.
     */
    @Test
    public void changesTheProfilePhoto() throws Exception {
        com.pelnenix.bearing.client.DebugApplicationSettings.setOverrideFlags(true);
        com.pelnenix.bearing.client.DebugApplicationSettings.overrideFeatureFlag("attendee_profile", false);
        ActivityController<EventGuideController> guide = journey.openSummitAs("ada");
        EventJourney.waitUntil("Ada's user", () -> "ada".equals(User.getInstance().getIdent()), 10000);
        EventJourney.click(EventJourney.sideMenu(guide.get()), "Edit Profile Photo");
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(guide.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        java.io.File picked = new java.io.File(guide.get().getCacheDir(), "portrait.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", picked);
        shadowOf(guide.get()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
        EventJourney.waitUntil("the photo uploaded", () -> "Photo Updated".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals(1, ReplacementServer.stored("", "avatars").size());
        EventJourney.waitUntil("the new avatar, with the next sync", () -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            return User.getInstance().getUserIconUrl().endsWith("/accounts/avatars/ada-1.png");
        }, 30000);
    }

    /** Ada allows push notifications when the guide asks; the device subscribes to the event with its push token. */
    @Test
    public void pushOptInSubscribesTheDevice() throws Exception {
        ActivityController<EventGuideController> guide = journey.openSummitAs("ada");
        android.support.v4.app.DialogFragment ask = (android.support.v4.app.DialogFragment) guide.get().getSupportFragmentManager()
                .findFragmentByTag("push_checker_dialog_tag");
        EventJourney.pressPositive(ask.getDialog());
        Intent push = shadowOf(journey.app).getNextStartedService();
        while (!PushNotificationService.class.getName().equals(push.getComponent().getClassName())) {
            push = shadowOf(journey.app).getNextStartedService();
        }
        Robolectric.buildService(PushNotificationService.class, push).create().startCommand(0, 1);
        EventJourney.waitUntil("the push subscription", () -> subscription("android") != null, 10000);
        assertEquals(PreferencesHelper.getPushToken(), subscription("android").get("device_token"));
        assertEquals("ada", subscription("android").get("ident"));
    }

    /** Ada refuses push when the guide asks; the device's subscription to the event is dropped. */
    @Test
    public void pushOptOutUnsubscribesTheDevice() throws Exception {
        ActivityController<EventGuideController> guide = journey.openSummitAs("ada");
        EventJourney.waitUntil("the device's subscription", () -> subscription("generic") != null
                && !android.text.TextUtils.isEmpty(com.pelnenix.bearing.client.model.AppSetting.settingValueForName("apid")), 10000);
        android.support.v4.app.DialogFragment ask = (android.support.v4.app.DialogFragment) guide.get().getSupportFragmentManager()
                .findFragmentByTag("push_checker_dialog_tag");
        assertTrue(((android.support.v7.app.AlertDialog) ask.getDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick());
        EventJourney.waitUntil("the subscription dropped", () -> subscription("generic") == null, 10000);
    }

    /**
     * The event's notifications from the server show in their list and count on the menu
     * badge; opening one marks them read.
     */
    @Test
    public void notificationsShowUnreadUntilOpened() throws Exception {
        ActivityController<EventGuideController> guide = journey.openSplash(journey.download(journey.launch(), "Harbour Tech Summit"));
        EventJourney.waitUntil("the unread count", () -> EventJourney.texts(guide.get().getWindow().getDecorView()).contains("2"), 20000);
        Intent open = EventJourney.tapLaunchButton(guide.get(), "Notifications");
        guide.pause().stop();
        ActivityController<Activity> list = Robolectric.buildActivity((Class<Activity>) Class.forName(EventJourney.resolve(open)), open).setup();
        EventJourney.waitUntil("both notifications", () -> EventJourney.texts(list.get().getWindow().getDecorView())
                .contains("Doors open at 8:30 in the Harbour Hall."), 10000);
        EventJourney.click(list.get().getWindow().getDecorView(), "The opening keynote moves to the Pier Stage.");
        assertEquals(DetailActivity.class.getName(), EventJourney.resolve(shadowOf(list.get()).getNextStartedActivity()));
        list.pause().stop();
        EventJourney.waitUntil("all read", () -> Notification.NotificationState.UNREAD.getCount() == 0, 10000);
        guide.restart().start().resume();
        EventJourney.waitUntil("no unread count", () -> !EventJourney.texts(guide.get().getWindow().getDecorView()).contains("2"), 10000);
    }

    /** The server's subscription of the device to the Harbour Tech Summit on the platform, or null. */
    private static java.util.Map<String, Object> subscription(String platform) {
        for (java.util.Map<String, Object> subscription : ReplacementServer.stored("hrbrtch5mt", "notification_subscriptions")) {
            if (platform.equals(subscription.get("platform"))) {
                return subscription;
            }
        }
        return null;
    }

    /** The directory's account menu (its drawer). */
    private static ListView accountMenu(Activity directory) {
        ListView list = (ListView) directory.findViewById(R.id.navigation_drawer).findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(840, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 840, 4000);
        return list;
    }

    private static List<String> accountRows(Activity directory) {
        return EventJourney.texts(accountMenu(directory));
    }

    /** Taps the menu's row and shows the login screen it opens; the directory is left stopped. */
    private static ActivityController<AuthenticationController> openLogin(ActivityController<EventDirectoryController> directory,
            ListView menu, String row) {
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (EventJourney.texts(menu.getChildAt(i)).contains(row)) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
                EventJourney.idle();
                Intent next = EventJourney.nextAppScreen(directory.get());
                EventJourney.assertStarts(AuthenticationController.class, next);
                directory.pause().stop();
                return Robolectric.buildActivity(AuthenticationController.class, next).setup();
            }
        }
        throw new AssertionError("no row " + row);
    }

    /** Sends the login page's form; the login screen's web view follows the server's redirect. */
    private static void logIn(ActivityController<AuthenticationController> login, String email, String password) throws Exception {
        HttpURLConnection sent = sendLogin(login.get(), email, password);
        assertEquals(302, sent.getResponseCode());
        WebView web = login.get().getWebView();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, sent.getHeaderField("Location")));
        EventJourney.waitUntil("the login", () -> login.get().isFinishing(), 10000);
        login.pause().stop().destroy();
    }

    /** What the login page the screen shows sends for the email and password. */
    private static HttpURLConnection sendLogin(AuthenticationController screen, String email, String password) throws Exception {
        return EventJourney.sendForm(shadowOf(screen.getWebView()).getLastLoadedUrl(), null, "email=" + URLEncoder.encode(email, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8"));
    }

    private static HttpURLConnection get(String path) throws Exception {
        return (HttpURLConnection) new URL(ReplacementServer.PROXY_BASE + path).openConnection();
    }
}
