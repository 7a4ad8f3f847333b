/*
 * Lists the pending contact requests of the selected event with a single cursor loader on the
 * event's contacts uri. The view model supplies the selection, arguments and sort order and
 * receives each cursor, which it passes on to PendingContactsRecyclerAdapter. The adapter and view
 * model are created in onCreate, before onCreateView attaches the adapter and onActivityCreated
 * starts the loader.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.contacts.view.adapter.PendingContactsRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactsViewModel;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

/**
 * The contact requests waiting for the user, each with accept and ignore buttons.
 */
public class PendingContactsListFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private PendingContactsRecyclerAdapter adapter;
    private PendingContactsViewModel viewModel;

    @Override
    protected int getContentId() {
        return R.layout.base_recyclerview_layout;
    }

    @Override
    protected Uri getListUri() {
        // Same contacts uri as My Contacts; which rows show depends only on the view model's
        // selection.
        return EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "contacts").build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new PendingContactsRecyclerAdapter();
        viewModel = new PendingContactsViewModel(adapter);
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
        // There is only one loader, so the callbacks never check the id 0.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The selection parameters are set up before the getters below read them.
        viewModel.initializeSelectionParams();
        return new CursorLoader(getActivity(), getListUri(), null,
                viewModel.getLoaderSelection(), viewModel.getLoaderSelectionArgs(), viewModel.getSortOrder());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        viewModel.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // After a reset the old cursor will be closed, so null replaces it in the view model.
        viewModel.swapCursor(null);
    }
}
