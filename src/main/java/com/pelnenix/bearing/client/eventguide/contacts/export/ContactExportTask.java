/*
 * Runs in the background against the fragment's contactsAPIHandler and selectedAccount, which it
 * reads directly. It first checks which oids already exist and writes only when none do. The
 * exported flag carries the write result from doInBackground to onPostExecute. There the fragment
 * either returns to the list, shows the duplicates or shows a failure.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.os.AsyncTask;
import android.widget.Toast;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.List;

/**
 * Exports the selected contacts (oids) of a {@link ContactListExportFragment} into its account.
 * When some already are in the account's contacts, nothing is written and the fragment shows them
 * to choose which to skip.
 */
public class ContactExportTask extends AsyncTask<String, Void, List<String>> {

    private final ContactListExportFragment fragment;
    private boolean exported;

    public ContactExportTask(ContactListExportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected List<String> doInBackground(String... oids) {
        List<String> duplicates = fragment.contactsAPIHandler.getDuplicateContacts(
                ApplicationDelegate.getContext(), fragment.selectedAccount, oids);
        if (duplicates.isEmpty()) {
            // A null result from exportContacts means the write failed; when duplicates were found
            // exported stays false, but onPostExecute handles that case before reading it.
            exported = fragment.contactsAPIHandler.exportContacts(
                    ApplicationDelegate.getContext(), fragment.selectedAccount, oids) != null;
        }
        return duplicates;
    }

    @Override
    protected void onPostExecute(List<String> duplicates) {
        if (!duplicates.isEmpty()) {
            fragment.showDuplicateContactView(duplicates);
        } else if (exported) {
            Toast.makeText(ApplicationDelegate.getContext(),
                    com.pelnenix.appRlu4oSX2JZ.R.string.contact_detail_export_success, Toast.LENGTH_SHORT).show();
            fragment.returnToContactsList();
        } else {
            fragment.showFailureMessage();
        }
    }
}
