/*
 * Reads the layout's style attributes once at construction into styleValues, and applies the theme
 * through StyleManager.loadTheme after inflation or whenever refreshThemeValues is called again.
 * setThemedImage optionally tiles a bitmap background, tints it when the resources allow it, and
 * installs it as the view background. getThemedImage returns that background.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.LinearLayout;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * Styled version of a {@link LinearLayout}
 *
 */
public class StyledLinearLayout extends LinearLayout implements IThemeable {

    /**
     * Looked up by StyleConstants keys; a key with no value reads as null, which tintDrawable
     * treats as "no tint".
     */
    protected SparseArray<Integer> styleValues;
    protected boolean tiled;
    private boolean highlightable;

    /**
     * Creates the layout and reads its style attributes
     * @param context context of the view
     * @param attrs attributes defined in styleable StyledLinearLayout
     */
    public StyledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray customAttrs = context.obtainStyledAttributes(attrs, R.styleable.StyledLinearLayout);
        // Styleable index 3 is the tiling flag and index 1 the highlight flag; both default to
        // false.
        tiled = customAttrs.getBoolean(3, false);
        highlightable = customAttrs.getBoolean(1, false);
        // Maps styleable attribute indexes to StyleConstants keys for initializeStyle; for
        // example, attribute index 4 is read as TINT_COLOR.
        SparseArray<Integer> style = new SparseArray<>();
        style.put(0, StyleConstants.BACKGROUND);
        style.put(5, StyleConstants.IMAGE_KEY);
        style.put(4, StyleConstants.TINT_COLOR);
        style.put(2, StyleConstants.TEXT_COLOR);
        styleValues = StyleManager.initializeStyle(getContext(), customAttrs, this, style);
    }

    /**
     * Applies the theme once the layout is inflated.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Theming runs only after children are inflated, so the theme is applied to a complete
        // layout.
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        if (!isInEditMode()) {
            StyleManager.loadTheme(this, styleValues);
        }
    }

    public boolean getHighlightable() {
        return highlightable;
    }

    @Override
    public void setThemedImage(Drawable image) {
        if (image instanceof BitmapDrawable) {
            BitmapDrawable btDraw = (BitmapDrawable) image;
            // Tiling applies only to BitmapDrawable; any other drawable is used unchanged.
            if (tiled) {
                btDraw.setTileModeX(Shader.TileMode.REPEAT);
                btDraw.setTileModeY(Shader.TileMode.REPEAT);
            }
        }

        // The tint is applied before the drawable becomes the background.
        tintDrawable(image);
        setBackgroundDrawable(image);
    }

    private void tintDrawable(Drawable image) {
        if (image != null &&
                styleValues.get(StyleConstants.IMAGE_KEY) != null &&
                styleValues.get(StyleConstants.TINT_COLOR) != null) {

            int colorResId = styleValues.get(StyleConstants.TINT_COLOR);
            Resources resources = getResources();
            // Only a ResourceProxy can report whether an image key is tintable; plain Resources
            // skip tinting.
            if (resources != null && resources instanceof ResourceProxy) {
                ResourceProxy resourceProxy = (ResourceProxy)resources;
                boolean tintable = resourceProxy.isTintableForImageKey(styleValues.get(StyleConstants.IMAGE_KEY));
                if (tintable) {
                    int color = resources.getColor(colorResId);
                    // A color of 0 is skipped because a MULTIPLY filter with zero alpha would make
                    // the image fully transparent.
                    if (color != 0) {
                        image.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                    }
                }
            }
        }
    }

    @Override
    public Drawable getThemedImage() {
        return getBackground();
    }

}
