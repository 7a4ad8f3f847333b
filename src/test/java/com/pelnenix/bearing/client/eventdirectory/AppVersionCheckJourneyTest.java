/*
 * Checks the app version check that runs whenever the directory returns to the front, by changing
 * what the replacement server accepts between visits. serverAccepts writes the thresholds to a
 * file and points a system property at it. comeBack stops and restarts the directory, and
 * dialogStarted watches the app's started activities for the checker's dialog screen, which
 * dialogScreen then builds. The server is started before the journey is created, and the property
 * is cleared in tearDown so a later test does not inherit these thresholds.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.dialog.AppVersionCheckerDialogActivity;
import com.pelnenix.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The app version check, each time the app comes to the front: while the server only advises an
 * update of this release (5.31) the notice shows once; once it no longer supports it, a dialog that
 * cannot be dismissed sends the user to the download page, and comes back each time.
 */
@RunWith(RobolectricTestRunner.class)
public class AppVersionCheckJourneyTest {
    /**
     * Holds the versions files; each serverAccepts call creates a new one, and all are removed
     * after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private EventJourney journey;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        journey = new EventJourney();
    }

    @After
    public void tearDown() {
        // Cleared before the server stops, so later tests in the same JVM never read this test's
        // versions file.
        System.clearProperty("replacement.server.app.versions");
        ReplacementServer.stop();
    }

    @Test
    public void noticeShowsOnceAndUnsupportedBlocksTheApp() throws Exception {
        // Release 5.31 is not below 5.0 but is below 6.0, so it stays supported and a dismissible
        // update notice is expected.
        serverAccepts("5.0", "6.0");
        ActivityController<EventDirectoryController> directory = journey.launch();
        ActivityController<AppVersionCheckerDialogActivity> notice = dialogScreen();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(EventJourney.texts(dialog.getWindow().getDecorView()).containsAll(java.util.Arrays.asList(
                "A new version is available", "Update the app to keep using your events.", "Update", "Not Now")));
        // The negative button is the "Not Now" choice; clicking it is expected to finish the
        // dialog screen.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
        EventJourney.idle();
        assertTrue(notice.get().isFinishing());
        // Destroying the finished screen means any later dialog must come from a new start by the
        // app.
        notice.pause().stop().destroy();

        comeBack(directory);
        // Only absence is checked here, so a short 3 s wait suffices; dialogStarted gives null
        // when nothing starts in time.
        assertNull("the notice shows once", dialogStarted(3000));

        // Now 5.31 is below 6.0 for both thresholds, so the release counts as unsupported.
        serverAccepts("6.0", "6.0");
        comeBack(directory);
        ActivityController<AppVersionCheckerDialogActivity> unsupported = dialogScreen();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Not cancelable and with the negative button gone, the dialog leaves only the download
        // button.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        EventJourney.idle();
        // The positive button is expected to start a VIEW intent carrying the download_url written
        // by serverAccepts.
        Intent download = shadowOf(unsupported.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.pelnenix.appRlu4oSX2JZ", download.getDataString());
        unsupported.pause().stop().destroy();

        comeBack(directory);
        // The unsupported dialog must start again on every return, unlike the notice, which shows
        // once.
        dialogScreen();
        assertFalse("still blocked", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).isCancelable());
    }

    /** What the server accepts of this app from now on: releases below the first are unsupported, below the second advised to update. */
    private void serverAccepts(String unsupportedBelow, String noticeBelow) throws Exception {
        // Writes JSON keyed by the identifier that ends the app's package name, holding both
        // thresholds and the dialog's texts.
        File versions = folder.newFile();
        Files.write(versions.toPath(), ("{\"Rlu4oSX2JZ\": {\"unsupported_below\": \"" + unsupportedBelow + "\", \"notice_below\": \""
                + noticeBelow + "\", \"title\": \"A new version is available\", \"message\": \"Update the app to keep using your events.\","
                + " \"download_url\": \"https://play.google.com/store/apps/details?id=com.pelnenix.appRlu4oSX2JZ\"}}").getBytes(StandardCharsets.UTF_8));
        // Because the property is reset between visits, the check after this call is expected to
        // read the new thresholds.
        System.setProperty("replacement.server.app.versions", versions.getAbsolutePath());
    }

    /** The user leaves the app and comes back to the directory. */
    private static void comeBack(ActivityController<EventDirectoryController> directory) {
        // Pausing and stopping, then idling, leaves the directory fully in the background before
        // it returns.
        directory.pause().stop();
        EventJourney.idle();
        // restart() starts it again too
        directory.restart().resume();
        // Lets the version request and any dialog start run before the caller looks for the
        // dialog.
        EventJourney.idle();
    }

    /** The version check's dialog screen, once the answer has started it. */
    private ActivityController<AppVersionCheckerDialogActivity> dialogScreen() throws Exception {
        Intent started = dialogStarted(10000);
        assertTrue("the version check's dialog", started != null);
        // setup creates, starts and resumes the screen, so its dialog is showing when
        // ShadowDialog.getLatestDialog is read.
        return Robolectric.buildActivity(AppVersionCheckerDialogActivity.class, started).setup();
    }

    /** The intent of the version check's dialog screen if the app starts it within the time, else null. */
    private Intent dialogStarted(long millis) throws Exception {
        // A one-element array lets the lambda record the matching intent across polls.
        final Intent[] found = new Intent[1];
        try {
            EventJourney.waitUntil("the version check's dialog", () -> {
                // Each call consumes an intent, so activities started for other screens are
                // dropped while polling, and the loop stops at the first match.
                for (Intent next = shadowOf(journey.app).getNextStartedActivity(); next != null && found[0] == null;
                        next = shadowOf(journey.app).getNextStartedActivity()) {
                    if (next.getComponent() != null
                            && AppVersionCheckerDialogActivity.class.getName().equals(next.getComponent().getClassName())) {
                        found[0] = next;
                    }
                }
                return found[0] != null;
            }, millis);
        } catch (AssertionError none) {
            return null;
        }
        return found[0];
    }
}
