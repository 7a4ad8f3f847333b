/*
 * Handles the reply to accepting a pending contact. On success it shows a confirmation toast and
 * notifies observers of the selected event's contacts URI so contact lists can requery. On failure
 * it shows the shared pending-contacts error toast.
 */
package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import android.net.Uri;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

class PendingContactAcceptCallback implements HttpClientResultCallback {

    PendingContactAcceptCallback() {
    }

    public void didStartRequest() {
    }

    public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
        Toast.makeText(ApplicationDelegate.getContext(), R.string.notification_pending_contact_accepted, Toast.LENGTH_SHORT).show();

        // The URI uses whichever event is selected when the reply arrives, not the one selected
        // when the request was sent.
        Uri contactsUri = EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "contacts").build();
        ApplicationDelegate.getContext().getContentResolver().notifyChange(contactsUri, null);
    }

    public void didFinishWithError(HubError hubError) {
        Toast.makeText(ApplicationDelegate.getContext(), R.string.contacts_pending_contacts_error_message, Toast.LENGTH_SHORT).show();
    }
}
