/*
 * Backs the notes list screen. It holds the list adapter and fills an empty-state view that
 * differs by whether the user is signed in. It also sends the adapter's notes out through an email
 * chooser and reports page views and export counts to analytics. The adapter is the single data
 * source shared by swapping, sharing and export counting. setEmptyListViewHolder must run before
 * updateEmptyView.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.viewmodel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.mynotes.IMyNotesAction;
import com.pelnenix.bearing.client.eventguide.mynotes.NotesSharingHelper;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote;
import com.pelnenix.bearing.client.eventguide.mynotes.view.activity.MyNotesActivity;
import com.pelnenix.bearing.client.eventguide.mynotes.view.adapter.MyNotesRecyclerAdapter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.EmptyListViewHolder;

import java.util.List;

public class MyNotesViewModel {
    private MyNotesRecyclerAdapter adapter;
    private IMyNotesAction myNotesActionListener;
    /**
     * Null until setEmptyListViewHolder is called; updateEmptyView and both setup methods
     * dereference it.
     */
    private EmptyListViewHolder emptyListViewHolder;

    public MyNotesViewModel(MyNotesRecyclerAdapter adapter, IMyNotesAction myNotesActionListener) {
        this.adapter = adapter;
        this.myNotesActionListener = myNotesActionListener;
    }

    /**
     * Replaces the adapter's data; later shares and export counts read whatever this last passed
     * in.
     */
    public void swapData(List<MyNote> notes) {
        adapter.swapData(notes);
    }

    public MyNotesRecyclerAdapter getAdapter() {
        return adapter;
    }

    public void setEmptyListViewHolder(View emptyView) {
        emptyListViewHolder = new EmptyListViewHolder(emptyView);
    }

    /**
     * The shared icon is set first, then one of two layouts is picked from the sign-in state at
     * the time of this call, so the view reflects only that moment.
     */
    public void updateEmptyView() {
        emptyListViewHolder.setIconDrawableRes(R.drawable.icon_contacts);
        if (AuthenticationHelper.isAuthenticated()) {
            setupAuthenticatedEmptyList();
        }
        else {
            setupNotAuthenticatedEmptyList();
        }
    }

    /**
     * Signed-in case: title and body say there are no notes, and the action button is hidden so a
     * login listener set earlier by the signed-out case cannot be reached.
     */
    private void setupAuthenticatedEmptyList() {
        Context context = ApplicationDelegate.getContext();
        emptyListViewHolder.setTitleText(context.getResources().getString(com.pelnenix.bearing.R.string.my_notes_empty_set_title));
        emptyListViewHolder.title.setVisibility(View.VISIBLE);
        emptyListViewHolder.setDescriptionText(context.getResources().getString(com.pelnenix.bearing.R.string.my_notes_empty_set_body));
        emptyListViewHolder.actionButton.setVisibility(View.GONE);
    }

    /**
     * Signed-out case: hides the title and turns the action button into a sign-in prompt whose
     * click goes to the action listener's login.
     */
    private void setupNotAuthenticatedEmptyList() {
        Context context = ApplicationDelegate.getContext();
        emptyListViewHolder.title.setVisibility(View.GONE);
        emptyListViewHolder.setDescriptionText(context.getResources().getString(com.pelnenix.bearing.R.string.my_notes_log_in_prompt));
        emptyListViewHolder.setActionButtonText(context.getResources().getString(com.pelnenix.bearing.R.string.my_notes_log_in_button));
        emptyListViewHolder.actionButton.setVisibility(View.VISIBLE);
        emptyListViewHolder.setActionButtonOnClickListener(getLoginClickListener());
    }


    private View.OnClickListener getLoginClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myNotesActionListener.login();
            }
        };
    }

    /**
     * Builds a mail intent with no recipient, so the mail app asks the user for one. The subject
     * and HTML body come from the helper using the active event and the adapter's current notes.
     * The body is turned into styled text by Html.fromHtml.
     */
    public void shareNotesByEmail(MyNotesActivity activity) {
        final Event event = ActiveEventHelper.getActiveEvent(activity);
        final NotesSharingHelper notesSharingHelper = new NotesSharingHelper();

        final String emailTo;
        emailTo = ""; // Email To field is left blank

        final String emailSubject = notesSharingHelper.getEmailSubject(event);
        final String emailBody = notesSharingHelper.getEmailBody(event, adapter.getData());

        // The empty address yields a bare mailto: URI; ACTION_SENDTO with that scheme limits the
        // handlers to email apps.
        final Uri uri = Uri.fromParts("mailto", emailTo, null);
        final Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

        intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));

        // createChooser makes the system show its picker with this title rather than going
        // straight to a default app.
        activity.startActivity(Intent.createChooser(intent, activity.getString(com.pelnenix.bearing.R.string.universal_action_chooser)));
    }

    public void logNotesExportMetrics() {
        // Reports adapter.getItemCount() as the export count, so it is the number of notes
        // currently loaded in the list.
        AnalyticsEngine.logNoteExport(adapter.getItemCount());
    }

    /**
     * Records a list-type page view with the given title as its view title; args are passed
     * through as given and the third argument is left null.
     */
    public void logMyNotesMetrics(String title, Bundle args) {
        TrackedParameterMap pm = new TrackedParameterMap();
        pm.put(TrackedParameterType.VIEW_TITLE, title);
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null, args, pm);
    }
}
