/*
 * Drives the lead scanner end to end against ReplacementServer. setUp starts the server, opens the
 * summit's guide as the sample user "dev", and waits until that user has a lead submit URL. Each
 * scan opens the scanner screen and hands it a scan result, as the barcode app would return one.
 * It then runs the upload service that the screen started, on a worker thread, until that thread
 * ends. The test then reads what the server stored and opens the leads list to see both codes
 * listed. The server must be started before the guide opens, and tearDown stops it after each
 * test.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pelnenix.bearing.client.eventguide.controller.CustomListActivity;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.controller.LeadScanController;
import com.pelnenix.bearing.client.leadscanning.ScansUploadingService;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.server.ReplacementServer;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Lead scanning: from the guide home of the downloaded Harbour Tech Summit, Dev, who gathers
 * leads for Tidewater Cloud, scans Ben's badge and a code no badge has; the upload service sends them,
 * the server knows Ben's, and the leads list shows Ben by name and the unknown code as scanned.
 */
@RunWith(RobolectricTestRunner.class)
public class LeadScanJourneyTest {
    /**
     * Key under which ReplacementServer keeps this summit's records; passed with "leads" to read
     * what the uploads sent.
     */
    private static final String SUMMIT = "hrbrtch5mt";
    private ActivityController<EventGuideController> guide;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        guide = new EventJourney().openSummitAs("dev");
        // Scanning depends on the user's lead role. Polling up to 15 s for a non-null lead submit
        // URL keeps the first scan from running before the login has delivered it.
        EventJourney.waitUntil("Dev's lead gatherer role", () -> User.getInstance().getLeadSubmitUrl() != null, 15000);
    }

    @After
    public void tearDown() {
        ReplacementServer.stop();
    }

    @Test
    public void scannedBadgesBecomeLeadsThatAreUploadedAndListed() throws Exception {
        scan("HTS-0002");
        // Checked after the first scan only, because after the second scan the latest toast would
        // be that scan's.
        assertEquals("Lead added.", ShadowToast.getTextOfLatestToast());
        scan("HTS-9999");
        // The wait asks for exactly one stored lead. Of the two codes scanned, only the badge code
        // is expected to be stored, so get(0) below is that lead.
        EventJourney.waitUntil("Ben's lead on the server", () -> ReplacementServer.stored(SUMMIT, "leads").size() == 1, 15000);
        List<Map<String, Object>> leads = ReplacementServer.stored(SUMMIT, "leads");
        assertEquals("HTS-0002", leads.get(0).get("raw_data"));
        assertEquals("dev", leads.get(0).get("ident"));

        CustomListActivity list = EventJourney.navigate(guide.get(), "nx://leadsList", CustomListActivity.class).get();
        EventJourney.waitUntil("the leads", () -> EventJourney.listTexts(list).contains("Ben Larsen"), 10000);
        // The list texts serve as the failure message, so a missing row shows what was listed
        // instead.
        assertTrue(EventJourney.listTexts(list).toString(), EventJourney.listTexts(list).contains("HTS-9999") && EventJourney.listTexts(list).contains("Harbour Labs")
                && EventJourney.listTexts(list).contains("Uploaded"));
    }

    /**
     * Opens the lead scanner from the guide; the scanner app returns the code, and the upload service
     * the scanner starts runs.
     */
    private void scan(String code) throws Exception {
        ActivityController<LeadScanController> screen = EventJourney.navigate(guide.get(),
                "nx://leadScanner", LeadScanController.class);
        ShadowActivity.IntentForResult scanner = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scanner.intent.getAction());
        // Pausing first puts the screen in the state it has while the scanner app is in front,
        // before the result arrives.
        screen.pause();
        // Answers under the request code the screen used, with the extras a scanner app sets: the
        // scanned text and its format.
        screen.get().onActivityResult(scanner.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        EventJourney.idle();
        Intent upload = shadowOf(screen.get()).getNextStartedService();
        // The screen may start other services as well. Each call takes the next started service,
        // so the loop skips ahead to the upload service's intent.
        while (!ScansUploadingService.class.getName().equals(upload.getComponent().getClassName())) {
            upload = shadowOf(screen.get()).getNextStartedService();
        }
        final Intent started = upload;
        // buildIntentService only creates the service and does not run onHandleIntent, so that
        // method is called below.
        ScansUploadingService service = Robolectric.buildIntentService(ScansUploadingService.class, started).create().get();
        // The service waits for the server's answer, which Volley hands over on the main thread.
        Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, started)));
        worker.start();
        // Waits up to 20 s for the worker thread to end, which marks the upload as finished; the
        // test thread stays free in the meantime.
        EventJourney.waitUntil("the upload", () -> !worker.isAlive(), 20000);
    }
}
