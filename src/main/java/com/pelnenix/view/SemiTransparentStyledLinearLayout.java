/*
 * Themes a linear layout as a semi-transparent panel. On refresh it works out a background color
 * and a text color from its style values, pushes both into a ColorSetter that is created on first
 * use, and notifies that setter's listener. It then paints its own background at 95% opacity.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.pelnenix.bearing.client.view.util.ColorSetter;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class SemiTransparentStyledLinearLayout extends StyledLinearLayout {

    private ColorSetter colorSetter;

    public SemiTransparentStyledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void refreshThemeValues() {
        // Skipped in the layout editor preview, so no theme resources are read there.
        if (!isInEditMode()) {

            // Set default colors
            int background = ColorSetter.COLOR_DARK;
            int text = Color.WHITE;

            // Retrieve theme colors
            if (styleValues.get(StyleConstants.BACKGROUND) != null) {
                // Style values hold color resource ids, so each is resolved through getColor.
                // BACKGROUND wins, TINT_COLOR is used only when no background is set, and with
                // neither the dark default stays.
                background = getResources().getColor(styleValues.get(StyleConstants.BACKGROUND));
            } else if (styleValues.get(StyleConstants.TINT_COLOR) != null) {
                background = getResources().getColor(styleValues.get(StyleConstants.TINT_COLOR));
            }
            if (styleValues.get(StyleConstants.TEXT_COLOR) != null) {
                text = getResources().getColor(styleValues.get(StyleConstants.TEXT_COLOR));
            }

            // Set ColorSetter colors
            getColorSetter().setBackgroundColor(background);
            getColorSetter().setIconLabelColor(text);
            // Runs after both setters, so the listener is told once, when both new colors are
            // already in place.
            getColorSetter().notifyListener();

            // Set transparent background color
            setBackgroundColor(StyleManager.applyAlpha(background, 0.95F));
        }
    }

    /**
     * Created on first use, so callers may fetch it before any refresh; every later call returns
     * the same instance.
     */
    public ColorSetter getColorSetter() {
        if (colorSetter == null) {
            colorSetter = new ColorSetter();
        }
        return colorSetter;
    }
}
