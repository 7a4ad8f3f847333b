/*
 * Adds the submission fragment only on a first create, because after recreation the fragment
 * manager restores it. A restored dialog gets a new leave listener. The dialog is looked up by its
 * tag, and that lookup is how onBackPressed tells whether the leave prompt is already up.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Bundle;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.click.ClickPhotoSubmissionFragment;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * Screen of the click game opened by {@code nx://click/<shortName>} (extra {@code clickShortName}),
 * holding the challenge's ClickPhotoSubmissionFragment.
 * A back press first asks with an alert dialog whether to leave the game; the dialog's
 * BackPressDialogClickListener calls onBackPressed again on confirmation, and that call leaves.
 */
public class ClickGameController extends GuideActivity {

    private static final String BACK_PRESS_DIALOG_TAG = "click_game_back_press_dialog";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // Skipping this on recreation avoids stacking a second ClickPhotoSubmissionFragment in
            // the container.
            getSupportFragmentManager().beginTransaction().add(R.id.container, new ClickPhotoSubmissionFragment()).commit();
        }

        // A dialog restored after a configuration change has lost its listener.
        AlertDialogFragment dialog = findBackPressDialog();
        if (dialog != null) {
            // The new listener is made with this activity, the instance now showing the dialog.
            dialog.setDelegate(new BackPressDialogClickListener(this));
        }
    }

    /**
     * While the dialog is up it takes the back key itself, so a call made while it is shown comes
     * from its positive button and leaves the game; otherwise the dialog is shown.
     */
    @Override
    public void onBackPressed() {
        if (findBackPressDialog() != null) {
            // The default back handling of GuideActivity runs only on this second call.
            super.onBackPressed();
        } else {
            AlertDialogFragment.buildDialog(R.string.universal_are_you_sure, R.string.click_game_leave_message,
                    R.string.click_game_leave_button, R.string.universal_cancel, new BackPressDialogClickListener(this))
                    .show(getSupportFragmentManager(), BACK_PRESS_DIALOG_TAG);
        }
    }

    private AlertDialogFragment findBackPressDialog() {
        // Null when no fragment with this tag is in the support fragment manager.
        return (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag(BACK_PRESS_DIALOG_TAG);
    }
}
