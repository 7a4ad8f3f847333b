/*
 * Sends contact-sharing requests to the server and fetches the user's contacts, using one
 * CompassHubHandler held by a lazily created singleton. The share, accept and ignore methods each
 * run only when the user is authenticated. Each one builds a URL from a sharing URL type plus an
 * ID path segment and passes a Contact to the handler, which reports back through an
 * HttpClientResultCallback. After a share failure that is not an offline device, the locally
 * created Contact is deleted. Ignore deletes the local Contact as soon as the update has been
 * handed to the handler.
 */
package com.pelnenix.bearing.client.contactsharing;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ContactSync;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.IContact;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;

public class ContactShareSyncHelper {

    /**
     * Created on the first getInstance call. The constructor is public, so other instances, each
     * with its own handler, can also be made.
     */
    private static ContactShareSyncHelper _instance;
    private CompassHubHandler handler;

    private static final String TAG = ContactShareSyncHelper.class.getSimpleName();

    public ContactShareSyncHelper() {

        this.handler = new CompassHubHandler();
    }

    /**
     * Synchronized so that two threads making the first call at the same time cannot each create a
     * separate instance.
     */
    public static synchronized ContactShareSyncHelper getInstance() {

        if(_instance == null) {
            _instance = new ContactShareSyncHelper();
        }
        return _instance;
    }

    /**
     * Gets a list of all IContact objects(Contact or Attendee) from the server for the current user
     */
    public void getAllContacts(HttpClientResultCallback delegate)
    {
        // Pre-condition check for a currently selected event
        if(Event.getSelectedEvent() != null)
        {
            // Runs asynchronously. When no event is selected, nothing runs and the delegate is
            // never called back.
            new ContactSync.ContactsFetchAsync(delegate).execute();
        }
    }

    protected void sendShareRequest(IContact contactToFetch, final Contact newContact) {

        if(AuthenticationHelper.isAuthenticated()) {

            final CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_SHARE_CONTACT_URL);
            // The target's contact ID becomes the last path segment. contactToFetch must be an
            // Attendee at runtime for this cast to succeed.
            uriBuilder.appendEncodedPath(((Attendee) contactToFetch).getContactId());

            handler.doCreate(uriBuilder.toString(), newContact, new HttpClientResultCallback() {

                @Override
                public void didStartRequest() {}

                @Override
                public void didFinishRequest(int statusCode, HttpHeaders headers, Object resultObj) {

                }

                @Override
                public void didFinishWithError(HubError hubError) {

                    // Offline failures leave the local Contact in place. Any other error logs the
                    // hubError and deletes it, as the log message states.
                    if(hubError.getStatusCode() != HubError.HubErrorCode.DEVICE_OFFLINE) {

                        CCLogger.error(TAG, "sendShareRequest", String.format(
                                "HttpClientResultCallback.didFinishWithError: failed to add contact.  Contact will be removed. hubError = %s",
                                hubError));

                        try {
                            newContact.delete();
                        }
                        catch (Exception e) {

                        }
                    }
                }
            });
        }
    }

    protected void acceptShareRequest(Contact contact, HttpClientResultCallback callback) {

        if(AuthenticationHelper.isAuthenticated()) {

            final CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_ACCEPT_URL);
            uriBuilder.appendEncodedPath(contact.getOid());
            // Only the accept URL has the access token appended here; the share and ignore URLs do
            // not.
            uriBuilder.appendAccessToken();

            handler.doUpdate(uriBuilder.toString(), contact, callback);
        }
    }

    protected void ignoreShareRequest(Contact contact, HttpClientResultCallback callback) {

        if(AuthenticationHelper.isAuthenticated()) {

            final CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_IGNORE_URL);
            uriBuilder.appendEncodedPath(contact.getOid());

            handler.doUpdate(uriBuilder.toString(), contact, callback);

            // Runs right after the update is handed to the handler, without waiting for the
            // callback's result.
            contact.delete();
        }
    }
}
