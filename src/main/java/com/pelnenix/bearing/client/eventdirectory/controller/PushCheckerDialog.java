/*
 * Asks whether to turn on push notifications, then runs an optional callback. checkForPush runs
 * the callback right away if push registration already exists. Otherwise it shows a non-cancelable
 * OK/Cancel dialog; either button sets push on or off and then runs the callback.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;

public class PushCheckerDialog extends AlertDialogFragment.DialogOnClickListener {
    private FragmentActivity context;
    private Runnable callback;
    /**
     * Fragment manager tag used when showing the dialog.
     */
    protected static String PUSH_CHECKER_DIALOG_TAG = "push_checker_dialog_tag";

    public PushCheckerDialog(FragmentActivity _context) {
        context = _context;
    }

    /**
     * setCallback must be called before this, because a null callback is skipped.
     */
    public void checkForPush() {
        boolean hasRegisteredForPush = NotificationSyncHelper.hasRegisteredForPush();
        if (!hasRegisteredForPush) {
            showRegisterForPushDialog();
        } else {
            onFinish();
        }
    }

    private void showRegisterForPushDialog() {
        Context cxt = ApplicationDelegate.getContext();
        String title = cxt.getString(R.string.directory_push_notification_setting_title, context.getString(R.string.app_display_name));
        AlertDialogFragment alertDialog = AlertDialogFragment.newInstance();
        alertDialog.setDelegate(this);
        // Not cancelable, so the dialog closes only through its two buttons, each of which runs
        // the callback.
        alertDialog.setCancelable(false);
        alertDialog.setArguments(
                title,
                cxt.getString(R.string.directory_push_notification_setting_message, cxt.getString(R.string.app_display_name)),
                cxt.getString(R.string.universal_ok),
                cxt.getString(R.string.universal_cancel)
        );
        // If the activity is finishing, no dialog is shown and the callback does not run.
        if (!context.isFinishing()) {
            alertDialog.show(context.getSupportFragmentManager(), PUSH_CHECKER_DIALOG_TAG);
        }

    }

    @Override
    public void doPositiveClick(AlertDialogFragment dialog) {
        NotificationSyncHelper.enablePushNotifications(true);
        onFinish();
    }

    @Override
    public void doNegativeClick(AlertDialogFragment dialog) {
        NotificationSyncHelper.enablePushNotifications(false);
        onFinish();
    }

    public void setCallback(Runnable runnable) {
        callback = runnable;
    }

    private void onFinish() {
        if (callback != null) {
            callback.run();
        }
    }

}
