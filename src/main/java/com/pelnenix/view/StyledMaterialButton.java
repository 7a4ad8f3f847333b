package com.pelnenix.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.pelnenix.bearing.R;
import com.pelnenix.util.RGBColor;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * StyledMaterialButton widget sets the background tint, text colors and tint color of the button
 * based on the attributes defined in resources
 */
public class StyledMaterialButton extends AppCompatButton implements IThemeable {

    protected SparseArray<Integer> styleValues;

    /**
     * Creates the button and reads its style attributes
     * @param context context of the view
     * @param attrs attributes defined in styleable StyledMaterialButton
     */
    public StyledMaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Themed resources are unavailable in the layout editor, so styling is skipped there and
        // styleValues stays null.
        if (!isInEditMode()) {
            SparseArray<Integer> style = new SparseArray<>();
            style.put(0, StyleConstants.BACKGROUND);
            style.put(2, StyleConstants.TEXT_COLOR);
            style.put(1, StyleConstants.DISABLED_TEXT_COLOR);
            style.put(3, StyleConstants.TINT_COLOR);
            TypedArray customAttrs = context.obtainStyledAttributes(attrs, R.styleable.StyledMaterialButton);
            styleValues = StyleManager.initializeStyle(getContext(), customAttrs, this, style);

            // The theme is applied here and again in onFinishInflate; the refresh only re-applies
            // the same values.
            refreshThemeValues();
        }
    }

    /**
     * Set the background color of the button, with a state selected background style
     * @param color Item color
     */
    public void setStyledBackgroundColor(int color) {
        int colorNormal = getResources().getColor(color);
        // Pressed state uses a darker shade of the normal color.
        int colorDarker = RGBColor.darken(colorNormal);
        int disabledColor = getResources().getColor(com.pelnenix.appRlu4oSX2JZ.R.color.cc_medium_grey);

        // ColorStateList picks the first matching row, so pressed wins over focused, and the empty
        // row last is the default.
        ColorStateList tintList = new ColorStateList(new int[][]{
                new int[]{ android.R.attr.state_pressed},
                new int[]{ android.R.attr.state_focused},
                new int[]{ -android.R.attr.state_enabled},
                new int[]{}
        },
        new int[]{
                colorDarker,
                colorNormal,
                disabledColor,
                colorNormal
        });
        setSupportBackgroundTintList(tintList);
    }

    /**
     * Set the drawable color of the button
     * @param styledDrawableLeft button color
     */
    public void setStyledDrawableStart(int styledDrawableLeft) {
        // Index 0 of the relative drawables is the start side, which is left in left-to-right
        // layouts.
        Drawable compoundDrawable = getCompoundDrawablesRelative()[0];
        if (compoundDrawable != null) {
            compoundDrawable.setColorFilter(getResources().getColor(styledDrawableLeft), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the theme once the button is inflated.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        // If we're in edit mode, forget painting the stuff we don't care about
        if (isInEditMode() || styleValues == null) {
            return;
        }

        // Setting the background via styled background color
        if (styleValues.get(StyleConstants.BACKGROUND) != null) {
            // The tint list set here is replaced by the TINT_COLOR block below when both are
            // styled.
            setStyledBackgroundColor(styleValues.get(StyleConstants.BACKGROUND));
        }

        if (styleValues.get(StyleConstants.TEXT_COLOR) != null) {
            // Disabled text defaults to a medium light grey unless DISABLED_TEXT_COLOR is styled.
            int disabledTextColor = getResources().getColor(com.pelnenix.appRlu4oSX2JZ.R.color.cc_medium_light_grey);

            if (styleValues.get(StyleConstants.DISABLED_TEXT_COLOR) != null) {
                disabledTextColor = getResources().getColor(styleValues.get(StyleConstants.DISABLED_TEXT_COLOR));
            }

            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{ -android.R.attr.state_enabled},
                            new int[]{}
                    },
                    new int[]{
                            disabledTextColor,
                            getResources().getColor(styleValues.get(StyleConstants.TEXT_COLOR))
                    }
            );
            setTextColor(colorStateList);
        }

        if (styleValues.get(StyleConstants.TINT_COLOR) != null) {
            int backgroundTintColor = getResources().getColor(styleValues.get(StyleConstants.TINT_COLOR));
            // A single empty state row applies the same tint in every state.
            ColorStateList colorState = new ColorStateList(new int[][]{new int[]{}}, new int[]{backgroundTintColor});
            setSupportBackgroundTintList(colorState);
        }

        invalidate();
    }

    /**
     * Deliberately empty: this button themes through tints, not images, so getThemedImage returns
     * null.
     */
    @Override
    public void setThemedImage(Drawable image) {

    }

    @Override
    public Drawable getThemedImage() {
        return null;
    }
}
