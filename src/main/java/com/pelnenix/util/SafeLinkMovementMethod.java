package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Removes text selection on touch up and catches
 * ActivityNotFoundException calls when Android can't find an activity
 * that handles the intent resulting from a user clicking a link
 */
public class SafeLinkMovementMethod extends LinkMovementMethod {
    private static final String TAG = SafeLinkMovementMethod.class.getSimpleName();

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        try {
            boolean retval = super.onTouchEvent(widget, buffer, event);
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP) {
                // Clears the selection once the finger lifts, so the touched link does not stay
                // highlighted.
                Selection.removeSelection(buffer);
            }

            return retval;
        }
        catch (ActivityNotFoundException e) {
            CCLogger.warn(TAG, e.toString());
            return false;
        }
    }
};
