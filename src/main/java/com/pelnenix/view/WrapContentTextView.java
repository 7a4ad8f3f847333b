package com.pelnenix.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class WrapContentTextView extends TextView {

    /**
     * Fetch the max lines once, in constructor, so we don't end up with the layout getting
     * progressively smaller with runtime changes
     */
    final int originMaxLines;

    public WrapContentTextView(Context context) {
        super(context);
        // Read after super() so an XML maxLines is included.
        originMaxLines = getMaxLines();
    }

    public WrapContentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        originMaxLines = getMaxLines();
    }

    public WrapContentTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        originMaxLines = getMaxLines();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        /*
         * Make sure we are starting from scratch with the max lines
         */
        setMaxLines(originMaxLines);

        /*
         * Have the TextView first do its standard measuring with the input width and height parameters
         */
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        /*
         * Determine the height for text in pixels that fits inside of the padding contraints
         */
        int allowedHeight = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();

        /*
         * Check if we are taking up more space of the allowed height
         */
        int naturalLineCount = getLineCount();
        int naturalLineHeight = getLineHeight();
        // A zero line height would cause a division by zero, so any line count is treated as
        // fitting.
        int naturalLineCountFitInHeight = naturalLineHeight > 0 ? allowedHeight / naturalLineHeight : Integer.MAX_VALUE;

        /*
         * Determine if we should resize because our content is more than the alloted space
         */
        if(naturalLineCount > naturalLineCountFitInHeight){

            /*
             * Since we will use the lines allowed instead of the lines borrowed, lets make sure
             * the lines we will use are the lines that fit the best with the view frame
             * This is really only needed if we will clip on a line and want the very top or bottom
             * to not be showing.
             */
            Rect bounds = new Rect();
            int lastVisibleLineNumber = naturalLineCountFitInHeight;
            // Walks back from the fitted count until the bottom of a line lies within
            // allowedHeight. For example, with 100px allowed and 30px lines it starts at 3 and
            // keeps 3 if line 3 ends at or before 100px.
            while (lastVisibleLineNumber > 0) {

                /* Check if the bottom line portion of the allowed height range */
                getLineBounds(lastVisibleLineNumber - 1, bounds);
                if (bounds.bottom <= allowedHeight) {
                    /* This is the largest line number that fits in its allowed lines */
                    break;
                } else {
                    /* Lets try to see how many lines will fit using the line above */
                    --lastVisibleLineNumber;
                }
            }
            // Can be 0 when even the first line overflows, which hides all text.
            setMaxLines(lastVisibleLineNumber);
        }

        /*
         * Have the TextView do its standard measuring with the updated max line count and
         * then let it set the width and height based on those constraints
         */
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
