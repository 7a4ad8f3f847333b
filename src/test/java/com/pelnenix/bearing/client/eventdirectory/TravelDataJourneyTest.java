package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.traveldata.network.AttendeeAttachmentService;
import com.pelnenix.bearing.client.eventguide.traveldata.view.activity.TravelDataActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Travel data, from the guide home of the Harbour Tech Summit opened by the attendee Ada: nx://travelData
 * fetches her attachments and shows her flights in order, then her hotel, and the time of the last update.
 */
@RunWith(RobolectricTestRunner.class)
public class TravelDataJourneyTest extends SummitJourney {
    @Test
    public void showsTheAttendeesFlightsAndHotelWithTheLastUpdate() throws Exception {
        ActivityController<TravelDataActivity> travel = EventJourney.navigate(guide.get(),
                "nx://travelData", TravelDataActivity.class);
        // The fetch the screen asks for, run as Android runs the service.
        Intent fetch;
        // Skips other started services until the attachment fetch turns up.
        do {
            fetch = shadowOf(travel.get()).getNextStartedService();
        } while (!AttendeeAttachmentService.class.getName().equals(fetch.getComponent().getClassName()));
        // Robolectric does not run started services, so the service is built from the same intent,
        // created, and sent one start command with flags 0 and start id 1.
        Robolectric.buildService(AttendeeAttachmentService.class, fetch).create().startCommand(0, 1);

        final View container = travel.get().findViewById(R.id.container);
        EventJourney.waitUntil("Ada's travel data", () -> texts(container).contains("Harbourview Hotel"), 20000);
        List<String> texts = texts(container);
        // The last text in the list must be the update time, starting with "Updated ".
        assertTrue(texts.toString(), texts.get(texts.size() - 1).startsWith("Updated "));
        int outbound = texts.indexOf("BA 412");
        int inbound = texts.indexOf("BA 417");
        int hotel = texts.indexOf("Harbourview Hotel");
        // The outbound flight must come after at least one text, the return flight after it, and
        // the hotel after both.
        assertTrue(texts.toString(), 0 < outbound && outbound < inbound && inbound < hotel);
        // Each value follows its label in the text order, so the entry after a label is its value.
        assertEquals("Chicago O'Hare (ORD)", texts.get(texts.indexOf("Departing From") + 1));
        assertEquals("14C", texts.get(texts.indexOf("Seat Number") + 1));
    }

    /** The texts of the list, laid out tall enough to hold every row. */
    private static List<String> texts(View container) {
        RecyclerView list = EventJourney.findRecycler(container);
        // The list may not exist before the data arrives; the texts are then read without a
        // layout.
        if (list != null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 20000);
        }
        return EventJourney.texts(container);
    }
}
