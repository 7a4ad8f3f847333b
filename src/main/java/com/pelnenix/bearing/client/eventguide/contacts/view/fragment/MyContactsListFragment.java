/*
 * Shows the selected event's contacts through two cursor loaders on the same contacts uri. One
 * builds the list through MyContactsViewModel; the other reads the pending requests with
 * ContactsModel.PENDING_CONTACTS_WHERE_CLAUSE. Both results go to the view model, which feeds the
 * shared MyContactsListRecyclerAdapter, so the adapter must exist before the loaders start.
 * Creating the fragment also asks ContactSharingHandler to refresh the contacts. The export item
 * leads to an account choice, then replaces the container with ContactListExportFragment on the
 * back stack.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view.fragment;

import android.accounts.Account;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.contacts.export.AccountSelectionDialog;
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactListExportFragment;
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactsAPIHandler;
import com.pelnenix.bearing.client.eventguide.contacts.view.adapter.MyContactsListRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.ContactsModel;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.MyContactsViewModel;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

/**
 * My Contacts: the accepted and requested contacts by first letter, a row with the count of
 * pending requests that opens them, and an export action into a device account.
 */
public class MyContactsListFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AccountSelectionDialog.AccountSelectionDelegate {

    /**
     * These ids tell the loader callbacks which cursor is meant; any id other than PENDING_LOADER
     * is treated as the contacts list.
     */
    private static final int CONTACTS_LOADER = 1;
    private static final int PENDING_LOADER = 2;

    private MyContactsListRecyclerAdapter adapter;
    private MyContactsViewModel viewModel;

    @Override
    protected int getContentId() {
        return R.layout.base_recyclerview_layout;
    }

    @Override
    protected Uri getListUri() {
        // Built from the event selected at the time of the call, so both loaders query the
        // contacts of that event.
        return EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "contacts").build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Made in onCreate because onCreateView attaches the adapter and the loader callbacks,
        // started later in onActivityCreated, use the view model.
        adapter = new MyContactsListRecyclerAdapter();
        viewModel = new MyContactsViewModel(adapter);
        // Fetches the received and shared contacts; the loaders see the rows when they are stored.
        new ContactSharingHandler().refreshContacts(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        getRecyclerView().setAdapter(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader that already has the id, so after a configuration change the
        // last cursors are delivered again instead of being queried anew.
        getLoaderManager().initLoader(CONTACTS_LOADER, null, this);
        getLoaderManager().initLoader(PENDING_LOADER, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(com.pelnenix.bearing.R.string.contacts_my_contacts_title);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == PENDING_LOADER) {
            return new CursorLoader(getActivity(), getListUri(), null,
                    ContactsModel.PENDING_CONTACTS_WHERE_CLAUSE, null, null);
        }
        // The view model sets up its selection parameters before the getters below read them.
        viewModel.initializeSelectionParams();
        return new CursorLoader(getActivity(), getListUri(), null,
                viewModel.getLoaderSelection(), viewModel.getLoaderSelectionArgs(), viewModel.getSortOrder());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == PENDING_LOADER) {
            // The pending cursor goes to the view model's pending handling; the list cursor
            // replaces the adapter's current one.
            viewModel.onPendingContactsLoadFinished(data);
        } else {
            viewModel.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == PENDING_LOADER) {
            viewModel.onPendingContactsLoaderReset();
        } else {
            // After a reset the old cursor is about to be closed, so null is handed to the view
            // model in its place.
            viewModel.swapCursor(null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, R.id.action_export, 0, com.pelnenix.bearing.R.string.export_button);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Export asks for the device account when there is more than one, then lists the contacts to
     * pick from.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_export) {
            return super.onOptionsItemSelected(item);
        }
        // One account skips the dialog; zero or several accounts show it, with the array under
        // "accounts".
        Account[] accounts = new ContactsAPIHandler().getAccounts();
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
        // Returning true marks the export item as handled even when the dialog is later cancelled.
        return true;
    }

    @Override
    public void onSelectAccount(Account account) {
        Bundle args = new Bundle();
        // ContactListExportFragment reads the chosen account under "selectedAccount";
        // addToBackStack lets back return to this list.
        args.putParcelable("selectedAccount", account);
        ContactListExportFragment exportFragment = new ContactListExportFragment();
        exportFragment.setArguments(args);
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, exportFragment)
                .addToBackStack(null)
                .commit();
    }
}
