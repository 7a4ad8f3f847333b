/*
 * Loads the selected event's travel data with a TravelDataAsyncTaskLoader and shows it in a fresh
 * TravelDataFragment each time a load finishes. onCreate registers an observer on the attachments
 * uri, starts the attachment fetch and starts loader 0. Any change under that uri restarts the
 * loader, so stored attachments appear once the fetch writes them. onDestroy removes the observer.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.view.activity;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.traveldata.model.ITravelData;
import com.pelnenix.bearing.client.eventguide.traveldata.model.TravelDataAsyncTaskLoader;
import com.pelnenix.bearing.client.eventguide.traveldata.model.TravelDataSet;
import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider;
import com.pelnenix.bearing.client.eventguide.traveldata.network.AttendeeAttachmentService;
import com.pelnenix.bearing.client.eventguide.traveldata.view.fragment.TravelDataFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts TravelDataFragment (nx://travelData, with the travel_data feature on): fetches the
 * logged-in attendee's attachments (AttendeeAttachmentService) and shows the flights, then the
 * hotels, of the stored travel data with its last update, again each time the attachments change.
 */
public class TravelDataActivity extends GuideActivity implements LoaderManager.LoaderCallbacks<TravelDataSet> {

    /**
     * The Handler is made with the activity on the main thread, so onChange runs there, where the
     * loader manager may be used.
     */
    private final ContentObserver attachmentsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            getSupportLoaderManager().restartLoader(0, null, TravelDataActivity.this);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String eventOid = Event.getSelectedEventOid();
        // Registered before the fetch starts so none of its changes are missed. The true flag also
        // reports changes to uris below this one.
        getContentResolver().registerContentObserver(AttachmentsContentProvider.getUri(eventOid).build(), true, attachmentsObserver);
        AttendeeAttachmentService.fetchAttendeeAttachments(this, eventOid);
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(attachmentsObserver);
        super.onDestroy();
    }

    @Override
    public Loader<TravelDataSet> onCreateLoader(int id, Bundle args) {
        // The event is read again on every restart, so a reload follows whichever event is
        // selected at that time.
        return new TravelDataAsyncTaskLoader(this, Event.getSelectedEventOid());
    }

    @Override
    public void onLoadFinished(Loader<TravelDataSet> loader, TravelDataSet data) {
        // Flights come first, then hotels. A null list adds nothing, so with neither list the
        // fragment gets an empty list.
        List<ITravelData> items = new ArrayList<>();
        if (data.getFlights() != null) {
            items.addAll(data.getFlights());
        }
        if (data.getHotels() != null) {
            items.addAll(data.getHotels());
        }
        // Uses commitAllowingStateLoss because a load may finish after the activity saved its
        // state, where commit would throw.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, TravelDataFragment.newInstance(items, data.getLastUpdatedAt()))
                .commitAllowingStateLoss();
    }

    @Override
    public void onLoaderReset(Loader<TravelDataSet> loader) {
    }
}
