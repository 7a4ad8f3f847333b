package com.pelnenix.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledFloatingActionButton extends FloatingActionButton implements IThemeable {

    protected SparseArray<Integer> styleValues;

    /**
     * <p>This constructor is used to create a view programmatically</p>
     */
    public StyledFloatingActionButton(Context context) {
        super(context);
        styleValues = new SparseArray<>();
    }

    /**
     * <p>This constructor is used to create a view via an XML layout file.</p>
     * @see {@link #StyledFloatingActionButton(Context, AttributeSet, int)}
     */
    public StyledFloatingActionButton(Context context, AttributeSet attrs) {
        // This skips the three-argument constructor, so there is no refresh here; onFinishInflate
        // does the refresh instead.
        super(context, attrs, 0);
        // this constructor is used when inflating views so we should initialize attributes

        SparseArray<Integer> attributeKeys = new SparseArray<>();
        attributeKeys.put(0, StyleConstants.BACKGROUND);
        attributeKeys.put(1, StyleConstants.TEXT_COLOR);

        styleValues = StyleManager.initializeStyle(getContext(), context.obtainStyledAttributes(attrs, R.styleable.StyledFloatingActionButton), this, attributeKeys);
    }

    /**
     * <p>From View documentation:</p>
     * <p>Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of
     * 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.</p>
     * <p>The method onFinishInflate() will be called after all children have been
     * added.</p>
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle An attribute in the current theme that contains a
     *        reference to a style resource that supplies default values for
     *        the view. Can be 0 to not look for defaults.
     */
    public StyledFloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        SparseArray<Integer> attributeKeys = new SparseArray<>();
        attributeKeys.put(0, StyleConstants.BACKGROUND);
        attributeKeys.put(1, StyleConstants.TEXT_COLOR);

        styleValues = StyleManager.initializeStyle(getContext(), context.obtainStyledAttributes(attrs, R.styleable.StyledFloatingActionButton), this, attributeKeys);

        refreshThemeValues();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
    }

    /**
     * <p>Refreshes the background, ripple and icon colors for the view based on
     * the currently selected theme.</p>
     */
    @Override
    public void refreshThemeValues() {
        if (isInEditMode()) return;

        Drawable image = StyleManager.loadThemedStates(this, styleValues);
        setThemedImage(image);

        if (styleValues != null && styleValues.get(StyleConstants.BACKGROUND) != null) {
            int color = styleValues.get(StyleConstants.BACKGROUND);
            // The tint is applied instead of relying only on the background drawable. The ripple
            // gets the same colour so that the pressed state matches.
            setBackgroundTintList(ColorStateList.valueOf(getContext().getResources().getColor(color)));
            // We also need to set the ripple color to match.
            setRippleColor(getContext().getResources().getColor(color));
        }

        if (styleValues != null && styleValues.get(StyleConstants.TEXT_COLOR) != null && getDrawable() != null) {
            int color = styleValues.get(StyleConstants.TEXT_COLOR);

            // mutate keeps the colour filter from spreading to other users of the same drawable
            // state.
            Drawable drawable = getDrawable();
            drawable.mutate().setColorFilter(getContext().getResources().getColor(color), PorterDuff.Mode.MULTIPLY);
            setImageDrawable(drawable);
        }
    }

    @Override
    public void setThemedImage(Drawable image) {
        // need to preserve interior padding if loading a new background
        int l = getPaddingLeft();
        int r = getPaddingRight();
        int t = getPaddingTop();
        int b = getPaddingBottom();
        setBackground(image);
        setPadding(l, t, r, b);
    }

    @Override
    public Drawable getThemedImage() {
        return getBackground();
    }
}
