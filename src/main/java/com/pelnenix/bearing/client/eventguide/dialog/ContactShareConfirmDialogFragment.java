/*
 * Asks the user to confirm sharing their contact details. On confirmation it calls
 * ContactSharingHandler with the table name and oid from the arguments, then calls the target
 * fragment's onActivityResult directly with RESULT_OK and no data. Cancel has no listener, so it
 * only closes the dialog and reports nothing.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;

/**
 * Asks whether to share the user's contact information with a person (arguments "attendeeName",
 * "contactableTableName", "attendeeOid"); on confirmation it sends the share and reports
 * RESULT_OK to the target fragment.
 */
public class ContactShareConfirmDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments an empty Bundle is used, so the message shows an empty name and the
        // share receives null for both the table name and the oid.
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.contact_share_confirm_title)
                .setMessage(getString(R.string.contact_share_confirm_message, args.getString("attendeeName", "")))
                .setPositiveButton(R.string.contact_share_confirm_share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new ContactSharingHandler().shareContact(args.getString("contactableTableName"), args.getString("attendeeOid"));
                        Fragment target = getTargetFragment();
                        if (target != null) {
                            // The target is called directly rather than through an activity
                            // result, and only when the fragment was given one.
                            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                        }
                    }
                })
                .setNegativeButton(R.string.universal_cancel, null)
                .create();
    }
}
