/*
 * Thin layer between the contact screens and the sync code. Refreshing, accepting and ignoring
 * pass straight to the ContactShareSyncHelper singleton with the caller's callback. shareContact
 * builds a Contact from a stored Attendee, saves it locally and then sends the request, with no
 * callback. The lookup methods read stored rows by oid and build the detail link.
 */
package com.pelnenix.bearing.client.contactsharing;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;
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

    /**
     * Shares the user's contact information with the attendee of the given oid: a local contact
     * for the attendee is saved (accepted for a public profile, requested otherwise) and the share
     * request is sent. Only attendees can be shared with.
     */
    public void shareContact(String tableName, String attendeeOid) {
        // Any other table name, including null, makes the call a silent no-op.
        if (!"attendees".equals(tableName)) {
            return;
        }
        Attendee attendee = SyncObject.findFirstByOid(Attendee.class, attendeeOid);
        if (attendee == null) {
            // An oid with no stored attendee also does nothing, and no request is sent.
            return;
        }
        Contact newContact = DTOMapper.getContact(attendee);
        // Marked shared because the user is the one sending this contact.
        newContact.setSharedOrReceived(Contact.SharedOrReceived.shared);
        // A public attendee's contact is saved as accepted at once; a private one is saved as
        // requested.
        newContact.saveWithStatus(attendee.isPublic() ? Contact.Status.accepted : Contact.Status.requested);
        // Sent after the save, so the helper gets a contact already stored with its status.
        ContactShareSyncHelper.getInstance().sendShareRequest(attendee, newContact);
    }

    /**
     * The detail URL of the contact of the given oid.
     */
    public String getNxUrlForContact(String contactOid) {
        return "nx://detail?tableName=contacts&oid=" + contactOid;
    }

    public Contact getContactByOid(String contactOid) {
        return SyncObject.findFirstByOid(Contact.class, contactOid);
    }

    /**
     * Accepts the pending share request of the given contact.
     */
    public void acceptContact(Contact contact, HttpClientResultCallback callback) {
        ContactShareSyncHelper.getInstance().acceptShareRequest(contact, callback);
    }

    /**
     * Ignores the pending share request of the given contact.
     */
    public void ignoreContact(Contact contact, HttpClientResultCallback callback) {
        ContactShareSyncHelper.getInstance().ignoreShareRequest(contact, callback);
    }
}
