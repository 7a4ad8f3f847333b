/*
 * Turns horizontal flings into next or previous navigation, which subclasses implement.
 */
package com.pelnenix.bearing.client.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

public abstract class AFlingListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, float velocityX, final float velocityY) {
        boolean rv = true;

        if (null == e1 || null == e2) {
            rv = false;
        } else if (3 < (int) Math.abs(e1.getX() - e2.getX()) && Math.abs(velocityX) > 300) {
            if (0 > velocityX) {
                next();
            } else {
                previous();
            }
        } else {
            rv = false;
        }
        return rv;
    }

    public abstract void next();

    public abstract void previous();
}
