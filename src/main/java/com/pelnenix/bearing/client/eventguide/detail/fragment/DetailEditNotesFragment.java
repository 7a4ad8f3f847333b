/*
 * Shows a dialog with one EditText for the note that CompassItem.NoteFactory returns for the table
 * name and oid given to newInstance. On save, the note's message and status are set on the main
 * thread. A thread-pool AsyncTask then stores the note and hands it to CompassHubHandler for the
 * notes URL. Cancel only closes the dialog.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.net.queue.CompassHubHandler;

/**
 * The user's note on a record of a detail page: shows the note, and saves what the user writes,
 * then sends it to the server (queued while that cannot be done).
 */
public class DetailEditNotesFragment extends DialogFragment {
    /**
     * Tag under which DetailFragment adds this dialog to the fragment manager.
     */
    static final String TAG = "detail_edit_notes";

    /**
     * The table name and oid go into the arguments, so a recreated fragment can look the note up
     * again in onCreateDialog.
     */
    static DetailEditNotesFragment newInstance(String tableName, String oid) {
        DetailEditNotesFragment fragment = new DetailEditNotesFragment();
        Bundle args = new Bundle();
        args.putString("tableName", tableName);
        args.putString("oid", oid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Looked up again on every dialog creation, and the save button acts on this same
        // instance.
        final CompassItem note = CompassItem.NoteFactory.getNoteWithTableNameAndEntityOid(
                getArguments().getString("tableName"), getArguments().getString("oid"));
        final EditText text = new EditText(getActivity());
        // A fixed id lets the framework restore the typed text after recreation, which is why the
        // stored message is filled in only when there is no saved state.
        text.setId(R.id.detail_note_text);
        text.setHint(R.string.detail_note_hint);
        if (savedInstanceState == null) {
            text.setText(note.getMessage());
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.detail_note_title)
                .setView(text)
                .setPositiveButton(R.string.detail_note_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        note.setMessage(text.getText().toString());
                        // The status is set before the save, so the stored copy carries it.
                        note.setStatus(CompassItem.Status.added);
                        // Runs on the thread pool rather than the default serial executor, so it
                        // does not wait behind other queued AsyncTasks.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // The local save comes first, so the device holds the new text
                                // whatever the create call does afterwards.
                                note.save();
                                new CompassHubHandler().doCreate(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_NOTES_URL).toString(), note, null);
                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                })
                .setNegativeButton(com.pelnenix.bearing.R.string.universal_cancel, null)
                .create();
    }
}
