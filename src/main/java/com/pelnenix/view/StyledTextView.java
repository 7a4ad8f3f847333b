/*
 * A TextView that, at construction, reads its styled attributes into a map from style constant to
 * resource, then applies background, text color, link color and compound drawables from that map
 * each time refreshThemeValues runs, first once inflation finishes. In edit mode the constructor
 * returns before reading styles, so styleValues stays null and every refresh returns early.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledTextView extends TextView implements IThemeable {

    protected SparseArray<Integer> styleValues;

    public StyledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (isInEditMode()) {
            return;
        }

        // Style specific initialization: styleable attribute index -> style constant.
        final SparseArray<Integer> style = new SparseArray<>();

        // Keys are indices into the StyledTextView styleable array and values are the style
        // constants the resolved resources are stored under, so each index must match that
        // attribute's position in the styleable.
        style.put(0, StyleConstants.BACKGROUND);
        style.put(6, StyleConstants.TEXT_COLOR);
        style.put(5, StyleConstants.LINK_COLOR);
        style.put(2, StyleConstants.DRAWABLE_LEFT);
        style.put(4, StyleConstants.DRAWABLE_TOP);
        style.put(3, StyleConstants.DRAWABLE_RIGHT);
        style.put(1, StyleConstants.DRAWABLE_BOTTOM);

        styleValues = StyleManager.initializeStyle(getContext(),
                context.obtainStyledAttributes(attrs, R.styleable.StyledTextView),
                this, style);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Applying the theme here means the themed colors and drawables replace whatever the XML
        // attributes set during super construction.
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        if (isInEditMode() == true) {
            return;
        }

        // Null when the constructor stopped early in edit mode, or if StyleManager produced no
        // map.
        if (styleValues == null) {
            return;
        }

        StyleManager.refreshBackgroundForView(StyledTextView.this, styleValues);


        // support style-specific text colors
        if (styleValues.get(StyleConstants.TEXT_COLOR) != null) {
            // The map holds color resource ids, not colors, so each is resolved through Resources
            // before use.
            setTextColor(getContext().getResources().getColor(styleValues.get(StyleConstants.TEXT_COLOR)));
        }

        if (styleValues.get(StyleConstants.LINK_COLOR) != null) {
            setLinkTextColor(getContext().getResources().getColor(styleValues.get(StyleConstants.LINK_COLOR)));
        }


        // support style-specific resources for image drawables
        if (styleValues.get(StyleConstants.DRAWABLE_LEFT) != null || styleValues.get(StyleConstants.DRAWABLE_TOP) != null
                || styleValues.get(StyleConstants.DRAWABLE_RIGHT) != null || styleValues.get(StyleConstants.DRAWABLE_BOTTOM) != null) {
            // If any one side has a style value, all four sides are set together, and
            // StyleManager.getImage is asked for every side, including sides without a value.
            setCompoundDrawablesWithIntrinsicBounds(
                    StyleManager.getImage(StyleConstants.DRAWABLE_LEFT, StyledTextView.this, styleValues),
                    StyleManager.getImage(StyleConstants.DRAWABLE_TOP, StyledTextView.this, styleValues),
                    StyleManager.getImage(StyleConstants.DRAWABLE_RIGHT, StyledTextView.this, styleValues),
                    StyleManager.getImage(StyleConstants.DRAWABLE_BOTTOM, StyledTextView.this, styleValues));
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
