/*
 * Shows the version-check answer as a dialog in its own activity. onCreate reads the response and
 * background choice from the intent and finishes at once when there is nothing to show. Otherwise
 * it records a shown notice and calls showDialog. The UNSUPPORTED flag computed in showDialog
 * controls every way the dialog can close. The dialog is kept in a field so that onDestroy can
 * dismiss it.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.startup.AppVersionCheckerResponse;
import com.pelnenix.util.CCLogger;

/**
 * Shows the answer of the app version check (AppVersionCheckerRequest) as a dialog of its own
 * activity, so it can be started from the application context over whatever screen is in front.
 * <ul>
 * <li>NOTICE: an update is available; "Update" opens the download url, "Not Now" closes the
 * dialog. It is shown only once (PreferencesHelper remembers it).</li>
 * <li>UNSUPPORTED: this version no longer works; the dialog cannot be dismissed, and "Update"
 * opens the download url (the dialog comes back when the app returns to the foreground).</li>
 * </ul>
 * Extras: "keyJsonResponse" (the AppVersionCheckerResponse) and "keyTransparentBackground" (true
 * shows the screen behind the dialog; false covers it). The activity is declared with the
 * translucent AppVersionCheckerDialogTheme.
 */
public class AppVersionCheckerDialogActivity extends AppCompatActivity {

    private static final String TAG = AppVersionCheckerDialogActivity.class.getSimpleName();

    private AppVersionCheckerResponse response;
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra leaves response null, and that case is handled just below.
        response = getIntent().getParcelableExtra("keyJsonResponse");
        // When the extra is absent the default is true, so the screen behind stays visible unless
        // the caller asks otherwise.
        boolean transparentBackground = getIntent().getBooleanExtra("keyTransparentBackground", true);

        // A null or SUPPORTED response ends the activity without ever drawing a window, so
        // starting this activity is harmless when no update is needed.
        if (response == null || response.getStatus() == AppVersionCheckerResponse.Status.SUPPORTED) {
            finish();
            return;
        }

        if (!transparentBackground) {
            // A white window background fills the translucent theme, so the screen behind is
            // hidden.
            getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cc_white)));
        }

        if (response.getStatus() == AppVersionCheckerResponse.Status.NOTICE) {
            // The flag is set before the dialog appears, so the notice counts as shown even if the
            // user never answers it.
            PreferencesHelper.setHasShownAppVersionCheckerNoticeDialog(true);
        }
        showDialog();
    }

    private void showDialog() {
        // This one flag decides whether the dialog is cancelable, whether it has a "Not Now"
        // button, whether it has a cancel listener and whether an outside touch closes it.
        final boolean unsupported = response.getStatus() == AppVersionCheckerResponse.Status.UNSUPPORTED;

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(response.getTitle())
                .setMessage(response.getMessage())
                .setCancelable(!unsupported)
                .setPositiveButton(R.string.app_version_checker_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The activity finishes right after the url is handed off, even when no
                        // app could open it.
                        openDownloadUrl();
                        finish();
                    }
                });

        // For UNSUPPORTED no negative button and no cancel listener are added, and
        // setCancelable(false) makes the back key do nothing, so "Update" is the only way out.
        if (!unsupported) {
            builder.setNegativeButton(R.string.app_version_checker_not_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    finish();
                }
            });
            // Without this listener, back or an outside touch would close the NOTICE dialog but
            // leave an empty activity on screen.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
        }

        dialog = builder.create();
        // Touches outside the dialog are controlled here, separately from setCancelable on the
        // builder.
        dialog.setCanceledOnTouchOutside(!unsupported);
        dialog.show();
    }

    private void openDownloadUrl() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.getDownloadUrl()));
        // NEW_TASK starts the browser or store in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The failure is only logged, and the click handler still finishes the activity.
            CCLogger.error(TAG, "openDownloadUrl", "no app can open " + response.getDownloadUrl(), e);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog window from outliving its activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
