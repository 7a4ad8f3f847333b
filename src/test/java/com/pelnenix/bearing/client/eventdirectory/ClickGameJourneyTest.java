/*
 * Takes the harbour-selfie click challenge as the logged-in user prepared by SummitJourney, whose
 * guide field this test uses. The test taps Take a photo and answers the chooser with a small JPEG
 * written to the cache. It then submits the photo and waits for the confirming toast. Finally it
 * checks the newest photo stored on ReplacementServer.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.controller.ClickGameController;
import com.pelnenix.server.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The click game (nx://click/&lt;short name&gt;) of the downloaded Harbour Tech Summit, for Ada,
 * logged in: a photo taken for the challenge is submitted and reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ClickGameJourneyTest extends SummitJourney {
    /**
     * Event id under which ReplacementServer stores the submitted photos.
     */
    private static final String EVENT = "hrbrtch5mt";

    @Test
    public void submitsAPhotoForTheChallenge() throws Exception {
        ActivityController<ClickGameController> click = EventJourney.navigate(guide.get(),
                "nx://click/harbour-selfie", ClickGameController.class);
        View screen = click.get().findViewById(R.id.container);

        EventJourney.click(screen, "Take a photo");
        // The photo button starts a chooser for a result; the test answers that same intent rather
        // than launching any app.
        ShadowActivity.IntentForResult chooser = shadowOf(click.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        File picked = new File(click.get().getCacheDir(), "selfie.jpg");
        // A blank 64 by 48 RGB image written as JPEG, so the picked file is a valid image.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", picked);
        // RESULT_OK with a file URI as data plays a successful pick of that file.
        shadowOf(click.get()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        EventJourney.idle();
        EventJourney.click(screen, "Submit photo");

        // Polls the latest toast for up to 20 seconds, because the upload finishes after the tap
        // returns.
        EventJourney.waitUntil("the submission confirmed", () -> "Photo submitted".equals(ShadowToast.getTextOfLatestToast()), 20000);
        List<Map<String, Object>> photos = ReplacementServer.stored(EVENT, "photos");
        // The newest stored photo is the last in the list, so photos stored earlier in the run do
        // not affect the check.
        assertEquals("harbour-selfie", photos.get(photos.size() - 1).get("click_short_name"));
        assertTrue("the file was uploaded", photos.get(photos.size() - 1).containsKey("uploaded_bytes"));
    }
}
