/*
 * Shows the event's attendees in a sectioned ListView. SectionedListDataSourceAdapter wraps an
 * AttendeeListModel with AttendeeListAdapter rows and list_header section headers. While the
 * fragment is started, a ContentObserver on the model's content uri rebuilds the list on any
 * change. Each search text change rebuilds it too, with the new query. A reload swaps in a clean
 * duplicate of the model, so the adapter must be pointed at the new model before it loads.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.attendees.model.AttendeeListModel;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.util.CCLogger;

import org.json.JSONObject;

/**
 * The event's attendee directory, by section, as the attendee sync fills it; the search item
 * narrows it and a row opens the attendee.
 */
public class AttendeeListFragment extends ListViewFragment {

    private static final String TAG = AttendeeListFragment.class.getSimpleName();

    private AttendeeListModel model = new AttendeeListModel();
    private SectionedListDataSourceAdapter adapter;

    /**
     * The observer's callbacks run on the main looper, so reload may touch the adapter directly.
     */
    private final ContentObserver attendeesObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            reload(null);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        adapter = new SectionedListDataSourceAdapter(getActivity(), new AttendeeListAdapter(getActivity()), model, R.layout.list_header, R.id.list_header_title);
        setListAdapter(adapter);
        model.loadWithMore(false);
        // The model loads its cursor at once and tells no delegate, so the list is told here.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a "title" argument the attendees title is used; getArguments itself must not be
        // null here.
        setTitle(getArguments().getString("title", getString(R.string.attendees_title)));
        // Registered with descendants set to true, so changes below the model's content uri reload
        // as well; onStop removes it, so no reload happens while stopped.
        getActivity().getContentResolver().registerContentObserver(model.getContentUri(), true, attendeesObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().getContentResolver().unregisterContentObserver(attendeesObserver);
    }

    /**
     * Loads the list again from the first page, with the given search (null keeps the current
     * one).
     */
    private void reload(String query) {
        try {
            // A null query, as from the content observer, keeps whatever query the duplicate
            // carries.
            AttendeeListModel fresh = (AttendeeListModel) model.cleanDuplicate();
            if (query != null) {
                fresh.setQuery(query);
            }
            model = fresh;
            adapter.setSectionedModel(model);
            model.loadWithMore(false);
            adapter.notifyDataSetChanged();
        } catch (CloneNotSupportedException e) {
            CCLogger.error(TAG, "reload", "the attendee list could not be reloaded", e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.multi_level_list_fragment, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happened on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke reloads with that text, including an empty string when the field
                // is cleared.
                reload(newText);
                return true;
            }
        });
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        // Only JSONObject items open a detail; a tap on any other item does nothing.
        if (adapter.getItem(position) instanceof JSONObject) {
            Attendee attendee = model.getAttendee(position);
            navigateToUrl("nx://detail?tableName=attendees&oid=" + attendee.getOid(), getActivity());
        }
    }
}
