package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ImageButton;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * 
 * This class implements a standard image button and adds on theming. By
 * default, refreshThemeValues() is called inside the constructor.
 * 
 * <p>This is the component in the class hierarchy whose {@code #refreshThemeValues()} is overridden to change displays during theming.</p>
 *
 */
public class StyledImageButton extends ImageButton implements IThemeable {

    protected SparseArray<Integer> _styleValues;

    public StyledImageButton(Context context, AttributeSet attrs) {
        // Delegation keeps a single init path, so both XML constructors refresh the theme once at
        // construction.
        this(context, attrs, 0);
    }

    public StyledImageButton(Context context, AttributeSet attrs, int defStyle) {   
        super(context, attrs, defStyle);
        
        SparseArray<Integer> attributeKeyList = new SparseArray<Integer>();
        attributeKeyList.put(0, StyleConstants.STATE_SELECTED);
        attributeKeyList.put(1, StyleConstants.STATE_UNSELECTED);

        _styleValues = StyleManager.initializeStyle(getContext(), context.obtainStyledAttributes(attrs, R.styleable.StyledImageButton), this, attributeKeyList);

        // Runs at construction because this class has no onFinishInflate refresh.
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        if (!isInEditMode()) {
            // loadTheme runs first, and then the state image replaces the foreground drawable.
            StyleManager.loadTheme(this, _styleValues);
            Drawable image = StyleManager.loadThemedStates(this, _styleValues);
            setThemedImage(image);
        }
    }

    @Override
    public void setThemedImage(Drawable image) {
        this.setImageDrawable(image);
    }

    @Override
    public Drawable getThemedImage() {
        return this.getDrawable();
    }

}
