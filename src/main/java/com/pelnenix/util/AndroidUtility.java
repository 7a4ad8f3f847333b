/*
 * Static helper that hides the soft keyboard of an activity by handing a window token to the input
 * method service.
 */
package com.pelnenix.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class AndroidUtility {

    private AndroidUtility() {
    }

    /**
     * Hides the soft keyboard of the activity's window, if it shows.
     */
    public static void dismissKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With nothing focused, the decor view's token is used instead, since every view of
            // the window carries the same token.
            view = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
