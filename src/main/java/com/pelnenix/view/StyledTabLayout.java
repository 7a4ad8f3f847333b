package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.pelnenix.bearing.R;
import com.pelnenix.util.RGBColor;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledTabLayout extends TabLayout implements IThemeable {

    protected SparseArray<Integer> styleValues;

    public StyledTabLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        if (isInEditMode()) {
            return;
        }

        // Style specific initialization: styleable attribute index -> style constant.
        final SparseArray<Integer> style = new SparseArray<>();
        // Keys are indexes into R.styleable.StyledTabLayout and must match the attribute order
        // there.
        style.put(0, StyleConstants.BACKGROUND);
        style.put(1, StyleConstants.TEXT_COLOR);
        style.put(2, StyleConstants.TAB_INDICATOR_COLOR);

        styleValues = StyleManager.initializeStyle(getContext(),
                context.obtainStyledAttributes(attrs, R.styleable.StyledTabLayout),
                this, style);

        // Styles are applied right away in the constructor, since this class does not override
        // onFinishInflate.
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        if (isInEditMode() == true) {
            return;
        }

        if (styleValues == null) {
            return;
        }


        // set the background color
        if (styleValues.get(StyleConstants.BACKGROUND) != null) {
            setBackgroundColor(getResources().getColor(styleValues.get(StyleConstants.BACKGROUND)));
        }

        // set the selected and unselected tab text colors, using the same color, one with full opacity
        // for the selected tab text color and another with 0.7 alpha for the unselected state
        if (styleValues.get(StyleConstants.TEXT_COLOR) != null) {
            final int textColor = getResources().getColor(styleValues.get(StyleConstants.TEXT_COLOR));
            // For example, with alpha 0.7 a text color at full opacity becomes about 70% opacity
            // for unselected tabs; the selected tab keeps the full color.
            setTabTextColors(RGBColor.adjustAlpha(textColor, 0.7f), textColor);
        }

        // set the tab indicator color
        if (styleValues.get(StyleConstants.TAB_INDICATOR_COLOR) != null) {
            setSelectedTabIndicatorColor(getResources().getColor(styleValues.get(StyleConstants.TAB_INDICATOR_COLOR)));
        }
    }

    @Override
    public void setThemedImage(Drawable image) {
        // not implemented
    }

    @Override
    public Drawable getThemedImage() {
        return null;
    }
}
