/*
 * Downloads the received and shared contact lists from the server, turns each JSON entry into a
 * Contact, and writes the changed ones to the event database in one transaction. sync fetches the
 * received list first and fetches the shared list only if that first request set no error. Both
 * requests write to the single error field, which ContactsFetchAsync reads after the background
 * run to decide whether to report success to its callback. Parsing checks the interrupt flag
 * before each entry, so a caller can stop a long list midway. After the save, a content change is
 * posted for the selected event's contacts URI if anything was written, and a done message goes to
 * the reply messenger.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.net.Uri;
import android.os.Messenger;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.contactsharing.DTOMapper;
import com.pelnenix.bearing.client.eventdirectory.event.AsyncSyncTask;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.zenlavo.oss.android.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactSync
        implements ISyncTask
{
    private static final String TAG = ContactSync.class.getSimpleName();

    /**
     * Set only by refreshContactsList when a request fails, and not reset by sync; null means
     * every request made so far succeeded.
     */
    private HubError error;
    private HttpClientResultCallback callback;
    /**
     * May be shared with the code that started the task; the constructor substitutes a fresh flag
     * for null, so checkInterrupt never has to test for null.
     */
    private final AtomicBoolean interrupt;

    public ContactSync(HttpClientResultCallback callback, AtomicBoolean interrupt)
    {
        this.callback = callback;
        this.interrupt = interrupt == null ? new AtomicBoolean() : interrupt;
    }

    public HubError getError()
    {
        return error;
    }

    public HttpClientResultCallback getCallback()
    {
        return callback;
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException
    {
        // get contacts from server
        List<Contact> received = refreshContactsList(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_LIST_RECIEVED_ALL_URL, callback);

        List<Contact> shared;
        // After a failed received request the shared request is skipped and an empty list stands
        // in. The failed request also returned an empty list, so the transaction then saves
        // nothing.
        if (error == null) {
            shared = refreshContactsList(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_LIST_SHARED_URL, callback);
        } else {
            shared = new ArrayList<Contact>();
        }

        // save the shared and received contacts to the db
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        helper.alterContactsTable();
        // Both lists are saved in one EVENT-context transaction, shared before received (see
        // runWithDb).
        helper.executeInTransaction(DBContext.DBContextType.EVENT, new ContactsDBTransaction(received, shared));

        // notify the caller that the task has finished
        SyncTaskHelper.sendDoneMessage(this, replyTo);
    }

    /**
     * Runs the same sync with no reply messenger.
     */
    @Override
    public void sync() throws InterruptedException
    {
        sync(null);
    }

    /**
     * The flag is never cleared here, so once it is set every later check throws as well.
     */
    public void checkInterrupt() throws InterruptedException
    {
        if (interrupt.get()) {
            throw new InterruptedException();
        }
    }

    @Override
    public void interrupt()
    {
        interrupt.set(true);
    }

    /**
     * Saves the parsed lists inside a DatabaseQueryHelper transaction and posts one change
     * notification if any contact was written.
     */
    static class ContactsDBTransaction
            extends DBTransaction
    {
        private List<Contact> received;
        private List<Contact> shared;

        ContactsDBTransaction(List<Contact> received, List<Contact> shared)
        {
            this.received = received;
            this.shared = shared;
        }

        @Override
        public boolean runWithDb(SQLiteDatabaseHolder db)
        {
            // runWithDb returns true in every case, so a contact whose save returns a negative id
            // does not make the transaction report failure.
            boolean contactsUpdated = false;

            if (saveSharedContacts(db)) {
                contactsUpdated = true;
            }

            if (saveReceivedContacts(db)) {
                contactsUpdated = true;
            }

            // The notification URI is the selected event's entity URI with the "contacts" path,
            // and it is sent only if at least one save succeeded.
            if (contactsUpdated) {
                Uri url = EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "contacts").build();
                ApplicationDelegate.getContext().getContentResolver().notifyChange(url, null);
            }

            return true;
        }

        private boolean saveSharedContacts(SQLiteDatabaseHolder db)
        {
            boolean contactsSaved = false;
            // A shared contact's status comes from its public flag: public becomes accepted and
            // anything else becomes requested. Null entries are skipped.
            for (Contact contact : shared) {
                if (contact != null) {
                    if (contact.isPublic()) {
                        contact.setStatus(Contact.Status.accepted);
                    } else {
                        contact.setStatus(Contact.Status.requested);
                    }

                    if (saveContact(db, contact)) {
                        contactsSaved = true;
                    }
                }
            }

            return contactsSaved;
        }

        private boolean saveReceivedContacts(SQLiteDatabaseHolder db)
        {
            boolean contactsSaved = false;

            for (Contact contact : received) {
                // Received contacts keep whatever status the DTO mapping gave them.
                if (contact != null && saveContact(db, contact)) {
                    contactsSaved = true;
                }
            }

            return contactsSaved;
        }

        private boolean saveContact(SQLiteDatabaseHolder db, Contact contact)
        {
            boolean saved = false;

            // Only changed contacts are written. A save result of 0 or more counts as saved, so an
            // id of 0 counts and -1 does not.
            if (contact.hasChanged()) {
                if (contact.save() >= 0L) {
                    saved = true;
                }
            } else {
                // An unchanged contact does no write but still lets the database yield to other
                // threads during a long loop.
                db.yieldIfContendedSafely();
            }

            return saved;
        }
    }

    /**
     * Runs a ContactSync through AsyncSyncTask with a fresh interrupt flag, because null is
     * passed.
     */
    public static class ContactsFetchAsync
            extends AsyncSyncTask
    {
        public ContactsFetchAsync(HttpClientResultCallback delegate)
        {
            super(new ContactSync(delegate, null));
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // The task is read before super.onPostExecute so its error and callback can be checked
            // afterwards.
            final ContactSync contactSync = (ContactSync) this.getSyncTask();

            super.onPostExecute(aVoid);

            HubError error = contactSync.getError();
            // Failures were already delivered to the callback on the main thread, so only a log
            // line is added here. Success is reported as didFinishRequest(0, null, null).
            if (error != null) {
                // refreshContactsList has already posted this error to the callback.
                CCLogger.error(TAG, "onPostExecute: error has occurred.  contacts fetch did not complete.");
            } else {
                // the request to the server succeeded, so now do the original callback.
                if (contactSync.getCallback() != null) {
                    contactSync.getCallback().didFinishRequest(0, null, null);
                }
            }
        }
    }

    /**
     * Refresh the contacts (shared or received) list
     *
     * @param contactListRequestURL - type of contact list to request (received or shared)
     */
    protected List<Contact> refreshContactsList(final CompassUriBuilder.UrlType contactListRequestURL, final HttpClientResultCallback delegate) throws InterruptedException
    {
        // Without authentication or a selected event this returns an empty list and sets no error,
        // so sync carries on and saves nothing.
        if (AuthenticationHelper.isAuthenticated() && Event.getSelectedEventOid() != null) {
            CompassUriBuilder builder = new CompassUriBuilder(contactListRequestURL);
            builder.appendAccessToken();

            String url = builder.toString();

            // An empty URL also yields an empty list without setting error.
            if (StringUtility.isNullOrEmpty(url)) {
                CCLogger.error(TAG, "refreshContactsList", String.format("Error - contact request url was null. contactListRequestURL = %s, delegate = %s", contactListRequestURL, delegate));
                return new ArrayList<Contact>();
            }

            // The GET completes on the calling thread, and its result is inspected right away.
            CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(url);

            if (result.getError() != null) {
                // The posted runnable reads the error field when it runs on the main thread, not a
                // copy taken at this point.
                error = result.getError();

                if (delegate != null) {
                    ThreadUtil.runOnMainThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            delegate.didFinishWithError(error);
                        }
                    });
                }
            } else {
                com.pelnenix.net.response.Result jsonResult = result.getResult();
                // A body that is not a JSON array, such as a single object, falls through to the
                // empty list with no error recorded.
                if ((jsonResult != null) && (jsonResult.getObject() instanceof JSONArray)) {
                    // Entries from the shared URL are marked as shared, all others as received.
                    Contact.SharedOrReceived status = contactListRequestURL == CompassUriBuilder.UrlType.V3_CONTACT_SHARING_LIST_SHARED_URL
                            ? Contact.SharedOrReceived.shared : Contact.SharedOrReceived.received;
                    return processContactListResponse((JSONArray) jsonResult.getObject(), status);
                }
            }
        }

        return new ArrayList<Contact>();
    }

    /**
     * Take the result back from the hub (json array of contact information) and turn each entry
     * into a contact to be saved to the db
     *
     * @param result - json array of contact information
     */
    protected List<Contact> processContactListResponse(JSONArray result, Contact.SharedOrReceived status) throws InterruptedException
    {
        List<Contact> contacts = new ArrayList<Contact>();
        // A null array or a null status yields an empty list.
        if (result != null && status != null) {

            for (int i = 0; i < result.length(); i++) {
                // An interrupt escapes through refreshContactsList and sync, so neither the save
                // nor the done message happens.
                checkInterrupt();
                try {
                    JSONObject jsonContact = result.getJSONObject(i);
                    Contact contact = DTOMapper.getContact(jsonContact);

                    contact.setSharedOrReceived(status);
                    cleanUpDisplayName(contact);

                    contacts.add(contact);
                } catch (JSONException e) {
                    CCLogger.error(TAG, "processHubResult", String.format("error getting contact JSON before saving to database. result size = %s, i = %s, contact status = %s, error message = %s", result.length(), i, status, e.getMessage()), e);
                } catch (Exception e) {
                    CCLogger.error(TAG, "getAllContacts", String.format("error inserting contact to database. result size = %s, i = %s, contact status = %s, error message = %s", result.length(), i, status, e.getMessage()), e);
                }
            }
        }

        return contacts;
    }

    /**
     * Clean up the display name string--if the updated display name is the same as first name +
     * last name, save it as just the empty string.
     *
     * @param contact contact to update
     */
    private void cleanUpDisplayName(Contact contact)
    {
        // Example: first "Ana", last "Ruiz" and display "Ana Ruiz" leaves the display name as "".
        // A display name of "A. Ruiz" is kept, and a null or empty display name is left untouched.
        String firstName = contact.getFirstName();
        String lastName = contact.getLastName();
        String displayName = contact.getDisplayName();

        if (!StringUtility.isNullOrEmpty(displayName)) {
            String firstLastName = String.format("%s %s", firstName, lastName);
            if (firstLastName.equals(displayName)) {
                contact.setDisplayName("");
            }
        }
    }
}
