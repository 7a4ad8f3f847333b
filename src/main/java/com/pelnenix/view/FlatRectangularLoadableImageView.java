/*
 * Adds nothing to LoadableImageView: its three constructors only pass their arguments to the
 * matching superclass constructors, so all loading and drawing is inherited.
 */
package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The rectangular member of the loadable image views: the image fills the view's whole rectangle
 * with square corners (photos in feed cards), unlike {@link RoundedLoadableImageView}, which cuts
 * it to a circle.
 */
public class FlatRectangularLoadableImageView extends LoadableImageView {

    public FlatRectangularLoadableImageView(Context context) {
        super(context);
    }

    public FlatRectangularLoadableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlatRectangularLoadableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
