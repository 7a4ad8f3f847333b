/*
 * Both tests call the navigation code directly with literal urls, and no activity is started. The
 * intent test forces a feature flag off through DebugApplicationSettings. Those overrides are
 * static, so tearDown must reset them after every test.
 */
package com.pelnenix.bearing.client.navigation;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.pelnenix.bearing.client.DebugApplicationSettings;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules a url's screen rests on: its navigation type (through UrlMap's short class names), and
 * the intent IntentBuilder makes of an nx url, with flagged-off urls going home.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationRulesTest {

    @After
    public void tearDown() {
        // Left on, the forced-off sponsorship flag could send sponsors urls home in later tests in
        // this JVM.
        DebugApplicationSettings.setOverrideFlags(false);
    }

    @Test
    public void urlTypes() {
        assertEquals(NavigationType.ACTIVITY, NavigationType.typeForUrl("nx://eventDirectory"));
        assertEquals(NavigationType.FRAGMENT, NavigationType.typeForUrl("nx://fullTextSearch"));
        // The feed's fragment is found in its own package.
        assertEquals(NavigationType.FRAGMENT, NavigationType.typeForUrl("nx://eventCompass"));
        assertEquals(NavigationType.MAP_DETAIL, NavigationType.typeForUrl("nx://detail?tableName=maps&oid=map-1"));
        assertEquals(NavigationType.SURVEY, NavigationType.typeForUrl("nx://detail?tableName=surveys&oid=s-1"));
        // Only the path differs from the WEB case below, so the .pdf ending is what makes this
        // https url PDF.
        assertEquals(NavigationType.PDF, NavigationType.typeForUrl("https://example.org/guide.pdf"));
        assertEquals(NavigationType.WEB, NavigationType.typeForUrl("https://example.org/guide"));
        assertEquals(NavigationType.TEL, NavigationType.typeForUrl("tel:5550100"));
        assertEquals(NavigationType.EMAIL, NavigationType.typeForUrl("mailto:info@example.org"));
        assertEquals(NavigationType.INVALID, NavigationType.typeForUrl("nx://noSuchScreen"));
    }

    @Test
    public void nxUrlBecomesAViewIntentOnTheAppSchemeAndFlaggedOffUrlsGoHome() {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(),
                "nx://sponsors?title=Sponsors");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("sponsors", intent.getData().getHost());
        // The nx scheme is swapped for the app's own scheme while the host stays sponsors, and the
        // title query parameter becomes the title extra checked next.
        assertEquals("nxrlu4osx2jz", intent.getData().getScheme());
        assertEquals("Sponsors", intent.getStringExtra("title"));

        DebugApplicationSettings.setOverrideFlags(true);
        DebugApplicationSettings.overrideFeatureFlag("sponsorship", false);
        // With sponsorship forced off, the sponsors url is rerouted to the home host.
        assertEquals("home", new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(),
                "nx://sponsors").getData().getHost());
        // travelData keeps its host under the same override, so only the url that the flag covers
        // goes home.
        assertEquals("travelData", new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(),
                "nx://travelData").getData().getHost());
    }
}
