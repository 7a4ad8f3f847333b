/*
 * Holds the colors for one tinted screen area: an icon and label color, and a background color.
 * From how dark the background is, it derives a foreground that is either white or the dark grey
 * resource color, and it can match or contrast with the background. Callers set the colors and
 * then apply the tint and selector helpers to drawables and views. The setters notify nobody, so a
 * caller must call notifyListener itself after its changes.
 */
package com.pelnenix.bearing.client.view.util;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.RGBColor;

public class ColorSetter {
    /**
     * Resolved once, when the class loads, so the application context must already be available on
     * first use of this class.
     */
    public static final int COLOR_DARK = ApplicationDelegate.getContext().getResources().getColor(R.color.cc_dark_grey);

    /**
     * Only setBackgroundColor updates this flag, so it starts false while the background starts
     * white.
     */
    private boolean hasDarkBackground;

    private int iconLabelColor = COLOR_DARK;
    private int backgroundColor = Color.WHITE;

    private ColorSetterListener listener;

    public void setListener(ColorSetterListener listener) {
        this.listener = listener;
    }

    public void notifyListener() {
        if (listener != null) {
            listener.notifyColorsUpdated();
        }
    }

    public void setIconLabelColor(int color) {
        iconLabelColor = color;
    }

    public int getIconLabelColor() {
        return iconLabelColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        this.hasDarkBackground = RGBColor.isDark(backgroundColor);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void tintWithIconLabelColor(final Drawable image) {
        if (image != null) {
            // MULTIPLY scales each pixel's channels by the tint, so white areas of the image take
            // the tint and black areas stay black.
            image.setColorFilter(iconLabelColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    public void tintForBackground(final Drawable image) {
        if (image != null) {
            image.setColorFilter(getBackgroundDependentColor(), PorterDuff.Mode.MULTIPLY);
        }
    }

    public void setSelectorBackground(final View view) {
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first entry that matches the view's state, and the empty
        // state set matches every state. It must therefore be added last, or the pressed and
        // focused entries would never show.
        states.addState(new int[] {android.R.attr.state_pressed},
                ApplicationDelegate.getContext().getResources().getDrawable(R.color.button_highlight));
        states.addState(new int[] {android.R.attr.state_focused},
                ApplicationDelegate.getContext().getResources().getDrawable(R.color.button_highlight));
        // default state: background color with the alpha channel cleared
        states.addState(new int[] { }, new ColorDrawable(getBackgroundColor() & 0x00ffffff));
        // For example, a background of 0xFF336699 becomes 0x00336699 when idle, so a visible color
        // appears only while the view is pressed or focused.
        view.setBackground(states);
    }

    public int getBackgroundDependentColor() {
        return getBackgroundDependentColor(true);
    }

    public int getBackgroundDependentColor(boolean contrasting) {
        int color;
        // Contrasting gives white on a dark background and dark grey on a light one;
        // non-contrasting swaps the two.
        if (contrasting) {
            color = hasDarkBackground ? Color.WHITE : COLOR_DARK;
        } else {
            color = hasDarkBackground ? COLOR_DARK : Color.WHITE;
        }
        return color;
    }

    public interface ColorSetterListener {
        public void notifyColorsUpdated();
    }
}
