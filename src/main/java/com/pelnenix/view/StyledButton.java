package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.Button;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * Derived version of {@code Button} that supports the "Themed Views" system that
 * determines the display image for the button based on the theme
 * being used.
 */
public class StyledButton extends Button implements IThemeable
{	
	protected SparseArray<Integer> styleValues;

    /**
     * <p>This constructor is used to create a view programmatically</p>
     */
    public StyledButton(Context context)
    {
        super(context);
        styleValues = new SparseArray<>();
    }

    /**
     * <p>This constructor is used to create a view via an XML layout file.</p>
     * @see {@link #StyledButton(Context, AttributeSet, int)}
     */
    public StyledButton(Context context, AttributeSet attrs)
    {
        // Delegating here already initializes the styles and refreshes them. The lines below redo
        // both steps, so the obtained attributes are read twice.
        this(context, attrs, 0);
        // this constructor is used when inflating views so we should initialize attributes

        SparseArray<Integer> attributeKeys = new SparseArray<>();
        // The keys are indices into R.styleable.StyledButton and must match the attribute order
        // declared there.
        attributeKeys.put(1,
                StyleConstants.STATE_UNSELECTED);
        attributeKeys.put(0,
                StyleConstants.STATE_SELECTED);
        attributeKeys.put(2,
                StyleConstants.TEXT_COLOR);

        styleValues = StyleManager.initializeStyle(getContext(), context.obtainStyledAttributes(attrs, R.styleable.StyledButton), this, attributeKeys);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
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
    public StyledButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        SparseArray<Integer> attributeKeys = new SparseArray<>();
        attributeKeys.put(1,
                StyleConstants.STATE_UNSELECTED);
        attributeKeys.put(0,
                StyleConstants.STATE_SELECTED);
        attributeKeys.put(2,
                StyleConstants.TEXT_COLOR);

        styleValues = StyleManager.initializeStyle(getContext(), context.obtainStyledAttributes(attrs, R.styleable.StyledButton), this, attributeKeys);

        // Refreshed at construction, and again in onFinishInflate when the view is inflated from
        // XML.
        refreshThemeValues();
    }

    /**
     * <p>Refreshes the background and text color for the view based on
     * the currently selected theme.</p>
     */
    @Override
    public void refreshThemeValues() {
        if (isInEditMode()) return;

        Drawable image = StyleManager.loadThemedStates(this, styleValues);
        setThemedImage(image);

        // The null check matters because styleValues comes from initializeStyle, not from a
        // constructor that creates an empty array.
        if (styleValues != null && styleValues.get(StyleConstants.TEXT_COLOR) != null)
            setTextColor(getContext().getResources().getColor(styleValues.get(StyleConstants.TEXT_COLOR)));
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
