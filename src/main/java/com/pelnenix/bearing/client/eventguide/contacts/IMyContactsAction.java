/*
 * Receiver of My Contacts taps; each method gets the Context to act from, the detail one also the
 * contact oid.
 */
package com.pelnenix.bearing.client.eventguide.contacts;

import android.content.Context;

/**
 * What a tap in the My Contacts list asks for: the pending contacts list or a contact's detail.
 */
public interface IMyContactsAction {

    void openPendingContactsList(Context context);

    void openContactDetail(Context context, String contactOid);
}
