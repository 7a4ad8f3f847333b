/*
 * Builds a toast but does not show it. The text joins the release string resource with the
 * installed package's version name and code, formatted through the error_tracker_build_version
 * string. A failed package lookup still gives a toast, with an empty version name and code 0.
 */
package com.pelnenix.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.pelnenix.appRlu4oSX2JZ.R;

/**
 * Helps tell which build a report comes from: the build version toast shows the release of the
 * app (cc_release_version) with the installed package's version name and code, for a user to
 * read out to support.
 */
public class ErrorTracker {

    private static final String TAG = ErrorTracker.class.getSimpleName();

    private ErrorTracker() {
    }

    /**
     * @return a long toast with the build version; the caller shows it
     */
    public static Toast getBuildVersionToast(Context context) {
        // These defaults are used when the lookup fails or versionName is null, so the format
        // arguments are never null.
        String versionName = "";
        int versionCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                versionName = info.versionName;
            }
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            CCLogger.error(TAG, "getBuildVersionToast", "cannot read the package version", e);
        }

        // The format string comes from this app's R, and the release version comes from the
        // bearing module's resources.
        String text = context.getString(R.string.error_tracker_build_version,
                context.getString(com.pelnenix.bearing.R.string.cc_release_version), versionName, versionCode);
        return Toast.makeText(context, text, Toast.LENGTH_LONG);
    }
}
