/*
 * Clips the image content to a circle by drawing it into an offscreen layer and then clearing
 * everything outside the circle. The path is rebuilt in onSizeChanged, so onDraw only reuses it,
 * and every constructor calls init so the clearing paint is ready however the view is created.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;

/**
 * A {@link LoadableImageView} whose image is shown in a circle (avatars): whatever drawable it
 * holds, loaded through a handler, by Glide or set as a resource, is cut to the largest circle
 * centred in the view. The background is not cut.
 */
public class RoundedLoadableImageView extends LoadableImageView {

    /**
     * Describes the area outside the circle, not the circle itself, once its fill type is set.
     */
    private final Path outsideCircle = new Path();
    /**
     * Anti-aliasing softens the cleared edge; the paint's colour does not matter under CLEAR.
     */
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundedLoadableImageView(Context context) {
        super(context);
        init();
    }

    public RoundedLoadableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedLoadableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Everything outside the circle is cleared; the anti-aliased edge keeps the circle smooth.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        outsideCircle.reset();
        // The radius is half the shorter side: a 100x60 view gets a circle of radius 30 centred at
        // (50, 30), so its left and right ends stay uncut.
        outsideCircle.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        // INVERSE_WINDING makes drawPath fill everything except the circle.
        outsideCircle.setFillType(Path.FillType.INVERSE_WINDING);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Before the first layout the path is still empty; drawing normally avoids allocating a
        // layer with no area.
        if (width == 0 || height == 0) {
            super.onDraw(canvas);
            return;
        }

        // The image is drawn in its own layer, so clearing the corners leaves the background
        // (drawn before onDraw) untouched.
        int layer = canvas.saveLayer(0, 0, width, height, null, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        canvas.drawPath(outsideCircle, clearPaint);
        // Restoring composites the layer, with its corners cleared, back onto the view's canvas.
        canvas.restoreToCount(layer);
    }
}
