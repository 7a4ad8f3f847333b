/*
 * Draws a filled circle with an optional black outline, centred in the view. XML attributes give
 * the stroke width, fill colour resource and radius. The path is rebuilt on size changes, and the
 * view measures to the circle's diameter plus padding. The fill normally comes from the colour
 * resource, but once setColor stores a runtime override, refreshThemeValues applies that override
 * instead.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.pelnenix.bearing.R;

public class Circle extends View implements IThemeable {


    private Paint fill;
    private Paint stroke;
    private Path path;

    //used when the color is set at runtime
    private int colorOverride = Integer.MIN_VALUE;

    /**
     * Colour resource id, or -1 when the attribute is absent; only positive ids are resolved.
     */
    private int colorRef;
    private float strokeWidth;
    /**
     * Radius in pixels; both the path and the measured size use it, not the view's actual bounds.
     */
    private float radius;


    public Circle(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes must be read first because initializeDrawables uses colorRef and strokeWidth.
        initializeColors(context, attrs);

        initializeDrawables();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawPath(path, fill);

        if(strokeWidth > 0) {
            canvas.drawPath(path, stroke);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The centre depends on the real width and height, so the path is rebuilt after every size
        // change.
        buildPath();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The cast applies before doubling, so radius 5.7 gives 5 * 2 = 10 plus padding. Parent
        // measure specs are ignored.
        int width = (int) radius * 2 + getPaddingLeft() + getPaddingRight();

        int height = (int) radius * 2 + getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(width, height);
    }

    private void buildPath() {

        path = new Path();

        // Centred on the whole view, ignoring padding.
        path.addCircle(getWidth() / 2.0F, getHeight() / 2.0F, radius, Path.Direction.CW);

    }

    private void initializeDrawables() {
        fill = new Paint();
        fill.setStyle(Paint.Style.FILL);
        fill.setAntiAlias(true);
        if(colorRef > 0) {
            fill.setColor(getContext().getResources().getColor(colorRef));
        }

        stroke = new Paint();
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(0xFF000000);
        stroke.setStrokeWidth(strokeWidth);
        stroke.setAntiAlias(true);

        initializeColors(null, null);

        // Built at construction from a zero size so onDraw always has a path; onSizeChanged
        // replaces it.
        buildPath();
    }

    @Override
    public void refreshThemeValues() {
        // Any override other than Integer.MIN_VALUE wins over the resource, so
        // setColor(Integer.MIN_VALUE) falls back to colorRef.
        if(colorOverride > Integer.MIN_VALUE) {
            fill.setColor(colorOverride);
        } else if(colorRef > 0) {
            int colorValue = getContext().getResources().getColor(colorRef);
            //update and redraw only if the color has changed
            if (fill.getColor() != colorValue) {
                Resources res = getResources();

                fill.setColor(res.getColor(colorRef));

                invalidate();
            }
        }
    }

    public void initializeColors(Context context, AttributeSet attrs) {
        if (context != null && attrs != null) {
            TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.Circle);

            strokeWidth = values.getDimension(2, 2);
            colorRef = values.getResourceId(0, -1);
            radius = values.getDimension(1, 5);

            values.recycle();
        }
    }

    @Override
    public void setThemedImage(Drawable drawable) {
        //default is no image
    }

    public void setColor(int color) {
        // Stored first so that refreshThemeValues applies it ahead of the colour resource.
        colorOverride = color;

        refreshThemeValues();
    }

    @Override
    public Drawable getThemedImage() {
        //default is no image
        return null;
    }
}
