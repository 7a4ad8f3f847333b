/*
 * A button whose selected state drives the tinting of its compound drawables. setCheckedState
 * marks the view selected and puts a SRC_ATOP color filter on each compound drawable that is
 * present, using the checked or the unchecked color resource. The ignoreUncheckedColor attribute
 * makes the unchecked state clear the filter instead. Theme refresh just reapplies the filter for
 * the current selected state, and this class keeps no themed image.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.pelnenix.bearing.R;

/**
 * <p>Implements a button with a custom toggle state that tints its compound drawables</p>
 */
public class StyledCustomToggleButton extends Button implements IThemeable
{
    /**
     * Color resource ids, not resolved colors; they are looked up through getResources each time a
     * state is applied.
     */
    int uncheckedColor;
    int checkedColor;

    private PorterDuff.Mode porterDuffMode;

    private boolean ignoreUncheckedColor;

    public StyledCustomToggleButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.StyledCustomToggleButton, 0, 0);

        // Styleable attribute index 0, false by default, so unchecked drawables are tinted unless
        // the layout opts out.
        ignoreUncheckedColor = arr.getBoolean(0, false);

        setCheckedColor(com.pelnenix.appRlu4oSX2JZ.R.color.list_section_header_base); // set checked to base dark
        setUncheckedColor(com.pelnenix.appRlu4oSX2JZ.R.color.cc_dark_grey); // set unchecked to dark off-grey

        porterDuffMode = PorterDuff.Mode.SRC_ATOP;
        setTextColor(getResources().getColor(com.pelnenix.appRlu4oSX2JZ.R.color.cc_medium_dark_grey));
    }

    public void setCheckedState(boolean isChecked)
    {
        setSelected(isChecked);

        Drawable[] drawables = getCompoundDrawables();

        for (Drawable drawable : drawables)
        {
            // Empty compound drawable slots come back as null and are skipped.
            if (drawable != null)
            {
                if (isChecked)
                {
                    drawable.setColorFilter(getResources().getColor(checkedColor), porterDuffMode);
                }
                else
                {
                    if(ignoreUncheckedColor) {
                        drawable.setColorFilter(null);
                    } else {
                        drawable.setColorFilter(getResources().getColor(uncheckedColor), porterDuffMode);
                    }
                }
            }
        }
    }

    /**
     * Stores a resource id only; the new color shows after the next setCheckedState or
     * refreshThemeValues call.
     */
    public void setCheckedColor(int checkedColorResId)
    {
        checkedColor = checkedColorResId;
    }

    public void setUncheckedColor(int uncheckedColorResId)
    {
        uncheckedColor = uncheckedColorResId;
    }

    /**
     * Reapplies the current checked state theming, if applicable
     */
    @Override
    public void refreshThemeValues()
    {
        setCheckedState(isSelected());
    }

    @Override
    public void setThemedImage(Drawable image)
    {
        // ignore; we don't use a different background
    }

    @Override
    public Drawable getThemedImage()
    {
        return null;
    }
}
