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
import android.widget.RelativeLayout;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * Styled version of a {@link RelativeLayout}
 *
 */
public class StyledRelativeLayout extends RelativeLayout implements IThemeable {
    protected SparseArray<Integer>  styleValues;
    protected boolean               tiled;

    /**
     * Creates the layout and reads its style attributes
     * @param context context of the view
     * @param attrs attributes defined in styleable StyledRelativeLayout
     * @param defStyle Style attribute to apply to this view.
     */
    public StyledRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initStyleAttributes(attrs, context);
    }

    /**
     * Creates the layout and reads its style attributes
     * @param context context of the view
     * @param attrs attributes defined in styleable StyledRelativeLayout
     */
    public StyledRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStyleAttributes(attrs, context);
    }

    /**
     * Initialize AttributeSet for Styleable StyledRelativeLayout
     * @param attrs attributes defined in styleable StyledRelativeLayout
     * @param context context of the view
     */
    protected void initStyleAttributes(AttributeSet attrs, Context context) {
        TypedArray customAttrs = context.obtainStyledAttributes(attrs, R.styleable.StyledRelativeLayout);
        // Null-checked although obtainStyledAttributes normally returns an array; without it
        // styleValues stays null.
        if (customAttrs != null) {
            tiled = customAttrs.getBoolean(2, false);

            SparseArray<Integer> style = new SparseArray<>();
            style.put(1, StyleConstants.BACKGROUND);
            style.put(4, StyleConstants.IMAGE_KEY);
            style.put(3, StyleConstants.TINT_COLOR);

            // Alpha from index 0 defaults to 1.0, fully opaque.
            initAlpha(customAttrs);
            styleValues = StyleManager.initializeStyle(getContext(), customAttrs, this, style);
        }
    }

    /**
     * Applies the theme once the layout is inflated.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
    }

    /**
     * Set alpha value from Styled attributes
     * @param customAttrs attributes defined in styleable StyledRelativeLayout
     */
    private void initAlpha(TypedArray customAttrs) {
        float alpha = customAttrs.getFloat(0, 1.0f);
        setAlpha(alpha);
    }

    /**
     * Creates the layout without style attributes
     */
    public StyledRelativeLayout(Context context) {
        // This constructor leaves styleValues null; refreshThemeValues then depends on
        // StyleManager, and tintDrawable skips tinting.
        super(context);
    }


    @Override
    public void refreshThemeValues() {
        // If we're in edit mode, forget painting the stuff we don't care about
        if (isInEditMode()) {
            return;
        }
        StyleManager.loadTheme(this, styleValues);
    }

    @Override
    public void setThemedImage(Drawable image) {
        // With no image, the layout skips its own drawing.
        setWillNotDraw(image == null);
        if (image instanceof BitmapDrawable) {
            BitmapDrawable btDraw = (BitmapDrawable) image;
            if (tiled) {
                btDraw.setTileModeX(Shader.TileMode.REPEAT);
                btDraw.setTileModeY(Shader.TileMode.REPEAT);
            }
        }

        // Tinting happens before the drawable becomes the background so the first draw is already
        // tinted.
        tintDrawable(image);
        setBackground(image);
    }

    /**
     * Tints the image with the styled tint color if its image key is tintable
     * @param image Image defined in Styleable StyledRelativeLayout
     */
    private void tintDrawable(Drawable image) {
        if (image != null && styleValues != null &&
                styleValues.get(StyleConstants.IMAGE_KEY) != null &&
                styleValues.get(StyleConstants.TINT_COLOR) != null) {

            int colorResId = styleValues.get(StyleConstants.TINT_COLOR);
            Resources resources = getResources();
            if (resources != null && resources instanceof ResourceProxy) {
                ResourceProxy resourceProxy = (ResourceProxy)resources;
                boolean tintable = resourceProxy.isTintableForImageKey(styleValues.get(StyleConstants.IMAGE_KEY));
                if (tintable) {
                    int color = resources.getColor(colorResId);
                    // A zero color would blank the image under MULTIPLY, so it is skipped.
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
