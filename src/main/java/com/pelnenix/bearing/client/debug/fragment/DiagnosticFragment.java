/*
 * Builds the diagnostic tools list from a model that is told whether the user is an app-level
 * admin and which environment the build targets, then acts on the tapped row. A row with an nx url
 * is opened through IntentBuilder. Every other row is matched by comparing its title with a string
 * resource, so a row's title and that resource must stay identical for its action to run.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.debug.list.DiagnosticToolsListAdapter;
import com.pelnenix.bearing.client.debug.list.DiagnosticToolsListModel;
import com.pelnenix.bearing.client.debug.util.Emailer;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.CrashReporter;

/**
 * The diagnostic tools list (nx://debug): app and event info, the crash report, and, for power users
 * (app-level admins) and outside production, the admin and debug tools. A row with an nx url opens
 * that screen; the others are recognized by their titles.
 */
public class DiagnosticFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The admin flag and the cc_environment string are read only here, so a change in admin
        // status shows only once the fragment is created again.
        DiagnosticToolsListModel model = new DiagnosticToolsListModel(getActivity(),
                User.getInstance().isAdminAtAppLevel(), getString(R.string.cc_environment));
        setListAdapter(new DiagnosticToolsListAdapter(getActivity(), model));
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        DiagnosticToolsListModel.DiagnosticToolsListItem item =
                (DiagnosticToolsListModel.DiagnosticToolsListItem) listView.getItemAtPosition(position);
        String title = item.getTitle();
        // The nx url check runs first, so a row with a url never reaches the title comparisons,
        // even when its title matches one of them.
        if (item.getNxUrl() != null) {
            startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(getActivity(), item.getNxUrl()));
        } else if (getString(R.string.diagnostic_tools_app_info_send_crash_report).equals(title)) {
            Emailer emailer = new Emailer(title, CrashReporter.getInstance().getCrashReport());
            // The chooser lets the user pick the app that sends the report, and it reuses the row
            // title as its own title.
            startActivity(Intent.createChooser(emailer.getIntent(), title));
        } else if (getString(R.string.diagnostic_tools_admin_tools_big_sync).equals(title)) {
            // With no selected event, or an oid that finds no event, nothing is downloaded and the
            // tap has no effect.
            Event event = Event.findFirstByOid(Event.class, Event.getSelectedEventOid());
            if (event != null) {
                SynchronizationClient.getInstance().forceRedownloadDatabase(event.getDatabaseUrl());
            }
        } else if (getString(R.string.diagnostic_tools_debug_additions_crash_app).equals(title)) {
            // The uncaught exception crashes the app, which is what this debug row does, and the
            // row title becomes the exception message.
            throw new RuntimeException(title);
        }
    }
}
