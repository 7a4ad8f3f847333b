/*
 * Grid layout manager that sets its span count from the space along its orientation divided by
 * columnWidth. The count is worked out in onLayoutChildren only when the width or height changed
 * since the last count, or after setColumnWidth reset lastWidth.
 */
package com.pelnenix.bearing.client.global.layoutmanager;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A GridLayoutManager whose number of columns follows the available width: as many columns of
 * the given width as fit, and at least one. The count is worked out again when the width
 * changes, e.g. on rotation.
 */
public class AutoFitGridLayoutManager extends GridLayoutManager {

    private int columnWidth;
    /**
     * -1 never equals a measured size, so the first layout with a real size always computes the
     * count.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;

    /**
     * @param columnWidth wanted column width in pixels
     */
    public AutoFitGridLayoutManager(Context context, int columnWidth) {
        // One span until the first layout tells the real width.
        super(context, 1);
        setColumnWidth(columnWidth);
    }

    public void setColumnWidth(int columnWidth) {
        // Zero, negative or unchanged widths are ignored, which keeps the divisor in
        // onLayoutChildren positive.
        if (columnWidth > 0 && columnWidth != this.columnWidth) {
            this.columnWidth = columnWidth;
            // Forces the count to be worked out again on the next layout.
            lastWidth = -1;
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth();
        int height = getHeight();
        // A size of zero means the view is not measured yet, and the span count is then left as it
        // is.
        if (columnWidth > 0 && width > 0 && height > 0 && (width != lastWidth || height != lastHeight)) {
            int totalSpace;
            if (getOrientation() == VERTICAL) {
                totalSpace = width - getPaddingRight() - getPaddingLeft();
            } else {
                // In a horizontal grid the spans stack vertically, so the height decides how many
                // fit.
                totalSpace = height - getPaddingTop() - getPaddingBottom();
            }
            // For example 1080 px of room and 300 px columns give 3 columns.
            int spanCount = Math.max(1, totalSpace / columnWidth);
            // Math.max raises values below one, e.g. 200 px of room with 300 px columns still
            // gives 1 column.
            setSpanCount(spanCount);
            lastWidth = width;
            lastHeight = height;
        }
        super.onLayoutChildren(recycler, state);
    }
}
