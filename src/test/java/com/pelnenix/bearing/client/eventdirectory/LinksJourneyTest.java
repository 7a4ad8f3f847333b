/*
 * Checks how the guide opens links, using the opened guide that SummitJourney provides. A web URL
 * is handed on once the shadow package manager knows a browser for it, and the test reads the
 * intent that was started. A session detail is opened next and its document row tapped. The test
 * then waits for the viewer intent and checks its type, provider authority, read grant and file
 * path.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Links, from the guide home of the downloaded Harbour Tech Summit: a web link opens in the device's
 * browser, and a session's PDF document is downloaded and handed to a PDF viewer through the app's
 * FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksJourneyTest extends SummitJourney {
    @Test
    public void opensAWebLinkAndAPdfDocument() throws Exception {
        // The device has a browser.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://summit.example.com/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        // Without a ResolveInfo for this exact intent, the shadow package manager finds no
        // activity that can show the web URL.
        shadowOf(guide.get().getPackageManager()).addResolveInfoForIntent(web, browser);
        guide.get().navigateToLaunchItem("https://summit.example.com/", null);
        EventJourney.idle();
        // getNextStartedActivity consumes the intent it returns, so each started intent can be
        // read only once.
        Intent opened = shadowOf(guide.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://summit.example.com/", opened.getDataString());

        final ActivityController<DetailActivity> session = EventJourney.navigate(guide.get(),
                "nx://detail?tableName=activities&oid=act-scaling-pipelines", DetailActivity.class);
        EventJourney.waitUntil("the session's documents", () -> {
            RecyclerView list = EventJourney.detailList(session.get());
            return list != null && EventJourney.texts(list).contains("Slides of the talk");
        }, 10000);
        EventJourney.click(EventJourney.detailList(session.get()), "Slides of the talk");
        // A lambda cannot assign a local variable, so this one-element array keeps the intent
        // found on the polling call that succeeds. Asking again would return the next started
        // intent, not this one.
        final Intent[] viewer = new Intent[1];
        EventJourney.waitUntil("the PDF viewer", () -> (viewer[0] = shadowOf(session.get()).getNextStartedActivity()) != null, 10000);
        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        assertEquals("application/pdf", viewer[0].getType());
        // The authority is the app package followed by ".file.provider", so the viewer reads the
        // file through the FileProvider and not through a raw file path.
        assertEquals("com.pelnenix.appRlu4oSX2JZ.file.provider", viewer[0].getData().getAuthority());
        // The viewer can read the content URI only if the intent grants read permission; the mask
        // is non-zero exactly when that flag bit is set.
        assertTrue((viewer[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The path places the downloaded document under the provider's event_assets_internal root,
        // in the summit's docs folder.
        assertEquals("/event_assets_internal/events/hrbrtch5mt/docs/pipeline-slides.pdf", viewer[0].getData().getPath());
    }
}
