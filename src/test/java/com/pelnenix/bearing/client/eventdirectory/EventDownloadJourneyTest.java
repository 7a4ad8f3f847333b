/*
 * Plays the event directory from the launcher the way a user does: downloading and opening events,
 * unlocking a locked one, removing events, and following links into events. Each test starts the
 * replacement server and builds an EventJourney helper. It then drives real activities with
 * Robolectric and checks the local Event rows, the database files and the preferences afterwards.
 * Work that runs in the background is awaited with EventJourney.waitUntil and a time limit.
 * Activities that the app starts are taken from the started intents and built explicitly, so each
 * step of the screen chain is asserted in order. Broadcasts are handed to the receiver that the
 * manifest declares, through deliver.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.GlobalNavigationReceiver;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDeletionConfirmDialog;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity;
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRelatedPathHelper;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.CheckEventAccessDialog;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.MigrationSpec;
import com.pelnenix.server.ReplacementServer;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * From the launcher as a user goes: download an event, open a downloaded one,
 * a locked event's password, remove an event, links that open an event. The replacement server answers.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDownloadJourneyTest {
    /**
     * Oid of the summit event; the database path, the event folder and the preferences key of the
     * password are all derived from it.
     */
    private static final String SUMMIT = "hrbrtch5mt";

    /**
     * Rebuilt in setUp for each test, and replaced inside a test that needs a journey built
     * differently.
     */
    private EventJourney journey;

    @Before
    public void setUp() throws Exception {
        // The directory listing, the downloads and the password checks all call the replacement
        // server, so it runs for the whole test.
        ReplacementServer.start();
        journey = new EventJourney();
    }

    @After
    public void tearDown() {
        ReplacementServer.stop();
    }

    /** On a device where the app has yet to be allowed to write to storage: the user allows it. */
    @Test
    public void downloadButtonDownloadsTheEventAndOpensIt() throws Exception {
        // Built with false, so the download must first trigger the storage permission request that
        // askedForStorage records.
        journey = new EventJourney(false);
        ActivityController<EventDirectoryController> directory = journey.launch();
        Intent splash = journey.download(directory, "Harbour Tech Summit");
        assertTrue(journey.askedForStorage);
        // The Event row is re-read from the directory database after the download, so isDownloaded
        // reflects what the download stored.
        Event event = Event.findFirstByOid(Event.class, SUMMIT);
        assertTrue(event.isDownloaded());
        // The event's database file exists at the path derived from its oid.
        assertTrue(new File(DatabaseHelper.getEventDBFullPathForOid(SUMMIT)).isFile());

        ActivityController<EventGuideController> guide = journey.openSplash(splash);
        // A guide that finished at once would mean the event failed to open.
        assertFalse(guide.get().isFinishing());
        assertEquals(SUMMIT, Event.getSelectedEventOid());
        // The guide is stopped before returning, as leaving it would, so that the directory
        // resumes.
        guide.pause().stop();

        EventJourney.backTo(directory);
        // Back in the directory, the same row now offers Open instead of Download.
        assertEquals("Open", EventJourney.buttonText(journey.row(EventJourney.currentList(directory.get()), "Harbour Tech Summit")));
    }

    @Test
    public void openButtonMigratesTheDownloadedEventAndOpensItsGuide() throws Exception {
        ActivityController<EventDirectoryController> directory = journey.launch();
        journey.download(directory, "Harbour Tech Summit");
        EventJourney.backTo(directory);

        View row = journey.row(EventJourney.currentList(directory.get()), "Harbour Tech Summit");
        assertEquals("Open", EventJourney.buttonText(row));
        // Tapping Open on a downloaded event starts EventOpeningActivity, not the splash directly.
        Intent opening = journey.tapButton(directory.get(), row);
        EventJourney.assertStarts(EventOpeningActivity.class, opening);
        // The directory is stopped, as it would be when the next screen covers it.
        directory.pause().stop();
        ActivityController<EventOpeningActivity> openingScreen = Robolectric.buildActivity(EventOpeningActivity.class, opening).setup();
        // The opening screen migrates in the background before it starts the splash, so the next
        // started activity is awaited with a limit of 30000.
        Intent splash = journey.waitForNextActivity(openingScreen.get(), 30000);
        EventJourney.assertStarts(SplashController.class, splash);
        // The opening screen finishes itself once it hands over to the splash.
        assertTrue(openingScreen.get().isFinishing());

        ActivityController<EventGuideController> guide = journey.openSplash(splash);
        assertFalse(guide.get().isFinishing());
        assertEquals(SUMMIT, Event.getSelectedEventOid());

        // The server's database is at the app's schema version, and the app's own (native) scripts ran
        // at the download: an opening has no script left to run.
        assertEquals(Arrays.asList(), new EventDatabaseMigrationUtility(journey.app, SUMMIT,
                new MigrationSpec.EventSchemaSpec()).getMigrationScriptsToRun());
        assertEquals(Arrays.asList(), new EventDatabaseMigrationUtility(journey.app, SUMMIT,
                new MigrationSpec.NativeSpec()).getMigrationScriptsToRun());
    }

    @Test
    public void lockedEventAsksForItsPasswordRefusesAWrongOneAndDownloadsWithTheRightOne() throws Exception {
        ActivityController<EventDirectoryController> directory = journey.launch();
        final Fragment list = EventJourney.currentList(directory.get());
        View row = journey.row(list, "Spring Product Forum");
        View button = row.findViewById(R.id.event_action_button);
        // Uses the row's action button when the row has one and otherwise its content view; either
        // one must accept the click.
        assertTrue((button != null ? button : row.findViewById(R.id.content_view)).performClick());
        EventJourney.idle();
        // The password dialog is a fragment, so it is found among the list's fragments rather than
        // by a tag.
        final CheckEventAccessDialog dialog = findAccessDialog(list);
        assertNotNull("the locked event asks for its password", dialog);

        ((EditText) dialog.getDialog().findViewById(R.id.check_event_access_password)).setText("guess");
        // The wrong password goes to the server, whose refusal arrives in the background.
        EventJourney.pressPositive(dialog.getDialog());
        final TextView error = (TextView) dialog.getDialog().findViewById(R.id.check_event_access_error);
        // The refusal shows as the error view becoming visible, with a limit of 20000.
        EventJourney.waitUntil("the refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return error.getVisibility() == View.VISIBLE;
            }
        }, 20000);
        assertEquals(journey.app.getString(R.string.check_event_access_wrong_password), error.getText().toString());
        // After a refusal no screen has been started.
        assertEquals(null, EventJourney.nextAppScreen(directory.get()));

        ((EditText) dialog.getDialog().findViewById(R.id.check_event_access_password)).setText("forum-guest");
        EventJourney.pressPositive(dialog.getDialog());
        // One-slot array, so that the anonymous Callable can hand back the intent it found.
        final Intent[] downloading = new Intent[1];
        EventJourney.waitUntil("the download screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reads from the list's activity, which is the directory activity shown above the
                // list.
                downloading[0] = EventJourney.nextAppScreen(list.getActivity());
                return downloading[0] != null;
            }
        }, 20000);
        EventJourney.assertStarts(EventDownloadingActivity.class, downloading[0]);
        // The download screen receives the directory info URL with the event secret as a query
        // parameter, which is how the password reaches the download.
        assertTrue(downloading[0].getStringExtra("directoryInfoUrl").contains("event_secret="));

        journey.runDownload(directory, downloading[0]);
        Event event = Event.findFirstByOid(Event.class, "sprngfrm42");
        assertTrue(event.isDownloaded());
        // The downloaded event keeps a secret that is neither null nor empty.
        assertFalse(event.getEventSecret() == null || event.getEventSecret().isEmpty());
    }

    @Test
    public void removingAnEventDeletesItsFilesDatabaseAndKey() throws Exception {
        ActivityController<EventDirectoryController> directory = journey.launch();
        journey.download(directory, "Harbour Tech Summit");
        // Kept before removal so that the file can be checked afterwards.
        final String databasePath = DatabaseHelper.getEventDBFullPathForOid(SUMMIT);
        assertTrue(new File(databasePath).isFile());
        EventJourney.backTo(directory);

        final Fragment list = EventJourney.currentList(directory.get());
        View row = journey.row(list, "Harbour Tech Summit");
        assertEquals("Open", EventJourney.buttonText(row));
        // The swipe uncovers the row's delete action, which the user taps.
        assertTrue(row.findViewById(R.id.action_delete).performClick());
        EventJourney.idle();
        // The confirmation is found by its TAG among the list's fragments.
        EventDeletionConfirmDialog confirm = (EventDeletionConfirmDialog)
                list.getFragmentManager().findFragmentByTag(EventDeletionConfirmDialog.TAG);
        assertNotNull("removal asks for confirmation", confirm);
        EventJourney.pressPositive(confirm.getDialog());

        // The removal runs in the background; the row offers Download again once it has finished.
        EventJourney.waitUntil("the row to offer Download", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Both conditions must hold, so that the loop waits until the whole removal has
                // finished and not only the label change.
                return "Download".equals(EventJourney.buttonText(journey.row(list, "Harbour Tech Summit")))
                        && "".equals(PreferencesHelper.getDbEncryptedPassword(SUMMIT));
            }
        }, 20000);
        Event event = Event.findFirstByOid(Event.class, SUMMIT);
        assertFalse(event.isDownloaded());
        assertFalse(new File(databasePath).exists());
        // The event's folder of downloaded files is gone too, not only its database.
        assertFalse(new File(EventRelatedPathHelper.getEventFolder(SUMMIT)).exists());
        // The preferences no longer hold an encrypted password for the event's key.
        assertEquals("", PreferencesHelper.getDbEncryptedPassword(SUMMIT));
    }

    /** A hidden event found by its short code and downloaded, once removed it leaves the list. */
    @Test
    public void removingAHiddenEventTakesItOffTheList() throws Exception {
        ActivityController<EventDirectoryController> directory = journey.launch();
        // A hidden event is not listed, so it is reached through the directory's search.
        directory.get().findViewById(R.id.directory_search_landing_btn).performClick();
        EventJourney.idle();
        // Submits the short code as the search query, so that the hidden event becomes a row that
        // can be downloaded.
        EventJourney.findView(directory.get().getWindow().getDecorView(), android.support.v7.widget.SearchView.class)
                .setQuery("RSK-CREW", true);
        journey.download(directory, "Riverside Sales Kickoff");
        EventJourney.backTo(directory);

        final Fragment list = EventJourney.currentList(directory.get());
        View row = journey.row(list, "Riverside Sales Kickoff");
        assertEquals("Open", EventJourney.buttonText(row));
        assertTrue(row.findViewById(R.id.action_delete).performClick());
        EventJourney.idle();
        EventJourney.pressPositive(((EventDeletionConfirmDialog)
                list.getFragmentManager().findFragmentByTag(EventDeletionConfirmDialog.TAG)).getDialog());

        EventJourney.waitUntil("the hidden event to leave the list", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The recycler is measured and laid out again on each poll, so its children show
                // the current adapter contents before the texts are read.
                View recycler = EventJourney.findRecycler(list.getView());
                recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
                recycler.layout(0, 0, 1080, 4000);
                // Unlike a listed event, whose row returns to Download, a removed hidden event
                // drops out of the list entirely.
                return !EventJourney.texts(recycler).contains("Riverside Sales Kickoff");
            }
        }, 20000);
        // The Event row remains in the directory database but is no longer marked as downloaded.
        assertFalse(Event.findFirstByOid(Event.class, "rvrsdk1ckf").isDownloaded());
    }

    /** The directory's link: {@code nxrlu4osx2jz://eventDirectory?event_oid=E} opens the downloaded event. */
    @Test
    public void directoryLinkWithAnEventOidOpensThatEvent() throws Exception {
        ActivityController<EventDirectoryController> directory = journey.launch();
        journey.download(directory, "Harbour Tech Summit");
        // Destroying the directory makes the link start a new directory activity, as a link from
        // outside the app would.
        directory.destroy();

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("nxrlu4osx2jz://eventDirectory?event_oid=" + SUMMIT));
        // Limited to this app's package, so the link resolves only against this app's own intent
        // filters.
        link.setPackage(journey.app.getPackageName());
        ResolveInfo handler = journey.app.getPackageManager().resolveActivity(link, 0);
        // The link's scheme and host must resolve to EventDirectoryController.
        assertEquals(EventDirectoryController.class.getName(), handler.activityInfo.name);
        link.setClassName(journey.app, handler.activityInfo.name);
        ActivityController<EventDirectoryController> linked = Robolectric.buildActivity(EventDirectoryController.class, link).setup();
        // The linked directory starts the splash of the downloaded event and finishes itself,
        // without the user choosing anything.
        Intent splash = journey.waitForNextActivity(linked.get(), 20000);
        EventJourney.assertStarts(SplashController.class, splash);
        assertTrue(linked.get().isFinishing());
        ActivityController<EventGuideController> guide = journey.openSplash(splash);
        assertFalse(guide.get().isFinishing());
        assertEquals(SUMMIT, Event.getSelectedEventOid());
    }

    /**
     * The global links: a {@code cc://<guide>/<app>/<event>/<section>} VIEW broadcast opens the
     * downloaded event's guide on that section; an event that is not downloaded is left alone.
     */
    @Test
    public void globalNavigationLinkOpensTheDownloadedEventOnItsSection() throws Exception {
        ActivityController<EventDirectoryController> directory = journey.launch();
        journey.download(directory, "Harbour Tech Summit");
        // Takes the screen that the download started, so that the next read reports only what a
        // delivered link starts.
        EventJourney.nextAppScreen(directory.get());

        // The event of this oid is not downloaded in this test, so its link must start nothing.
        Uri notDownloaded = GlobalNavigationReceiver.generateGlobalNavigationUri(Uri.parse("nx://schedule"), "nrthwnd7pd");
        deliver(new Intent(Intent.ACTION_VIEW, notDownloaded));
        assertEquals(null, EventJourney.nextAppScreen(directory.get()));

        Uri link = GlobalNavigationReceiver.generateGlobalNavigationUri(Uri.parse("nx://schedule?day=2"), SUMMIT);
        // The generated wrapper uses the cc scheme, whatever the wrapped link's scheme is.
        assertEquals("cc", link.getScheme());
        deliver(new Intent(Intent.ACTION_VIEW, link));
        Intent guide = EventJourney.nextAppScreen(directory.get());
        assertNotNull("the link opens the guide", guide);
        EventJourney.assertStarts(EventGuideController.class, guide);
        assertEquals("nx://schedule?day=2", guide.getStringExtra("nx_url_to_open_next"));
        assertEquals(SUMMIT, guide.getStringExtra("eventOid"));
        // The guide started by the link is built and must open the summit and select it.
        ActivityController<EventGuideController> guideScreen = Robolectric.buildActivity(EventGuideController.class, guide).setup();
        EventJourney.idle();
        assertFalse(guideScreen.get().isFinishing());
        assertEquals(SUMMIT, Event.getSelectedEventOid());
    }

    /**
     * After the Summit was opened, the directory's link into the Spring Product Forum opens its
     * guide under its own name, and so does a cc link into Northwind Partner Days.
     */
    @Test
    public void linksOpenTheLinkedEventUnderItsOwnName() throws Exception {
        ActivityController<EventDirectoryController> directory = journey.launch();
        // The locked forum is downloaded with its password, and the partner days event without
        // one, before the summit is opened last.
        journey.downloadLocked(directory, "Spring Product Forum", "forum-guest");
        EventJourney.backTo(directory);
        journey.download(directory, "Northwind Partner Days");
        EventJourney.backTo(directory);
        // The guide's title is the name of the event that it opened.
        assertEquals("Harbour Tech Summit", journey.openSplash(journey.download(directory, "Harbour Tech Summit")).get().getTitle().toString());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("nxrlu4osx2jz://eventDirectory?event_oid=sprngfrm42"));
        link.setPackage(journey.app.getPackageName());
        // EventJourney.resolve gives the class that handles the link, which then makes the intent
        // explicit.
        link.setClassName(journey.app, EventJourney.resolve(link));
        ActivityController<EventDirectoryController> linked = Robolectric.buildActivity(EventDirectoryController.class, link).setup();
        ActivityController<EventGuideController> spring = journey.openSplash(journey.waitForNextActivity(linked.get(), 20000));
        // Although the summit was the last event opened, the linked forum's guide takes the
        // forum's own name.
        assertEquals("Spring Product Forum", spring.get().getTitle().toString());

        // A null link opens the event without naming a section.
        deliver(new Intent(Intent.ACTION_VIEW, GlobalNavigationReceiver.generateGlobalNavigationUri(null, "nrthwnd7pd")));
        // The guide is started from within the open forum guide, and the resulting screen is
        // titled with the partner days event's name.
        Intent guide = EventJourney.nextAppScreen(spring.get());
        EventJourney.assertStarts(EventGuideController.class, guide);
        assertEquals("Northwind Partner Days", Robolectric.buildActivity(EventGuideController.class, guide).setup().get().getTitle().toString());
    }

    /**
     * Delivers a broadcast as Android delivers the implicit broadcasts of an app that targets SDK 25
     * (the beacon notification's pending intent): to the receivers its manifest declares for it.
     */
    private void deliver(Intent broadcast) throws Exception {
        // The manifest's receivers are resolved for the intent's action and data, and exactly one
        // must match.
        List<ResolveInfo> receivers = journey.app.getPackageManager().queryBroadcastReceivers(broadcast, 0);
        assertEquals(1, receivers.size());
        // That single receiver must be GlobalNavigationReceiver.
        assertEquals(GlobalNavigationReceiver.class.getName(), receivers.get(0).activityInfo.name);
        ((android.content.BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance())
                .onReceive(journey.app, broadcast);
        // Runs what onReceive posted, such as starting the guide, before the caller checks the
        // next screen.
        EventJourney.idle();
    }

    private static CheckEventAccessDialog findAccessDialog(Fragment list) {
        // Returns the first CheckEventAccessDialog registered with the list's fragment manager, or
        // null when the dialog was never shown.
        for (Fragment fragment : list.getFragmentManager().getFragments()) {
            if (fragment instanceof CheckEventAccessDialog) {
                return (CheckEventAccessDialog) fragment;
            }
        }
        return null;
    }
}
