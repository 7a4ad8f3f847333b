/*
 * Static helpers that build and show an alert dialog at once on the given context, which must be
 * able to host a window, such as an activity. The four named helpers pass a fixed title, message
 * and OK label to showSingleButtonDialog. The untitled variant applies a custom theme, takes a
 * click listener and cannot be cancelled. No helper returns the dialog, so callers cannot dismiss
 * it themselves.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.Window;

import com.pelnenix.bearing.R;

public class SimpleAlertDialogBuilder {

    public static void showInvalidURLDialog(Context context){
        showSingleButtonDialog(context,
                R.string.universal_invalid_url_dialog_title,
                R.string.universal_invalid_url_dialog_message,
                R.string.universal_ok);
    }



    public static void showCheckConnectivityDialog(Context context) {
        showSingleButtonDialog(context,
                R.string.universal_connection_failure,
                R.string.universal_check_connectivity,
                R.string.universal_ok);
    }

    public static void showCheckConnectivityDialogForCommenting(Context context) {
        showSingleButtonDialog(context,
                R.string.universal_connection_failure,
                R.string.no_connectivity_message_when_commenting,
                R.string.universal_ok);
    }

    public static void showCheckConnectivityForAuthDialog(Context context) {
        showSingleButtonDialog(context,
                R.string.universal_connection_failure,
                R.string.universal_device_offline_check_again,
                R.string.universal_ok);
    }

    /**
     * With a null listener the positive button simply dismisses the dialog.
     */
    public static void showSingleButtonDialog(Context context, int titleID, int messageID, int buttonTextID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setTitle(titleID)
            .setMessage(messageID)
            .setPositiveButton(buttonTextID, null);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static void showSingleButtonDialogWithoutTitle(Context context, int messageID, int buttonTextID, DialogInterface.OnClickListener onClickListener) {
        // The theme wrapper styles the dialog with a style from a separate R class.
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, com.pelnenix.appRlu4oSX2JZ.R.style.CustomSimpleDialogMessage);

        AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper)
            .setMessage(messageID)
            .setPositiveButton(buttonTextID, onClickListener);

        AlertDialog alertDialog = builder.create();

        // This must come before show(), because window features have to be requested before the
        // dialog installs its content.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps do not close this dialog, so only the button can dismiss
        // it and run onClickListener.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }
}
