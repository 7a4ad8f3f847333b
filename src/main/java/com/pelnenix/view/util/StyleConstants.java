/*
 * Gives style attributes consecutive integer indices by incrementing a shared counter as each
 * constant is initialized.
 */
package com.pelnenix.view.util;

/**
 * Constant Index for Mobile Style
 */
public abstract class StyleConstants
{

    /**
     * Static fields initialize in declaration order, so BACKGROUND is 0, DIVIDER_COLOR 6,
     * IMAGE_KEY 7 and DRAWABLE_CURSOR 18. Inserting or reordering a constant shifts every value
     * after it.
     */
    private static int INDEX = 0;

    public static final int BACKGROUND = INDEX++;
    public static final int HINT_COLOR = INDEX++;
    public static final int TAB_INDICATOR_COLOR = INDEX++;
    public static final int TEXT_COLOR = INDEX++;
    public static final int DISABLED_TEXT_COLOR = INDEX++;
    public static final int LINK_COLOR = INDEX++;
    public static final int DIVIDER_COLOR = INDEX++;

    public static final int IMAGE_KEY = INDEX++;

    // a set of style attributes.
    public static final int STATE_SELECTED = INDEX++;
    public static final int STATE_UNSELECTED = INDEX++;

    // a set of Drawables.
    public static final int DRAWABLE_BACKGROUND = INDEX++;
    public static final int DRAWABLE_PROGRESS = INDEX++;
    public static final int DRAWABLE_LEFT = INDEX++;
    public static final int DRAWABLE_TOP = INDEX++;
    public static final int DRAWABLE_RIGHT = INDEX++;
    public static final int DRAWABLE_BOTTOM = INDEX++;

    public static final int DRAWABLE_AVERAGE_PROGRESS = INDEX++;

    /**
     * TINT_COLOR comes out as 17, right after DRAWABLE_AVERAGE_PROGRESS at 16.
     */
    public static final int TINT_COLOR = INDEX++;

    // drawable for cursor
    public static final int DRAWABLE_CURSOR = INDEX++;
}
