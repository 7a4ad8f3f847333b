package com.pelnenix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.controller.list.AutoScrollListView;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * Display a scrolling list of data i.e display vertical scrolling rows on an activity screen.
 *
 */
public class StyledListView extends AutoScrollListView implements IThemeable {

    protected SparseArray<Integer> styleValues;
    protected float _dividerWidth;

    /**
     * Creates the list view and reads its style attributes
     * @param context context of the view
     * @param attrs attributes defined in styleable StyledListView
     */
    @SuppressLint("Recycle")
    public StyledListView (Context context, AttributeSet attrs) {
        super(context, attrs);

        SparseArray<Integer> style = new SparseArray<>();
        TypedArray customAttrs = context.obtainStyledAttributes(attrs, R.styleable.StyledListView);
        style.put(1, StyleConstants.BACKGROUND);
        style.put(0, StyleConstants.TEXT_COLOR);
        style.put(2, StyleConstants.DIVIDER_COLOR);
        style.put(5, StyleConstants.IMAGE_KEY);

        // Reads the styled divider width at styleable index 3; it defaults to 1 when absent.
        _dividerWidth = customAttrs.getDimension(3, 1);

        styleValues = StyleManager.initializeStyle(getContext(), customAttrs, this, style);
    }

    /**
     * Applies the theme once the view is inflated.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
    }


    @Override
    public void setVisibility(int visibility) {
        // an empty list ignores requests to be hidden
        if (visibility != View.GONE || this.getCount() != 0) {
            super.setVisibility(visibility);
        }
    }

    @Override
    public void refreshThemeValues() {
        if (isInEditMode() || styleValues == null){
            return;
        }

        StyleManager.refreshBackgroundForView(this, styleValues);
        // If we're in edit mode, forget painting the stuff we don't care about
        if (isInEditMode()) {
            return;
        }

        // HINT_COLOR is never put into the style map here, so this runs only if initializeStyle
        // adds it.
        if (styleValues.get(StyleConstants.HINT_COLOR)!= null) {
            try {
                // A failing color lookup is logged and skipped so the rest of the theme is still
                // applied.
                setCacheColorHint(getContext().getResources().getColor(styleValues.get(StyleConstants.HINT_COLOR)));
            } catch (Exception e) {
                CCLogger.error(
                        this.toString() + ": Encountered exception while trying to set cache color hint.  Skipping this action. " +
                        e.toString());
            }
        }

        if (styleValues.get(StyleConstants.DIVIDER_COLOR) != null) {
            Drawable drawable = getDivider();
            if (drawable != null) {
                // The multiplier passed is a resource id, not a color value, while the added color
                // is resolved from the divider color resource.
                drawable.setColorFilter(new LightingColorFilter(
                        android.R.color.black,
                        getContext().getResources().getColor(styleValues.get(StyleConstants.DIVIDER_COLOR))));
                // Setting the divider again resets the divider height, so the height is restored
                // right after.
                setDivider(drawable);
                setDividerHeight(Math.round(_dividerWidth));
            }
        }
    }

    @Override
    public void setThemedImage(Drawable image) {
        setBackgroundDrawable(image);
    }

    @Override
    public Drawable getThemedImage() {
        return getBackground();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            // An IndexOutOfBoundsException during drawing drops that frame instead of crashing.
            super.dispatchDraw(canvas);
        } catch (IndexOutOfBoundsException e) {
            // ignored, the frame is skipped
        }
    }
}
