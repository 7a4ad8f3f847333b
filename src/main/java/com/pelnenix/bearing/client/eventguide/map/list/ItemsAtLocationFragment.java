/*
 * Lists everything at one or more map locations and opens the matching screen on tap. onCreate
 * reads the location and map oids from the arguments, onCreateLoader turns them into an
 * ItemsAtLocationModel run by ModelLoader, and the loader callbacks hand the result to the adapter
 * made in setupDataSource. A tap turns the cursor row into an nx URL through the adapter's
 * generateUrl and starts the activity IntentBuilder builds from it.
 */
package com.pelnenix.bearing.client.eventguide.map.list;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.ModelLoader;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

public class ItemsAtLocationFragment extends ListViewFragment implements LoaderManager.LoaderCallbacks<CursorModel<?>> {

    private ItemsAtLocationAdapter adapter;
    private String  mapOid;

    /**
     * Holds either one oid or a list; generateModel uses the single oid whenever it is set.
     */
    private String locationOid;
    private String[] locationOids;

    @Override
    public void onStart()
    {
        super.onStart();
        getActivity().setTitle(R.string.items_at_location);
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        setupParameters();
	}

    private void setupParameters()
    {
        Bundle arguments = getArguments();
        if (arguments != null) {
            locationOid  = getArguments().getString("location_oid");
            // location_oids may arrive as a string array or as one comma-separated string;
            // getStringArray returns null for a plain String, so the fallback splits it, turning
            // "a,b" into {"a","b"}.
            if (getArguments().containsKey("location_oids")) {
                locationOids = getArguments().getStringArray("location_oids");
                if (locationOids == null) {
                    locationOids = getArguments().getString("location_oids").split(",");
                }
            }
            mapOid       = getArguments().getString("map_oid");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedState)
    {
        super.onViewCreated(view, savedState);

        LoaderManager loaderManager = getLoaderManager();
        // An existing loader is restarted so the model is rebuilt for the new view; otherwise
        // initLoader creates one through onCreateLoader.
        Loader<Object> cursor = loaderManager.getLoader(com.pelnenix.appRlu4oSX2JZ.R.id.cc_items_at_location_loader);
        if (cursor != null) {
            loaderManager.restartLoader(com.pelnenix.appRlu4oSX2JZ.R.id.cc_items_at_location_loader, null, this);
        }
        else {
            loaderManager.initLoader(com.pelnenix.appRlu4oSX2JZ.R.id.cc_items_at_location_loader, null, this);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Object item = adapter.getItem(position);
        // Only cursor items navigate; urlForCursorPosition reads the row the cursor currently
        // points at.
        if (item instanceof Cursor) {
            String url = urlForCursorPosition((Cursor) item);
            IntentBuilder intentBuilder = new IntentBuilder();
            startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(getActivity(), url));
        }
    }

    @Override
    protected void setupDataSource(Bundle intentExtras)
    {
        adapter = new ItemsAtLocationAdapter();
        setListAdapter(adapter);
    }

    @Override
    public void setupFastScroll()
    {
        // We don't want to fast scroll here.
    }

    @Override
    public void onLoadFinished(Loader<CursorModel<?>> loader, CursorModel<?> data)
    {
        adapter.setModel(data);
    }

    @Override
    public void onLoaderReset(Loader<CursorModel<?>> loader)
    {
        // Clearing the model on reset keeps the adapter away from a cursor the loader is
        // releasing; fillView skips rows while the model is null.
        adapter.setModel(null);
    }

    @Override
    public Loader<CursorModel<?>> onCreateLoader(int id, Bundle args)
    {
        ModelLoader loader = new ModelLoader(getActivity(), generateModel());
        return loader;
    }

    public ItemsAtLocationModel generateModel()
    {
        // With locationOid set, the varargs constructor wraps it in a one-element array; otherwise
        // locationOids, possibly null, is passed as the array itself.
        if (locationOid != null) {
            return new ItemsAtLocationModel(mapOid, locationOid);
        }
        else {
            return new ItemsAtLocationModel(mapOid, locationOids);
        }
    }

    private String urlForCursorPosition(Cursor cursor)
    {
        ContentValues contentValues = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
        return ItemsAtLocationAdapter.generateUrl(contentValues);
    }

}
