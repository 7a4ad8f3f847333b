/*
 * An edit text whose background, text color and link color come from theme style values read from
 * its XML attributes. Refresh hands the background to StyleManager.refreshBackgroundForView and
 * resolves the color resource ids. It runs after inflation and again on every invalidate.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.EditText;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledEditText extends EditText implements IThemeable {

    protected SparseArray<Integer> styleValues;

    public StyledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        SparseArray<Integer> attributeKeys = new SparseArray<>();
        attributeKeys.put(0, StyleConstants.BACKGROUND);
        attributeKeys.put(2, StyleConstants.TEXT_COLOR);
        attributeKeys.put(1, StyleConstants.LINK_COLOR);

        styleValues = StyleManager.initializeStyle(getContext(), context.obtainStyledAttributes(attrs, R.styleable.StyledEditText), this, attributeKeys);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        // Nothing is applied in the editor preview or when there are no style values.
        if (isInEditMode() || styleValues == null) return;

        StyleManager.refreshBackgroundForView(this, styleValues);

        // Text and link colors change only when their style value exists; otherwise the view keeps
        // the color it already has.
        if (styleValues.get(StyleConstants.TEXT_COLOR) != null)
            setTextColor(getContext().getResources().getColor(styleValues.get(StyleConstants.TEXT_COLOR)));

        if (styleValues.get(StyleConstants.LINK_COLOR) != null)
            setLinkTextColor(getContext().getResources().getColor(styleValues.get(StyleConstants.LINK_COLOR)));

    }

    /**
     * Reapplies the theme on every invalidate, after the superclass has marked the view for
     * redraw.
     */
    @Override
    public void invalidate() {
        super.invalidate();

        refreshThemeValues();
    }

    @Override
    public void setThemedImage(Drawable image) {}

    @Override
    public Drawable getThemedImage() {
        return null;
    }
}
