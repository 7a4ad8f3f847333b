/*
 * Caps the width the parent offers before LinearLayout measures, so children are laid out within
 * maxWidth, while heights pass through unchanged. The default cap is Integer.MAX_VALUE, which no
 * offered width can exceed.
 */
package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that does not grow wider than its maximum width; without one set it measures as a
 * plain LinearLayout.
 */
public class BoundedLinearLayout extends LinearLayout {

    private int maxWidth = Integer.MAX_VALUE;

    public BoundedLinearLayout(Context context) {
        super(context);
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param maxWidth the widest the layout may be, in pixels
     */
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        // requestLayout makes the new cap take effect on the next measure pass.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Only a larger offered width is cut. For example, 1080 px offered with maxWidth 600
        // becomes 600, while 400 px stays 400 with its original mode.
        if (width > maxWidth) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            // An UNSPECIFIED mode becomes AT_MOST, because UNSPECIFIED would let the layout ignore
            // the size and grow past the cap. An EXACTLY mode stays exact, at maxWidth.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, mode == MeasureSpec.UNSPECIFIED ? MeasureSpec.AT_MOST : mode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
