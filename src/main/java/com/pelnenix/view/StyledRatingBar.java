package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.RatingBar;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * Custom widget displaying a rating with a themed background image and
 * themed rating image.
 *
 */
public class StyledRatingBar extends RatingBar implements IThemeable {
    protected SparseArray<Integer> styleValues;
    protected boolean             hasRated             = false;
    protected float               stepSize             = 1.0f;
    protected float               stepSizeAveraged     = 0.5f;

    private   Bitmap              _sampleTile          = null;

    /**
     * Creates the rating bar and reads its style attributes
     * @param context  context of the view
     * @param attrs attributes defined in styleable StyledRatingBar
     * @param defStyle defStyle for the class
     */
    public StyledRatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        SparseArray<Integer> style = new SparseArray<Integer>();
        style.put(1, StyleConstants.DRAWABLE_BACKGROUND); // background
        style.put(2, StyleConstants.DRAWABLE_PROGRESS); // progress
        style.put(0, StyleConstants.DRAWABLE_AVERAGE_PROGRESS); // averageProgress
        // This TypedArray is handed to initializeStyle; a second one is obtained below for the
        // step sizes and recycled.
        styleValues = StyleManager.initializeStyle(getContext(),  context.obtainStyledAttributes(attrs, R.styleable.StyledRatingBar), this, style);

        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.StyledRatingBar);
        // Index 3 is the step size once rated, index 4 the step size while showing an average;
        // defaults are 1.0 and 0.5.
        stepSize = values.getFloat(3, 1.0f);
        stepSizeAveraged = values.getFloat(4, 0.5f);
        values.recycle();
    }

    /**
     * Sets the hasRated flag and refreshes the theme
     *
     * @param hasRated given hasRated flag
     */
    public void setHasRated(boolean hasRated) {
        setHasRated(hasRated, true);
    }

    /**
     * Sets the value of `hasRated` and refreshes the style accordingly if `refreshTheme` is true
     */
    public void setHasRated(boolean hasRated, boolean refreshTheme) {
        // Unchanged values return early, so the step size and theme are not reset needlessly.
        if (hasRated != this.hasRated) {
            this.hasRated = hasRated;

            // a rated bar uses the rating step size, otherwise the averaged one
            if (this.hasRated) setStepSize(stepSize);
            else setStepSize(stepSizeAveraged);

            if (refreshTheme) {
                refreshThemeValues();
            }
        }
    }

    /**
     * Creates the rating bar without attributes
     * @param context context of the view
     */
    public StyledRatingBar(Context context) {
        this(context, null, 0);
    }

    /**
     * Creates the rating bar with the given attributes
     *
     * @param context context of the view
     * @param attrs attributes defined in styleable StyledRatingBar
     */
    public StyledRatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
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
    public void refreshThemeValues() {
        // If we're in edit mode, forget rendering it
        if (!isInEditMode()) {
            // hasRated picks between the progress and the average-progress drawable.
            Drawable background = StyleManager.loadThemedRatingBar(this, styleValues, hasRated);

            if (background != null) {
                setThemedImage(background);
            }
        }
    }

    @Override
    public void setThemedImage(Drawable image) {
        // Outer layers are not clipped; only progress layers get clipped inside tileifyHack.
        Drawable tiledDrawable = tileifyHack(image, false);
        setProgressDrawable(tiledDrawable);
    }

    /* (non-Javadoc)
     * @see android.widget.ProgressBar#onMeasure(int, int)
     *
     * Override just to ensure if we have a tiled drawable that we layout the view in the proper size.
     * If the drawable is not in a scaled view it may overlap other views
     */
    @Override
    synchronized protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width is one tile per star, e.g. a 20px tile with 5 stars asks for 100px, resolved
        // against the spec; height is one tile high.
        if (_sampleTile != null) {
            final int w = _sampleTile.getWidth() * getNumStars();
            final int h = _sampleTile.getHeight();
            setMeasuredDimension(resolveSize(w,
                                             widthMeasureSpec), h);
        }
    }

    /**
     * Converts a drawable to a tiled version of itself. It will recursively
     * traverse layer drawables.
     */
    private Drawable tileifyHack(Drawable drawable, boolean clip) {
        Drawable result = drawable;
        if (drawable instanceof LayerDrawable) {
            LayerDrawable background = (LayerDrawable) drawable;
            final int N = background.getNumberOfLayers();
            Drawable[] newLayers = new Drawable[N];

            for (int i = 0; i < N; i++) {
                // Progress and secondary progress layers are clipped so their fill shows only the
                // rated fraction.
                int id = background.getId(i);
                newLayers[i] = tileifyHack(background.getDrawable(
                        i),
                                           (id == android.R.id.progress || id == android.R.id.secondaryProgress));
            }

            LayerDrawable layeredResult = new LayerDrawable(newLayers);
            result = layeredResult;
            for (int i = 0; i < N; i++) {
                // Layer ids are copied so ProgressBar can still find the progress layers by id.
                layeredResult.setId(i,
                                    background.getId(i));
            }

        } else if (drawable instanceof BitmapDrawable) {
            final Bitmap tileBitmap = ((BitmapDrawable) drawable).getBitmap();
            // Only the first bitmap met is kept as the sample tile that sizes onMeasure.
            if (_sampleTile == null) {
                _sampleTile = tileBitmap;
            }
            final ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
            // Repeats horizontally so one star image fills the bar; clamps vertically.
            BitmapShader bitmapShader = new BitmapShader(tileBitmap,
                                                         Shader.TileMode.REPEAT,
                                                         Shader.TileMode.CLAMP);
            shapeDrawable.getPaint().setShader(bitmapShader);

            if (clip) {
                // Clipping from the left, horizontally, matches ProgressBar's level-based fill.
                result = new ClipDrawable(shapeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
            } else {
                result = shapeDrawable;
            }
        }
        return result;
    }

    @Override
    public Drawable getThemedImage() {
        return getProgressDrawable();
    }

}
