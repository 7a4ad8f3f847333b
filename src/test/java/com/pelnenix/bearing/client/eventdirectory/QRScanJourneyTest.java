/*
 * Walks the QR scan screen through four scanned texts, with the event guide open against the local
 * replacement server. Each scan opens the scanner screen by deep link and catches the scanner
 * intent it launches for a result. It then feeds the text back as if the scanner app had returned
 * it. The test reads the choices of the post-scan dialog, taps one, and checks the stored contact,
 * the toasts and the intents the screen starts.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.controller.QRScanController;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * QR scan: from the guide home of the downloaded Harbour Tech Summit, the QR scanner hands
 * off to the scanner app; a MECARD it returns is added as a contact, a link is offered to follow, and
 * any other text shows the scanning error.
 */
@RunWith(RobolectricTestRunner.class)
public class QRScanJourneyTest {
    /**
     * Guide home of the downloaded event, rebuilt for each test; every scan navigates from it.
     */
    private ActivityController<EventGuideController> guide;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        EventJourney journey = new EventJourney();
        guide = journey.openSplash(journey.download(journey.launch(), "Harbour Tech Summit"));
    }

    @After
    public void tearDown() {
        ReplacementServer.stop();
    }

    @Test
    public void scanAddsAContactOffersALinkOrShowsTheError() throws Exception {
        // A MECARD yields the Add as Contact choice: the contact is stored, a toast names it, and
        // the guide restarts with the new contact's detail link as the next URL to open.
        QRScanController scanner = scan("MECARD:N:Nguyen,Tom;EMAIL:tom@nguyen.example.com;;");
        assertEquals(java.util.Arrays.asList("Add as Contact", "Cancel"), choose(scanner, "Add as Contact"));
        assertEquals("tom@nguyen.example.com", Contact.findFirstByCriteria(Contact.class, "last_name = 'Nguyen'").getDisplayEmail());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Tom Nguyen"));
        Intent home = shadowOf(scanner).getNextStartedActivity();
        assertEquals(EventGuideController.class.getName(), EventJourney.resolve(home));
        assertTrue(home.getStringExtra("nx_url_to_open_next").startsWith("nx://detail?tableName=contacts&oid="));
        assertTrue(scanner.isFinishing());

        // An nx deep link is offered as Follow Link and, once chosen, starts an intent for that
        // same link.
        scanner = scan("nx://detail?tableName=people&oid=per-liam-byrne");
        assertEquals(java.util.Arrays.asList("Follow Link", "Cancel"), choose(scanner, "Follow Link"));
        Intent link = shadowOf(scanner).getNextStartedActivity();
        assertEquals("per-liam-byrne", link.getData().getQueryParameter("oid"));

        scanner = scan("https://summit.example.com/");
        assertEquals(java.util.Arrays.asList("Follow Link", "Cancel"), choose(scanner, "Follow Link"));
        // The link is read back from the latest toast by stripping the Details: '...' wrapper with
        // the regex.
        assertEquals("https://summit.example.com/", ShadowToast.getTextOfLatestToast().replaceAll("Details: '(.*)'", "$1"));

        // Text that is neither a MECARD nor a link brings no dialog; the error toast appears and
        // the screen finishes.
        scanner = scan("ticket 4411");
        assertEquals("The code could not be scanned.", ShadowToast.getTextOfLatestToast());
        assertTrue(scanner.isFinishing());
    }

    /** Opens the QR scanner from the guide; the scanner app returns the text, and the screen resumes. */
    private QRScanController scan(String text) {
        ActivityController<QRScanController> screen = EventJourney.navigate(guide.get(),
                "nx://qrScan", QRScanController.class);
        ShadowActivity.IntentForResult scan = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // Pausing, delivering the result and resuming mirrors the screen coming back from the
        // scanner app, so result handling runs in the same order as on a device.
        screen.pause();
        screen.get().onActivityResult(scan.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        screen.resume();
        // Drains the main looper so the post-scan dialog or toast exists before the caller looks
        // for it.
        EventJourney.idle();
        return screen.get();
    }

    /** Taps the choice in the post-scan dialog; returns the choices it showed. */
    private static java.util.List<String> choose(QRScanController scanner, String choice) {
        DialogFragment dialog = (DialogFragment) scanner.getSupportFragmentManager().findFragmentByTag("postScanDialog");
        ListView items = ((AlertDialog) dialog.getDialog()).getListView();
        java.util.List<String> shown = new java.util.ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            shown.add(items.getItemAtPosition(i).toString());
        }
        int row = shown.indexOf(choice);
        // performItemClick needs a row view, which the adapter builds here; the choice must be
        // among those shown, since indexOf gives -1 otherwise.
        items.performItemClick(items.getAdapter().getView(row, null, items), row, row);
        EventJourney.idle();
        return shown;
    }
}
