/*
 * Exports one contact into a device account the user picks. The contact's oid comes from the
 * fragment arguments. doExport is the entry point: when the fragment is not yet added it defers
 * itself to onCreate. Otherwise it asks ContactsAPIHandler for the accounts and either calls
 * onSelectAccount directly or shows AccountSelectionDialog with this fragment as delegate, which
 * calls onSelectAccount back. onSelectAccount writes the contact on a pool thread and reports the
 * outcome with a toast.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.List;

/**
 * Headless fragment that exports one contact (argument "oid") into a device account, asking for
 * the account first when there is more than one.
 */
public class ContactExportHandlerFragment extends Fragment implements AccountSelectionDialog.AccountSelectionDelegate {

    public static final String TAG = ContactExportHandlerFragment.class.getSimpleName();

    private final ContactsAPIHandler contactsAPIHandler = new ContactsAPIHandler();

    /**
     * Set when doExport is called before the fragment is added; the export then starts in
     * onCreate.
     */
    private boolean exportPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs the export deferred by a doExport call made before the fragment was added; the flag
        // is cleared first so the deferred export runs only once.
        if (exportPending) {
            exportPending = false;
            doExport();
        }
    }

    /**
     * Exports the contact right away with a single account, otherwise shows the account chooser.
     */
    public void doExport() {
        if (!isAdded()) {
            exportPending = true;
            return;
        }
        Account[] accounts = contactsAPIHandler.getAccounts();
        // Only exactly one account skips the dialog; zero accounts and several accounts both go to
        // the dialog, which receives the array under "accounts".
        if (accounts.length == 1) {
            onSelectAccount(accounts[0]);
        } else {
            AccountSelectionDialog dialog = new AccountSelectionDialog();
            Bundle args = new Bundle();
            args.putParcelableArray("accounts", accounts);
            dialog.setArguments(args);
            dialog.setDelegate(this);
            dialog.show(getFragmentManager(), "account_selection_dialog_tag");
        }
    }

    @Override
    public void onSelectAccount(final Account account) {
        // A missing argument bundle or a missing oid gives null, which the background step turns
        // into the failure toast without calling the handler.
        final String oid = getArguments() != null ? getArguments().getString("oid") : null;
        // The application context is captured here, so neither the background call nor the toast
        // uses this fragment's activity.
        final Context context = ApplicationDelegate.getContext();
        new AsyncTask<Void, Void, List<Object>>() {
            @Override
            protected List<Object> doInBackground(Void... params) {
                return oid == null ? null : contactsAPIHandler.exportContacts(context, account, oid);
            }

            @Override
            protected void onPostExecute(List<Object> results) {
                // A null result from exportContacts, or no oid, shows the failure message; any
                // non-null list, even an empty one, counts as success.
                Toast.makeText(context, results != null
                        ? com.pelnenix.appRlu4oSX2JZ.R.string.contact_detail_export_success
                        : com.pelnenix.appRlu4oSX2JZ.R.string.contacts_my_contacts_export_failure_message,
                        Toast.LENGTH_SHORT).show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
