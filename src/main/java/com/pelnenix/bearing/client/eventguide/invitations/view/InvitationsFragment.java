/*
 * Lists invitations the current user can still accept or decline at the selected event. A cursor
 * loader queries the event's "invitations" list URI, and onLoadFinished turns the cursor into
 * Appointments for the adapter. Between onStart and onStop, a local "userUpdated" broadcast or a
 * change on the event's "my-schedule" URI restarts the loader, so an answer given elsewhere
 * refreshes the list. Each finished load also resets the empty view: signed-in users get a plain
 * message, and signed-out users get a login prompt and button. A page view is logged when the page
 * becomes visible, or when it resumes while already visible.
 */
package com.pelnenix.bearing.client.eventguide.invitations.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DividerItemDecoration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.EmptyListViewHolder;

import java.util.List;

public class InvitationsFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = InvitationsFragment.class.getSimpleName();

    InvitationsAdapter adapter;
    private EmptyListViewHolder emptyListViewHolder;

    private BroadcastReceiver receiver;
    private ContentObserver contentObserver;

    @Override
    protected int getContentId() {
        return R.layout.base_recyclerview_layout;
    }

    @Override
    protected Uri getListUri() {
        // Built from the currently selected event, so it is resolved each time the loader is
        // created.
        return EventContentProvider.buildListUri(Event.getSelectedEvent(), "invitations").build();
    }

    /**
     * Called from both setUserVisibleHint and onResume; the activity title only gates whether the
     * fixed "Invitations" label is added, and its text is not used.
     */
    public void logPageViewedMetrics() {
        TrackedParameterMap aMetricParams = getMetricsStringValues();

        if (getActivity() != null && getActivity().getTitle() != null) {
            aMetricParams.put(TrackedParameterType.VIEW_TITLE, "Invitations");
        }

        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,
                TrackedParameterType.VIEW_TYPE_LIST, null, getArguments(), aMetricParams);
    }

    /**
     * Protected hook that returns an empty map here; subclasses can override it to add their own
     * parameters.
     */
    protected TrackedParameterMap getMetricsStringValues() {
        return new TrackedParameterMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        getRecyclerView().addItemDecoration(dividerItemDecoration);

        emptyListViewHolder = new EmptyListViewHolder(rootView);

        // Made in onCreateView so the adapter exists before the loader delivers data; the loader
        // callbacks still check it for null.
        adapter = new InvitationsAdapter();
        getRecyclerView().setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with this id and hands back its last cursor;
        // reloadList uses restartLoader instead to force a new query.
        getLoaderManager().initLoader(R.id.cc_invitations_list_loader, null, this);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Covers the page being swiped into view, which onResume does not report.
        if (isVisibleToUser) {
            logPageViewedMetrics();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Covers a return to the activity while this page is already showing, when the visibility
        // hint does not change.
        if (this.getUserVisibleHint()) {
            logPageViewedMetrics();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        registerBroadcastReceiver();
    }


    @Override
    public void onStop() {
        unregisterBroadcastReceiver();
        super.onStop();
    }

    private void registerBroadcastReceiver() {
        // Created once and reused over later start and stop cycles, so the same instance can be
        // unregistered.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    reloadList();
                }
            };
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter("com.pelnenix.userUpdated"));

        if (contentObserver == null) {
            // The Handler is bound to the thread that runs onStart (the main thread), so onChange
            // and restartLoader run there.
            contentObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    reloadList();
                }
            };
        }

        // Watches the "my-schedule" list instead of "invitations"; the false flag below means only
        // notifications for this exact URI trigger a reload.
        Uri scheduleItemInviteesUri =
                EventContentProvider.buildListUri(Event.getSelectedEvent(), "my-schedule").build();

        getActivity().getContentResolver().registerContentObserver(scheduleItemInviteesUri,
                false, contentObserver);
    }

    private void reloadList() {
        //this code can't run if we're not added or we'll crash
        if (isAdded()) {
            // Throws away the old data and calls onCreateLoader again, so the selection picks up
            // the current user ident and feature flag.
            getLoaderManager().restartLoader(R.id.cc_invitations_list_loader, null, this);
        }
    }

    private void unregisterBroadcastReceiver() {
        // No null check on the receiver, since registerBroadcastReceiver assigns it before
        // registering.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        if (contentObserver != null)
            getActivity().getContentResolver().unregisterContentObserver(contentObserver);
    }



    /**
     * Runs after every load whatever the row count, so the empty view always matches the current
     * sign-in state.
     */
    public void updateEmptyView() {
        if (AuthenticationHelper.isAuthenticated()) {
            setupAuthenticatedEmptyList();
        } else {
            setupNotAuthenticatedEmptyList();
        }
    }

    private void setupAuthenticatedEmptyList() {
        View view = getView();
        if (view == null) {
            return;
        }

        // Wraps the current root view again each time, so the holder points at the view now
        // attached.
        emptyListViewHolder = new EmptyListViewHolder(view);

        emptyListViewHolder.setDescriptionText(
                getResources().getString(com.pelnenix.bearing.R.string.schedule_invitations_empty_set));

        // Hides the login button that the signed-out setup may have shown.
        emptyListViewHolder.actionButton.setVisibility(View.GONE);
    }

    private void setupNotAuthenticatedEmptyList() {
        View view = getView();
        if (view == null) {
            return;
        }

        emptyListViewHolder = new EmptyListViewHolder(view);

        emptyListViewHolder.setDescriptionText(
                getResources().getString(com.pelnenix.bearing.R.string.schedule_invitations_log_in_prompt));
        emptyListViewHolder.setActionButtonText(
                getResources().getString(com.pelnenix.bearing.R.string.universal_login_action));

        emptyListViewHolder.actionButton.setVisibility(View.VISIBLE);
        emptyListViewHolder.setActionButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    private void logIn() {
        try {
            // Any exception is logged and not rethrown, so a failed redirect does not crash the
            // fragment.
            AuthenticationHelper.redirectToLoginPage(getContext(), null);
        } catch (Exception e) {
            CCLogger.error(TAG, "login", "Exception occurred while logging in", e);
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // %% becomes a literal %, giving "(available_actions LIKE '%accept%' OR available_actions
        // LIKE '%decline%') AND invitee_ident = ? ". This keeps rows whose actions mention accept
        // or decline anywhere and whose invitee is the current user.
        String selection = String.format(
                "(%s LIKE '%%accept%%' OR %s LIKE '%%decline%%') AND %s = ? ",
                "available_actions", "available_actions",
                "invitee_ident");

        String[] selectionArg = new String[]{
                User.getInstance().getIdent()
        };

        // Flag off: only appointment_type "native" is kept, and a second argument is added after
        // the ident. Flag on: any non-null type is kept. The leading space comes from the trailing
        // space in the earlier clause.
        if (!ApplicationSettings.isFeatureEnabled("appt_integ_accept_decline")) {
            selection += "AND appointment_type = ? ";
            String[] temp = selectionArg;
            selectionArg = new String[]{
                    temp[0], "native"
            };
        } else {
            selection += "AND appointment_type IS NOT NULL ";
        }

        // Each column is renamed to its requester_ form, giving "COALESCE(requester_last_name,'')
        // COLLATE NOCASE ASC, …". COALESCE makes missing names sort as empty strings, so they come
        // first.
        String attendeeOrderBy = "COALESCE(last_name,'') COLLATE NOCASE ASC, COALESCE(first_name,'') COLLATE NOCASE ASC, COALESCE(suffix,'') COLLATE NOCASE ASC";
        attendeeOrderBy = attendeeOrderBy
                .replace("first_name", "requester_first_name")
                .replace("last_name", "requester_last_name")
                .replace("suffix", "requester_suffix");

        // Newest invitations come first; ties are ordered by requester name.
        String orderBy = "invitation_created_at DESC, " + attendeeOrderBy;

        return new CursorLoader(getContext(),
                getListUri(),
                null, //use default projection
                selection,
                selectionArg, orderBy);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Updated before the adapter receives the data.
        updateEmptyView();
        if(adapter != null){
            List<Appointment> invitations = Invitation.appointmentsFromCursor(cursor);
            adapter.setInvitations(invitations);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if(adapter != null){
            // Empties the list because the loader's cursor is being released.
            adapter.setInvitations(null);
        }

    }
}
