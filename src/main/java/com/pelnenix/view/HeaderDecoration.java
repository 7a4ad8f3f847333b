/*
 * Reserves space above the adapter's first row and draws a separate view there, so the view
 * scrolls as if it were a row. getItemOffsets and onDraw both call measureHeader before they use
 * the header's height, so the gap and the drawing always agree on the current list width. The
 * header is never attached to the list, so this class alone measures, lays out and draws it.
 */
package com.pelnenix.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Shows a view (for example the offline notice of the event directory) as a header above the
 * first row of a RecyclerView, without being an item of its adapter: the first row is pushed
 * down by the header's height and the header is drawn in that space, so it scrolls with the list.
 * Adding or removing the decoration shows or hides the header.
 */
public class HeaderDecoration extends RecyclerView.ItemDecoration {

    /**
     * Not a child of the RecyclerView; it is only painted onto the list's canvas.
     */
    private final View header;

    /**
     * @param header the view to show; it is measured to the list's width and its own height
     */
    public HeaderDecoration(View header) {
        this.header = header;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the row at adapter position 0 gets the gap; a view with no adapter position
        // (NO_POSITION, -1) gets none.
        if (parent.getChildAdapterPosition(view) == 0) {
            // Measured again on each call because the list's width may have changed since the last
            // one.
            measureHeader(parent);
            outRect.set(0, header.getMeasuredHeight(), 0, 0);
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The first row may be scrolled off; then no child matches and nothing is drawn.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) == 0) {
                measureHeader(parent);
                int count = c.save();
                // Puts the header's bottom edge on the row's top, including translationY so it
                // follows item animations; e.g. a row at top 120 with a 48 px header draws the
                // header from 72.
                c.translate(parent.getPaddingLeft(), child.getTop() + child.getTranslationY() - header.getMeasuredHeight());
                header.draw(c);
                // Restoring keeps the translation from leaking into whatever draws after this
                // decoration.
                c.restoreToCount(count);
                break;
            }
        }
    }

    /**
     * Lays the header out across the list's inner width at the height it asks for.
     */
    private void measureHeader(RecyclerView parent) {
        int width = Math.max(0, parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight());
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        header.measure(widthSpec, heightSpec);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }
}
