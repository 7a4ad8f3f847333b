package com.pelnenix.bearing.client.eventguide.controller;

import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;

/**
 * The DialogOnClickListener linked with the ClickGameController alert dialog
 * that controls back button click event 
 */
class BackPressDialogClickListener extends AlertDialogFragment.DialogOnClickListener {

    /**
     * The controller is fixed when the listener is built, so the dialog always acts on the
     * controller that opened it.
     */
    final ClickGameController controller;

    BackPressDialogClickListener(ClickGameController controller) {
        this.controller = controller;
    }

    /**
     * Only the positive button is handled; any other choice keeps the user on the current screen.
     */
    @Override
    public void doPositiveClick(final AlertDialogFragment dialog) {
        /*
         * Go back once the dialog is confirmed
         */
        controller.onBackPressed();
    }
}
