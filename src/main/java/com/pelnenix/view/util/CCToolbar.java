/*
 * A toolbar that can be recolored at runtime: updateTheme passes itself to
 * MenuStyleHelper.colorizeToolbar, which sets the title, subtitle and background colors at once
 * and tints child buttons, menu items and the overflow icon from a posted task.
 */
package com.pelnenix.view.util;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

/**
 *
 * Custom toolbar that adds update theme logic.
 *
 */
public class CCToolbar extends Toolbar
{
    public CCToolbar(Context context)
    {
        super(context);
    }

    public CCToolbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CCToolbar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void updateTheme(AppCompatActivity activity, int foregroundColor, int backgroundColor)
    {
        MenuStyleHelper.colorizeToolbar(this, foregroundColor, backgroundColor, activity);
    }

}
