package com.pelnenix.bearing.client.util.resource;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.pelnenix.view.IThemeable;

/**
 * Reads and writes a view's image, preferring the IThemeable accessors and falling back to
 * ImageView's drawable. Writes are posted to the view, so they take effect later on the UI thread
 * and may be requested from any thread.
 */
public abstract class ThemeableHelper {

    /**
     * Views that are neither IThemeable nor ImageView give null.
     */
    public static Drawable getPendingDrawable(View aView) {
        Drawable aDrawable = null;

        if(aView instanceof IThemeable) {
            aDrawable = ((IThemeable)aView).getThemedImage();
        }
        else if(aView instanceof ImageView) {
            aDrawable = ((ImageView)aView).getDrawable();
        }

        return aDrawable;
    }

    public static void setPendingDrawable(final View aView, final Drawable aDrawable) {

        Runnable r = new Runnable() {
            @Override
            public void run() {
                if(aView instanceof IThemeable) {
                    ((IThemeable) aView).setThemedImage(aDrawable);
                } else if(aView instanceof ImageView) {
                    ((ImageView)aView).setImageDrawable(aDrawable);
                    // Animation drawables are switched to looping and started right after they are
                    // set.
                    if(aDrawable instanceof AnimationDrawable){
                        AnimationDrawable background = (AnimationDrawable) aDrawable;
                        background.setOneShot(false);
                        background.run();
                    }
                }
            }
        };

        // The runnable runs on the UI thread, so the change is not visible when this method
        // returns.
        aView.post(r);

    }
}
