// Stand-in for Google Play services common: availability checks answer SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class GoogleApiAvailability {
    private static final String GMS_PACKAGE = "com.google.android.gms";

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(android.content.Context context) {
        // Fixed answer with the context ignored; the library checks the device's Google Play
        // services and may return any error code.
        return ConnectionResult.SUCCESS;
    }

    /** Missing, outdated, disabled and invalid installs can be fixed by the user. */
    public boolean isUserResolvableError(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_INVALID:
                return true;
            default:
                return false;
        }
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return errorDialog(activity, errorCode, requestCode, null);
    }

    /**
     * A plain alert describing the error, or null for SUCCESS. For a resolvable error its button
     * starts the fix (store page or app settings) with startActivityForResult(requestCode).
     */
    Dialog errorDialog(final Activity activity, final int errorCode, final int requestCode,
                       DialogInterface.OnCancelListener cancelListener) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        CharSequence appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
        String title;
        String message;
        String button = null;
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                title = "Get Google Play services";
                message = appName + " needs Google Play services, which are not installed on this device.";
                button = "Install";
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                title = "Update Google Play services";
                message = appName + " needs a newer version of Google Play services.";
                button = "Update";
                break;
            case ConnectionResult.SERVICE_DISABLED:
                title = "Enable Google Play services";
                message = appName + " needs Google Play services, which are disabled.";
                button = "Enable";
                break;
            case ConnectionResult.SERVICE_INVALID:
                title = "Google Play services error";
                message = appName + " needs Google Play services, and the installed copy is not valid.";
                button = "Install";
                break;
            default:
                title = "Google Play services error";
                message = appName + " has a problem with Google Play services (error " + errorCode + ").";
                break;
        }
        // Plain English texts, where the library's dialog uses its own localized strings.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
        if (button != null) {
            builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent;
                    if (errorCode == ConnectionResult.SERVICE_DISABLED) {
                        intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + GMS_PACKAGE));
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GMS_PACKAGE));
                    }
                    try {
                        activity.startActivityForResult(intent, requestCode);
                    } catch (ActivityNotFoundException e) {
                        // nothing on the device can resolve it; the dialog just closes
                    }
                }
            });
        }
        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        }
        return builder.create();
    }
}
