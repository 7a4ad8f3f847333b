/*
 * Confirmation dialog for deleting a single note. The note item travels in the fragment arguments
 * as a Parcelable, so it is still available when the dialog is recreated. Pressing the positive
 * button deletes the item through SocialSharingHandler and then calls the deletion listener. The
 * listener is held only in a field and is lost on recreation, so the host must set it again.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class MyNoteDeletionConfirmDialog extends DialogFragment implements TraceFieldInterface{

    /**
     * Used both as the fragment-manager tag when the dialog is shown and for finding it again
     * after recreation.
     */
    public static final String TAG = MyNoteDeletionConfirmDialog.class.getSimpleName();

    private OnDeletedListener onDeletedListener;

    interface OnDeletedListener {
        void onMyNoteDeleted();
    }

    /**
     * Use this factory instead of the constructor, because onCreateDialog reads the item from the
     * arguments it sets.
     */
    public static MyNoteDeletionConfirmDialog newInstance(CompassItem compassItem) {

        MyNoteDeletionConfirmDialog dialog = new MyNoteDeletionConfirmDialog();
        Bundle args = new Bundle();
        args.putParcelable("myNoteCompassItem", compassItem);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        CompassItem compassItem = args.getParcelable("myNoteCompassItem");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.universal_delete, getOnClickListener(compassItem));
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(R.string.universal_cancel, null);
        builder.setTitle(R.string.my_notes_delete_modal_header);
        builder.setMessage(R.string.my_notes_delete_modal_body);
        return builder.create();
    }

    public void setOnDeletedListener(OnDeletedListener onDeletedListener) {
        this.onDeletedListener = onDeletedListener;
    }

    private DialogInterface.OnClickListener getOnClickListener(final CompassItem compassItem) {

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SocialSharingHandler socialSharingHandler = new SocialSharingHandler();
                // The item is deleted before the listener is notified, so the host removes the row
                // only after the delete call has returned.
                socialSharingHandler.deleteItem(compassItem, null);
                if (onDeletedListener != null) {
                    onDeletedListener.onMyNoteDeleted();
                }
            }
        };
        return onClickListener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the start to the instrumentation agent's state monitor; onStop reports the
        // matching stop.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
