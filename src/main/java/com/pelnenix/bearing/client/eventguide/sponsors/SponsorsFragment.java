/*
 * Feeds the sponsors uri from SponsorsContentProvider to a CursorLoader, started once the activity
 * exists. Each finished cursor goes to a new SponsorsAdapter on the RecyclerView.
 */
package com.pelnenix.bearing.client.eventguide.sponsors;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.sponsors.content.SponsorsContentProvider;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;

/**
 * The event's sponsors (SponsorsContentProvider), grouped under a header per sponsorship level in the
 * levels' order (SponsorsAdapter); a sponsor opens its organization's detail.
 */
public class SponsorsFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    @Override
    protected int getContentId() {
        return R.layout.base_recyclerview_layout;
    }

    @Override
    protected Uri getListUri() {
        return SponsorsContentProvider.getUri();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // There is no projection or selection, so all columns and rows of the uri come back,
        // ordered by s.position and then by o.organization_name.
        return new CursorLoader(getActivity(), getListUri(), null, null, null, "s.position, o.organization_name");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null cursor keeps whatever adapter is already shown.
        if (cursor != null) {
            getRecyclerView().setAdapter(new SponsorsAdapter(getActivity(), cursor));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The cursor the adapter holds is being released, so the adapter is removed rather than
        // left reading it.
        getRecyclerView().setAdapter(null);
    }
}
