/*
 * Backs one pending-contact row. It holds the contact oid, opens the contact's detail screen from
 * its URL, and accepts or ignores the contact in the background. Reporting the result is left to
 * the accept and ignore callback classes.
 */
package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

public class PendingContactItemViewModel {

    private String contactOid;

    ContactSharingHandler handler = new ContactSharingHandler();

    public void setContactOid(String contactOid) {
        this.contactOid = contactOid;
    }

    /**
     * Does nothing when no oid is set. Otherwise it turns the handler's URL for the contact into
     * an Intent and starts it from the view's context.
     */
    public void viewContactDetail(View view) {
        if (!TextUtils.isEmpty(contactOid)) {
            String moduleUrl = handler.getNxUrlForContact(contactOid);

            IntentBuilder intentBuilder = new IntentBuilder();
            Intent newPathIntent = intentBuilder.buildBaseActivityIntentFromNxUrl(view.getContext(), moduleUrl);
            view.getContext().startActivity(newPathIntent);
        }
    }

    public void acceptContact() {
        // Both the contact lookup and the request run on the shared thread-pool executor, so the
        // caller does not wait, and taps on different rows can run in parallel.
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                // The oid is taken from params, so a later setContactOid does not affect a task
                // not yet started.
                Contact contact = handler.getContactByOid(params[0]);

                handler.acceptContact(contact, new PendingContactAcceptCallback());
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contactOid);
    }

    /**
     * Same pattern as acceptContact, but it sends the ignore request and reports through
     * PendingContactIgnoreCallback.
     */
    public void ignoreContact() {
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                Contact contact = handler.getContactByOid(params[0]);

                handler.ignoreContact(contact, new PendingContactIgnoreCallback());
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contactOid);
    }
}
