/*
 * Draws a filled triangular arrow pointing left, right or up, with an optional black outline.
 * initializeColors reads XML attributes for direction, stroke width, fill colour resource and
 * length, and initialize then builds the paints. buildPath rebuilds the triangle whenever the view
 * size changes. onMeasure sizes the view to a square of the length plus padding, and
 * refreshThemeValues resolves the fill colour from its resource again when the theme is reapplied.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.util.CCLogger;

import org.apache.commons.lang3.StringUtils;

public class Arrow extends View implements IThemeable {

    public enum Direction {LEFT, RIGHT, UP};

    private Paint _fill;
    private Paint _stroke;
    private Path _path;

    /**
     * Colour resource id, or -1 when the attribute is absent; only positive ids are resolved.
     */
    private int _backgroundColor;
    private float _strokeWidth;
    /**
     * Side of the square the view measures to, before padding.
     */
    private float _length;
    private Direction _direction = Direction.LEFT;

    public Arrow(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes must be read before initialize, which uses the stroke width and colour
        // resource.
        initializeColors(context, attrs);

        initialize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The fill is drawn first so the outline sits on top of it.
        canvas.drawPath(_path, _fill);

        if(_strokeWidth > 0) {
            canvas.drawPath(_path, _stroke);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The path depends on getWidth and getHeight, so it is rebuilt once the real size is
        // known.
        buildPath();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Measure specs from the parent are ignored: with length 5 and padding 2 on each side the
        // view is 9 by 9.
        int width = (int) _length + getPaddingLeft() + getPaddingRight();

        int height = (int) _length + getPaddingBottom() + getPaddingTop();

        setMeasuredDimension(width, height);
    }

    private void buildPath() {
        // Left and right edges are pulled in by the stroke width; top and bottom only respect
        // padding. For a 20 by 20 view with no padding and stroke 2: left 2, right 18, top 0,
        // bottom 20.
        int left = (int) Math.floor(getPaddingLeft() + _strokeWidth);
        int top = getPaddingTop();
        int right = (int) Math.floor(getWidth() - getPaddingRight() - _strokeWidth);
        int bottom = getHeight() - getPaddingBottom();

        _path = new Path();

        switch(_direction) {

            case RIGHT:
                // The tip is at the right edge, vertical centre (18, 10 in the example), with the
                // base along the left edge.
                _path.moveTo(right, getHeight() / 2.0F);   //center

                _path.lineTo(left, top);
                _path.lineTo(left, bottom);
                _path.lineTo(right, getHeight() / 2.0F);   //center

                break;

            case UP:
                // The tip is at top centre, with the base along the bottom edge.
                _path.moveTo(getWidth() / 2.0F, top);

                _path.lineTo(right, bottom);
                _path.lineTo(left, bottom);
                _path.lineTo(getWidth() / 2.0F, top);

                break;
            case LEFT:
                // The tip is at (2, 10) in the example, with the base from (18, 0) to (18, 20).
                _path.moveTo(left, getHeight() / 2.0F);   //center

                _path.lineTo(right, top);
                _path.lineTo(right, bottom);
                _path.lineTo(left, getHeight() / 2.0F);   //center

                break;
            default:
                CCLogger.warn("Arrow: arrow direction in invalid state.  path could not be drawn.");
                break;
        }
    }

    private void initialize() {
        _fill = new Paint();
        _fill.setStyle(Paint.Style.FILL);
        // The resource lookup is skipped in the layout editor and when no colour resource was
        // given, leaving the Paint's default colour.
        if (!isInEditMode() && _backgroundColor > 0) {
            _fill.setColor(getContext().getResources().getColor(_backgroundColor));
        }
        _fill.setAntiAlias(true);

        _stroke = new Paint();
        _stroke.setStyle(Paint.Style.STROKE);
        _stroke.setColor(0xFF000000);
        // The outline paint is set up even when its width is zero; onDraw then skips drawing it.
        _stroke.setStrokeWidth(_strokeWidth);
        _stroke.setAntiAlias(true);

        // Runs from the constructor before layout, so this first path is built from a zero size
        // and replaced in onSizeChanged; it keeps _path non-null for onDraw.
        buildPath();
    }

    public void refreshThemeValues() {
        // Invalidates only when the resolved colour differs, so an unchanged theme causes no
        // redraw.
        if (_backgroundColor > 0) {
            int color = getContext().getResources().getColor(_backgroundColor);
            if (_fill.getColor() != color) {
                _fill.setColor(color);
                invalidate();
            }
        }
    }

    public void initializeColors(Context context, AttributeSet attrs) {
        if (context != null && attrs != null) {
            TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.Arrow);

            // Index 3 holds the direction. StringUtils comparisons are null-safe, so a missing or
            // unrecognised value keeps the LEFT default.
            String direction = values.getString(3);

            //by default, direction is left
            if(StringUtils.equalsIgnoreCase(direction, "left")) {
                _direction = Direction.LEFT;
            }

            if(StringUtils.equalsIgnoreCase(direction, "right")) {
                _direction = Direction.RIGHT;
            }

            if(StringUtils.equalsIgnoreCase(direction, "up")) {
                _direction = Direction.UP;
            }

            // Defaults: stroke 2 px, length 5 px, colour resource -1.
            _strokeWidth = values.getDimension(2, 2);
            _backgroundColor = values.getResourceId(0, -1);
            _length = values.getDimension(1, 5);

            // The TypedArray must be recycled once all values are read.
            values.recycle();
        }
    }

    @Override
    public void setThemedImage(Drawable drawable) {
        //default is no image
    }

    @Override
    public Drawable getThemedImage() {
        //default is no image
        return null;
    }
}
