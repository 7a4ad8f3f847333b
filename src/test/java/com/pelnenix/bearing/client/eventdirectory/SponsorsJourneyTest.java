package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.sponsors.SponsorsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/**
 * Sponsors, from the guide home of the downloaded Harbour Tech Summit: nx://sponsors lists the
 * sponsoring exhibitors under their levels, and a sponsor opens its exhibitor's page.
 */
@RunWith(RobolectricTestRunner.class)
public class SponsorsJourneyTest extends SummitJourney {
    @Test
    public void listsSponsorsByLevelAndOpensOne() throws Exception {
        ActivityController<SponsorsActivity> sponsors = EventJourney.navigate(guide.get(),
                "nx://sponsors", SponsorsActivity.class);

        final View container = sponsors.get().findViewById(R.id.container);
        // The list fills asynchronously after the screen opens, so the test waits for one
        // sponsor's name before the exact comparison. Without the wait it could compare an empty
        // or half-filled list.
        EventJourney.waitUntil("the sponsors", () -> texts(container).contains("Tidewater Cloud"), 10000);
        // Each level header comes before its sponsors, and each sponsor is followed by its
        // location text: Gold, Tidewater Cloud, Expo Floor, then Silver and its sponsor.
        assertEquals(Arrays.asList("Gold", "Tidewater Cloud", "Expo Floor", "Silver", "Lighthouse Analytics", "Expo Floor"),
                texts(container));

        EventJourney.click(container, "Lighthouse Analytics");
        // Robolectric records started activities instead of launching them, so the tap's intent is
        // read back from the shadow.
        Intent page = shadowOf(sponsors.get()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), EventJourney.resolve(page));
        assertEquals("nxrlu4osx2jz://detail?tableName=organizations&oid=org-lighthouse", page.getDataString());
    }

    /** The texts of the list, laid out tall enough to hold every row. */
    private static List<String> texts(View container) {
        RecyclerView list = EventJourney.findRecycler(container);
        // A RecyclerView only binds the rows that fit its laid-out height, so the list is given
        // 1080 by 4000 pixels before its texts are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return EventJourney.texts(container);
    }
}
