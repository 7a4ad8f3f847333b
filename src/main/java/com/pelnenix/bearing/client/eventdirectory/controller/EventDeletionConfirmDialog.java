/*
 * Asks for OK/Cancel confirmation before removing an event from the directory. The event travels
 * in the fragment arguments and is read back in onCreateDialog. On OK the dialog records an
 * analytics action and removes the event on a background thread. It then tells the deleted
 * listener on the UI thread. Every dismissal notifies the dismissed listener, and start and stop
 * are reported to the New Relic state monitor as activity transitions.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRemovalTask;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class EventDeletionConfirmDialog extends DialogFragment implements TraceFieldInterface {

    public static final String TAG = EventDeletionConfirmDialog.class.getSimpleName();

    public interface OnDismissedListener {
        void onDialogDismissed();
    }

    public interface OnDeletedListener {
        void onEventDeleted(LightWeightEvent lightWeightEvent);
    }

    /**
     * Set in onCreateDialog from the arguments; the OK handler and the background task both read
     * it.
     */
    LightWeightEvent lightWeightEvent;
    /**
     * Listeners are plain fields, not saved in the arguments, so a recreated fragment has none
     * until they are set again; both are optional and checked for null.
     */
    OnDismissedListener onDismissedListener;
    OnDeletedListener onDeletedListener;


    /**
     * Puts the event in the arguments bundle, which survives fragment recreation, rather than only
     * in a field.
     */
    public static EventDeletionConfirmDialog newInstance(LightWeightEvent lightWeightEvent) {
        EventDeletionConfirmDialog eventDeletionConfirmDialog = new EventDeletionConfirmDialog();

        Bundle args = new Bundle();
        args.putParcelable("lightWeightEvent", lightWeightEvent);

        eventDeletionConfirmDialog.setArguments(args);

        return eventDeletionConfirmDialog;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        lightWeightEvent = getArguments().getParcelable("lightWeightEvent");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setPositiveButton(R.string.universal_ok, getOnClickListener());

        // A null listener still closes the dialog, and then only the dismissed listener fires.
        alertDialogBuilder.setNegativeButton(R.string.universal_cancel, null);

        alertDialogBuilder.setTitle(R.string.universal_are_you_sure);

        alertDialogBuilder.setMessage(R.string.directory_event_deletion_dialog_message);

        return alertDialogBuilder.create();
    }

    /**
     * Fires for every dismissal, including after OK, so it normally runs before the background
     * deletion has finished.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (onDismissedListener != null) {
            onDismissedListener.onDialogDismissed();
        }
    }

    public void setOnDismissedListener(OnDismissedListener onDismissedListener) {
        this.onDismissedListener = onDismissedListener;
    }

    public void setOnDeletedListener(OnDeletedListener onDeletedListener) {
        this.onDeletedListener = onDeletedListener;
    }

    private DialogInterface.OnClickListener getOnClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Recorded on the UI thread before removal starts, so the action is logged
                // whatever the removal outcome.
                AnalyticsEngine.logEventDirectoryMetrics(TrackedParameterContext.ACTION_CONTEXT_DIRECTORY_LIST,
                        TrackedActionType.EVENT_REMOVED,
                        lightWeightEvent.getOid());

                // the deletion runs off the UI thread
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        new EventRemovalTask(lightWeightEvent.getOid()).removeEvent();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // The dialog is usually dismissed by the time the task finishes, so the
                        // listener is called without depending on the activity.
                        if (onDeletedListener != null) {
                            onDeletedListener.onEventDeleted(lightWeightEvent);
                        }
                    }
                }.execute();
            }
        };
    }


    /**
     * Reports this fragment's start and stop to New Relic as if an activity had started or
     * stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
