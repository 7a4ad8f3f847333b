package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ImageView;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.DrawableTintingUtil;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * A Derived version of {@link ImageView} which has
 * theming capabilities. Colors applied to the background, or as a tint, are
 * reapplied when the theme values are refreshed.
 * <p>
 * At present tiling is confined to BitmapDrawables
 * 
 * <p>This is the component in the class hierarchy whose {@code #refreshThemeValues()} is overridden to change displays during theming.</p>
 */
public class StyledImageView extends ImageView implements IThemeable  {

    protected SparseArray<Integer> styleValues;

    private int tint;
    private int tintTarget;
    private boolean tiled;

    /**
     * This constructor starts with an empty styleValues map and with tint and tintTarget at -1.
     */
    public StyledImageView(Context context) {
        super(context);
        tint = -1;
        tintTarget = -1;
        styleValues = new SparseArray<Integer>();
    }

    public StyledImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StyledImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.StyledImageView);

        tiled = typedArray.getBoolean(1, false);
        // -1 means no tint, and the same sentinel applies to tintTarget. Only resource ids are
        // stored here.
        tint = typedArray.getResourceId(3, -1);
        tintTarget = typedArray.getResourceId(4, -1);

        SparseArray<Integer> attributeKeyList = new SparseArray<Integer>();
        attributeKeyList.put(2, StyleConstants.IMAGE_KEY);
        attributeKeyList.put(0, StyleConstants.BACKGROUND);

        styleValues = StyleManager.initializeStyle(getContext(), typedArray, this, attributeKeyList);
    }

    public void setTint(int tint) {
        this.tint = tint;
    }

    public void setTintTarget(int tintTarget) {
        this.tintTarget = tintTarget;
    }

    @Override
    public void refreshThemeValues() {
        if (!isInEditMode()) {
            StyleManager.loadTheme(this, styleValues);

            if(tint != -1) {
                // With a target colour, a colour matrix maps the target onto the tint. Without
                // one, the whole image is given a flat colour filter.
                if(tintTarget != -1) {
                    ColorMatrixColorFilter mask = new ColorMatrixColorFilter(DrawableTintingUtil.generateColorMatrix(getContext().getResources().getColor(tintTarget), getContext().getResources().getColor(tint)));
                    setColorFilter(mask);
                } else {
                    setColorFilter(getContext().getResources().getColor(tint));
                }
            }
        }
    }

    @Override
    public void setThemedImage(Drawable image) {
        if (image instanceof BitmapDrawable) {
            BitmapDrawable btDraw = (BitmapDrawable) image;
            if (tiled) {
                btDraw.setTileModeX(Shader.TileMode.REPEAT);
                btDraw.setTileModeY(Shader.TileMode.REPEAT);
            }
        }
        setImageDrawable(image);
    }

    @Override
    public Drawable getThemedImage() {
        return getDrawable();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
    }

    public void clearTintAndColorFilter(){
        // Resets to the sentinels so that a later refresh does not apply the tint again.
        tint = -1;
        tintTarget = -1;
        this.clearColorFilter();
    }
}
