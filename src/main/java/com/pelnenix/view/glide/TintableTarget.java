/*
 * Displays a Glide-loaded drawable in an ImageView and tells a PendingImageLayout parent when
 * loading ends. If tinting is on, it first recolors the drawable's middle gray to a color
 * resource. The success and failure callbacks both end by calling notifyResourceReady, so the
 * parent hears about every finished request.
 */
package com.pelnenix.view.glide;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.PendingImageLayout;
import com.pelnenix.view.util.DrawableTintingUtil;

/**
 * ImageView target that optionally tints the loaded drawable from middle gray to the
 * given color resource, and notifies a parent PendingImageLayout once loading is done.
 */
public class TintableTarget extends DrawableImageViewTarget
{

    private final int tintColorRes;
    private final boolean isTintable;
    private final String TAG = TintableTarget.class.getSimpleName();

    public TintableTarget(ImageView view, boolean isTintable, int tintColorRes) {
        super(view);
        this.isTintable = isTintable;
        this.tintColorRes = tintColorRes;
    }

    @Override
    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        if (isTintable == true) {
            // This is the fallback when the view is gone or the resource is missing. Mapping
            // middle gray onto itself gives ratio 1 and offset 0 for each channel, so the drawable
            // looks unchanged.
            int tintColor = DrawableTintingUtil.MIDDLE_GRAY;
            if (view != null) {
                try {
                    tintColor = view.getResources().getColor(tintColorRes);
                } catch (Resources.NotFoundException ex) {
                    CCLogger.warn(TAG, "Can not find resource color " + ex.getMessage());
                }
            }
            DrawableTintingUtil.tintDrawable(
                    resource,
                    DrawableTintingUtil.MIDDLE_GRAY,
                    tintColor);
        }
        // The color filter is set before the superclass puts the drawable into the view, so it is
        // already tinted when shown.
        super.onResourceReady(resource, transition);
        notifyResourceReady();
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);
        notifyResourceReady();
    }

    private void notifyResourceReady() {
        // Only the direct parent is checked, so a PendingImageLayout higher up the hierarchy is
        // not notified.
        if(view != null && (view.getParent() instanceof PendingImageLayout)) {
            ((PendingImageLayout) view.getParent()).onResourceReady();
        }
    }
}
