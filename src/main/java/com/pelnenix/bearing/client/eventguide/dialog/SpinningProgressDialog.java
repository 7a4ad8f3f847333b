/*
 * Wraps a ProgressDialog in a DialogFragment. The setters store their values so that
 * onCreateDialog can use them when the dialog is built. Title and progress also reach a dialog
 * that is already showing.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Progress dialog with a title and a bar filled from 0 to 1 (or a spinner when indefinite), used
 * while a map's tiles download.
 */
public class SpinningProgressDialog extends DialogFragment {

    /**
     * This value is read only in onCreateDialog, so it must be set before the dialog is shown.
     */
    private boolean indefinite = true;
    private String title;
    private float progress;

    public void setIndefinite(boolean indefinite) {
        this.indefinite = indefinite;
    }

    public void setTitle(String title) {
        this.title = title;
        if (getDialog() != null) {
            getDialog().setTitle(title);
        }
    }

    /**
     * @param progress the part done, 0 to 1
     */
    public void setProgress(float progress) {
        // The value is stored so that a dialog built later starts from it. Progress 0.425 becomes
        // Math.round(42.5) = 43 out of a maximum of 100.
        this.progress = progress;
        if (getDialog() != null) {
            ((ProgressDialog) getDialog()).setProgress(Math.round(progress * 100));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(indefinite ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(indefinite);
        // A maximum of 100 matches the percent scaling of progress * 100.
        dialog.setMax(100);
        dialog.setTitle(title);
        dialog.setProgress(Math.round(progress * 100));
        return dialog;
    }
}
