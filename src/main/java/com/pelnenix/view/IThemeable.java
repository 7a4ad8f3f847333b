package com.pelnenix.view;

import android.graphics.drawable.Drawable;

/**
 * A view that can be re-themed: StyleManager calls refreshThemeValues when theme values change,
 * and the image loaders put themed or downloaded images in through setThemedImage (the
 * "themed image" is whatever slot the view shows its image in, e.g. an ImageView drawable or a
 * compound drawable).
 */
public interface IThemeable {

    /**
     * Re-reads the view's style values from the current theme and applies them.
     */
    void refreshThemeValues();

    /**
     * Shows the given image (may be null) in the view's image slot.
     */
    void setThemedImage(Drawable image);

    /**
     * @return the drawable currently in the view's image slot, or null
     */
    Drawable getThemedImage();
}
