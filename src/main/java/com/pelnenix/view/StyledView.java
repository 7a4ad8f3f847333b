/*
 * A plain View whose only styled attribute is its background: the resource read at construction is
 * applied once inflation finishes and again on every refreshThemeValues call outside edit mode.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledView extends View implements IThemeable {

    protected SparseArray<Integer> styleValues;

    public StyledView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Style specific initialization: styleable attribute index -> style constant.
        final SparseArray<Integer> style = new SparseArray<>();
        // Index 0 of the StyledView styleable maps to the BACKGROUND constant.
        style.put(0, StyleConstants.BACKGROUND);

        // Styles are read here even in edit mode; only refreshThemeValues skips edit mode.
        styleValues = StyleManager.initializeStyle(getContext(),
                context.obtainStyledAttributes(attrs, R.styleable.StyledView),
                this, style);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        if (isInEditMode() == true) {
            return;
        }

        // styleValues is handed to StyleManager without a null check here.
        StyleManager.refreshBackgroundForView(StyledView.this, styleValues);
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
