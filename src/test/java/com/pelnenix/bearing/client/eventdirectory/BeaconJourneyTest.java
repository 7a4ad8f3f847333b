package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.pelnenix.bearing.beacons.BeaconHistoryActivity;
import com.pelnenix.bearing.beacons.BeaconMonitoringService;
import com.pelnenix.bearing.beacons.BeaconRegionsActivity;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.server.ReplacementServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Beacon monitoring in the guide of the downloaded Harbour Tech Summit, with
 * beacons reported to the Estimote stand-in as its radio would: a trigger's notification opens its
 * page (a session's, a speaker's) once; the debug screens list the beacons seen and the regions.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconJourneyTest {
    /**
     * Shared by both beacons; the two differ only in name, address and one numeric argument.
     */
    private static final String UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
    private static final Beacon MAIN_HALL = new Beacon(UUID, "main hall", "00:00:00:00:00:01", 100, 1, -59, -70);
    private static final Beacon SPEAKERS_CORNER = new Beacon(UUID, "speakers' corner", "00:00:00:00:00:03", 100, 3, -59, -70);

    private EventJourney journey;
    private ActivityController<EventGuideController> guide;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        journey = new EventJourney();
        // Granted before the guide opens, together with the Bluetooth LE feature, so the app sees
        // both from its start.
        shadowOf(journey.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(journey.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        guide = journey.openSummitAs("ada");
    }

    @After
    public void tearDown() {
        ReplacementServer.stop();
    }

    @Test
    public void enteringATriggerRegionNotifiesOnceAndTheNotificationOpensItsPage() throws Exception {
        // Every test must go through startMonitoring first, because reports only reach the app
        // through the manager it returns.
        BeaconManager radio = startMonitoring();
        radio.reportBeacons(Arrays.asList(MAIN_HALL, SPEAKERS_CORNER));
        // Reporting both beacons in one call must raise one notification per trigger region, two
        // in all.
        assertEquals(2, notifications().size());
        // Notifications are picked by sub-text, so the test does not depend on the order in which
        // they were posted.
        tapOpens("You're nearby. Visit this page to learn more.", "act-scaling-pipelines");
        tapOpens("Tap to view the page.", "per-maya-chen");

        // the tapped notifications are gone; entering the regions again notifies no more
        ((NotificationManager) journey.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The null report between the two full reports makes the second one a fresh sighting of
        // both beacons, not a repeat within one visit.
        radio.reportBeacons(null);
        radio.reportBeacons(Arrays.asList(MAIN_HALL, SPEAKERS_CORNER));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void debugScreensListTheBeaconsSeenAndTheRegions() throws Exception {
        // One beacon is enough for the history screen; the regions screen must still list a region
        // whose beacon was never reported.
        startMonitoring().reportBeacons(Collections.singletonList(MAIN_HALL));
        // Texts from the whole decor view are joined into one string, so a match anywhere on the
        // screen counts.
        assertTrue(EventJourney.texts(open("nx://beaconHistory").getWindow().getDecorView()).toString().contains("bt-main-hall"));
        List<String> regions = EventJourney.texts(open("nx://beaconTriggers").getWindow().getDecorView());
        assertTrue(regions.toString(), regions.toString().contains("Main Hall entrance") && regions.toString().contains("Expo floor"));
    }

    /**
     * Past the push question (asked once), the guide asks about Bluetooth after 15 seconds; the answer starts
     * the monitoring service, which gets ready and monitors the event's regions.
     */
    private BeaconManager startMonitoring() throws Exception {
        // Idling first lets the guide post the push question, if it posts one, before the fragment
        // is looked up.
        EventJourney.idle();
        // The push question is optional here: it is dismissed with its negative button when
        // present and skipped otherwise.
        if (dialog("push_checker_dialog_tag") != null) {
            press(dialog("push_checker_dialog_tag"), DialogInterface.BUTTON_NEGATIVE);
        }
        // Sixteen simulated seconds pass the 15-second delay before the Bluetooth question
        // appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        DialogFragment bluetooth = dialog("dialog");
        assertNotNull("the Bluetooth question", bluetooth);
        // "Enable Bluetooth" while the adapter is off, else "Got it"
        press(bluetooth, button(bluetooth, DialogInterface.BUTTON_POSITIVE).getVisibility() == android.view.View.VISIBLE
                ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
        Intent started;
        // Other services may be queued too, so start intents are drained until the monitoring
        // service's intent comes up; running out fails the assertion instead of looping forever.
        do {
            started = shadowOf(journey.app).getNextStartedService();
            assertNotNull("the monitoring service started", started);
        } while (!BeaconMonitoringService.class.getName().equals(started.getComponent().getClassName()));
        // Robolectric does not run started services, so the service is built from its intent,
        // created and given one start command with flags 0 and start id 1.
        BeaconMonitoringService service = Robolectric.buildService(BeaconMonitoringService.class, started).create().startCommand(0, 1).get();
        EventJourney.idle();
        // The service keeps its BeaconManager in the private field beaconManager; reading it gives
        // the test the instance the service listens on. A rename of that field makes this throw
        // NoSuchFieldException.
        java.lang.reflect.Field radio = BeaconMonitoringService.class.getDeclaredField("beaconManager");
        radio.setAccessible(true);
        return (BeaconManager) radio.get(service);
    }

    /**
     * Dialogs live as fragments on the guide's own fragment manager; the result is null when no
     * fragment has the tag.
     */
    private DialogFragment dialog(String tag) {
        return (DialogFragment) guide.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void press(DialogFragment fragment, int which) {
        // performClick returns false when the button has no click listener, so the assertion
        // catches a button that does nothing.
        assertTrue(button(fragment, which).performClick());
        EventJourney.idle();
    }

    private static android.widget.Button button(DialogFragment fragment, int which) {
        // Works only for dialogs built as the support AlertDialog; any other dialog type fails
        // with ClassCastException.
        return ((android.support.v7.app.AlertDialog) fragment.getDialog()).getButton(which);
    }

    /** Taps the posted notification of that sub-text: its broadcast reaches the app's receivers, which open the trigger's page. */
    private void tapOpens(String subText, String oid) throws Exception {
        Notification posted = null;
        // If several notifications share the sub-text, the last one in the list wins.
        for (Notification notification : notifications()) {
            if (subText.equals(String.valueOf(notification.extras.get(Notification.EXTRA_SUB_TEXT)))) {
                posted = notification;
            }
        }
        assertNotNull(subText, posted);
        // The PendingIntent's saved intent is what a tap would send; each receiver matching it is
        // called directly with the app as context.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        for (android.content.BroadcastReceiver receiver : shadowOf(journey.app).getReceiversForIntent(tap)) {
            receiver.onReceive(journey.app, tap);
        }
        // Then checks, through EventJourney, that the tap led to the detail page of this oid.
        journey.guideOpensDetail("the trigger's page", oid);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) journey.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Activity open(String url) throws Exception {
        // The debug screens are reached like any launch item, by URL with no extra argument.
        guide.get().navigateToLaunchItem(url, null);
        EventJourney.idle();
        Intent next = shadowOf(guide.get()).getNextStartedActivity();
        String screen = EventJourney.resolve(next);
        // Either debug screen is accepted, so one helper serves both URLs.
        assertTrue(screen, BeaconHistoryActivity.class.getName().equals(screen) || BeaconRegionsActivity.class.getName().equals(screen));
        final Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(screen), next).setup().get();
        // Both screens are ListActivity subclasses whose adapters may fill later, so the helper
        // waits up to ten seconds for at least one row.
        EventJourney.waitUntil("the list of " + url, () -> ((android.app.ListActivity) activity).getListAdapter().getCount() > 0, 10000);
        ((android.app.ListActivity) activity).getListView().measure(0, 0);
        ((android.app.ListActivity) activity).getListView().layout(0, 0, 1080, 4000);
        // The measure and layout just above give the list a 1080 by 4000 size, so it creates child
        // rows whose texts can be read.
        return activity;
    }
}
