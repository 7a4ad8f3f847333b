package com.pelnenix.bearing.client.contactsharing;

import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;

/**
 * What the contacts screens ask of contact sharing; the requests go through
 * {@link ContactShareSyncHelper}.
 */
public class ContactSharingHandler {

    /**
     * Fetches the user's received and shared contacts of the selected event into the local
     * database; the delegate hears when that is done.
     */
    public void refreshContacts(HttpClientResultCallback delegate) {
        ContactShareSyncHelper.getInstance().getAllContacts(delegate);
    }
}
