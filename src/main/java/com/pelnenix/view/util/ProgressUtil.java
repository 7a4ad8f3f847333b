/*
 * Colors the spinner drawable of an indeterminate ProgressBar. The two themed entry points first
 * check that the bar and its Resources exist and that the Resources is a ResourceProxy. They then
 * read a color resource and pass it to themeIndeterminateProgressBar. Each failed check is logged
 * as an error and leaves the bar unchanged.
 */
package com.pelnenix.view.util;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.widget.ProgressBar;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.util.CCLogger;

public class ProgressUtil {
    private static final String TAG = ProgressUtil.class.getSimpleName();

    public static void themeIndeterminateProgressBar(ProgressBar progressBar, int themeColor) {
        if(progressBar != null && progressBar.getIndeterminateDrawable() != null) {
            // mutate gives this bar its own drawable state, so the filter does not spread to other
            // bars that share the same drawable. SRC_IN keeps the drawable's shape and alpha but
            // replaces its color.
            progressBar.getIndeterminateDrawable().mutate().setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        } else {
            CCLogger.error(TAG, "Unable to get indeterminate drawable, unable to set color on progress bar");
        }
    }

    public static void themeIndeterminateProgressBarWithEventTheme(ProgressBar progressBar) {
        if(verifyProgressBarResources(progressBar)) {
            themeIndeterminateProgressBar(progressBar, progressBar.getResources().getColor(R.color.list_section_header_base));
        }
    }

    public static void themeIndeterminateProgressBarWithAppTheme(ProgressBar progressBar) {
        if(verifyProgressBarResources(progressBar)) {
            themeIndeterminateProgressBar(progressBar, progressBar.getResources().getColor(R.color.app_button_color));
        }
    }

    private static boolean verifyProgressBarResources(ProgressBar progressBar) {
        boolean acceptableResources = false;
        if(progressBar != null && progressBar.getResources() != null) {
            Resources resources = progressBar.getResources();
            // Only a ResourceProxy counts as acceptable; a plain Resources instance returns false.
            if(resources instanceof ResourceProxy) {
                acceptableResources = true;
            } else {
                CCLogger.error(TAG, "getResources() did not return a supported type");
            }
        } else {
            CCLogger.error(TAG, "ProgressBar or resources is null, unable to theme");
        }
        return acceptableResources;
    }
}
