/*
 * A frame layout whose background comes from the theme. The constructor reads a tiled flag and the
 * background, image key and tint color style values, and after inflation refreshThemeValues hands
 * the view to StyleManager.loadTheme. An image given to setThemedImage is set to repeat on both
 * axes if it is a bitmap and tiling is on. It is then multiply-tinted when the resources are a
 * ResourceProxy that reports the image key as tintable, and finally set as the background.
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
import android.widget.FrameLayout;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * A FrameLayout with themed background, image and tint attributes.
 */
public class StyledFrameLayout extends FrameLayout implements IThemeable {

    protected boolean tiled;
    protected SparseArray<Integer> styleValues;

    public StyledFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.StyledFrameLayout);
        // Attribute index 1, false by default, so bitmaps are not repeated unless the layout asks
        // for it.
        tiled = typedArray.getBoolean(1, false);

        SparseArray<Integer> attributeKeys = new SparseArray<>();
        attributeKeys.put(0, StyleConstants.BACKGROUND);
        attributeKeys.put(3, StyleConstants.IMAGE_KEY);
        attributeKeys.put(2, StyleConstants.TINT_COLOR);

        // The same typed array supplies both the tiled flag and the style values.
        styleValues = StyleManager.initializeStyle(getContext(), typedArray, this, attributeKeys);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        if (!isInEditMode()) {
            StyleManager.loadTheme(this, styleValues);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setThemedImage(Drawable image) {
        // Tiling applies only to BitmapDrawable; other drawables skip this step but can still be
        // tinted.
        if (image instanceof BitmapDrawable) {
            BitmapDrawable btDraw = (BitmapDrawable) image;
            if (tiled) {
                btDraw.setTileModeX(Shader.TileMode.REPEAT);
                btDraw.setTileModeY(Shader.TileMode.REPEAT);
            }
        }

        // Tinting runs before the drawable becomes the background, so the filter is already set
        // when it is first drawn.
        tintDrawable(image);
        setBackgroundDrawable(image);
    }

    /**
     * Checks the new image against the system for if it can be tinted, and tints it if so.
     *
     * @param image An image to be used as the new background of this view.
     */
    private void tintDrawable(Drawable image) {
        // Both an image key and a tint color are needed; without either the image is left
        // untinted.
        if (image != null &&
                styleValues.get(StyleConstants.IMAGE_KEY) != null &&
                styleValues.get(StyleConstants.TINT_COLOR) != null) {
            int color = styleValues.get(StyleConstants.TINT_COLOR);
            Resources res = getResources();
            // Only a ResourceProxy can say whether an image key is tintable; with plain Resources
            // no tint is applied.
            if (res != null && res instanceof ResourceProxy) {
                boolean canBeTinted = ((ResourceProxy) res).isTintableForImageKey(styleValues.get(
                        StyleConstants.IMAGE_KEY));
                if (canBeTinted) {
                    // The tint style value is a resource id and is resolved here; a resolved color
                    // of 0 skips the filter.
                    color = res.getColor(color);
                    if (color != 0) {
                        image.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                    }
                }
            }
        }
    }

    /**
     * Returns the background currently set, which is the last themed image only if nothing else
     * has replaced it.
     */
    @Override
    public Drawable getThemedImage() {
        return getBackground();
    }

}
