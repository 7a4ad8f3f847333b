/*
 * Arranges children in a grid of equally sized cells and spreads them over horizontal pages, each
 * one screen width wide. onMeasure measures every non-gone child twice: first unconstrained to
 * find the largest padded size, then exactly at that size. It then works out how many columns and
 * rows fit and widens the layout to pages times screen width. onLayout relies on the cell size and
 * grid counts stored by onMeasure to place each visible child by page, row and column with even
 * gaps. getPages exposes the page count from the last measure.
 */
package com.pelnenix.bearing.client.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.util.CCLogger;

public class DashboardLayout extends ViewGroup {

    private static final String TAG = DashboardLayout.class.getSimpleName();
    /**
     * Cell size shared by all children. It starts at 1 and is reset to 1 on each measure, so the
     * grid divisions never divide by zero.
     */
    private int mMaxChildWidth = 1;
    private int mMaxChildHeight = 1;
    /**
     * Margin read from the first DashboardLayout styleable attribute. It is used only to work out
     * how many columns and rows fit, not when placing children.
     */
    private int mChildMargin = 0;
    private int mMaxColumnPerPage = 0;
    private int mMaxRowPerPage = 0;
    /**
     * Full display width in pixels, used as the page width instead of the measured width.
     */
    private int _screenWidth;
    private int _pages = 1;

    public DashboardLayout(final Context context) {
        super(context, null);

        init(context);
    }

    public DashboardLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs, 0);

        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DashboardLayout);
        mChildMargin = ta.getDimensionPixelOffset(0, mChildMargin);
        ta.recycle();

        init(context);
    }

    public DashboardLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }


    protected void init(final Context context) {
        _screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Holds the value from the latest onMeasure that ran in a non-exact width mode, and stays 1
     * until then.
     */
    public int getPages() {
        return _pages;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Measure once to find the maximum child size.
        mMaxChildWidth = 1;
        mMaxChildHeight = 1;

        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Children are measured UNSPECIFIED so they report their natural size.
        final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED);
        final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED);

        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;

            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);

            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();

            // Padding is added on top of the measured size, so the cell ends up larger than any
            // child's own measurement.
            final int childPaddedWidth = childWidth + child.getPaddingLeft() + child.getPaddingRight();
            final int childPaddedHeight = childHeight + child.getPaddingTop() + child.getPaddingBottom();

            mMaxChildWidth = Math.max(mMaxChildWidth, childPaddedWidth);
            mMaxChildHeight = Math.max(mMaxChildHeight, childPaddedHeight);
        }

        // Measure again for each child to be exactly the same size.
        final int exactChildWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxChildWidth, MeasureSpec.EXACTLY);
        final int exactChildHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxChildHeight, MeasureSpec.EXACTLY);

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;

            child.measure(exactChildWidthMeasureSpec, exactChildHeightMeasureSpec);
        }

        // Calculate the total number of columns and rows that will fit.
        final int heightMeasure = MeasureSpec.getSize(heightMeasureSpec);

        // Integer division already truncates, so floor has no effect here. Example: screen 1080,
        // margin 20 and cell width 200 give (1080-20)/(200+20)=4 columns. Height 900 and cell
        // height 250 give (900-20)/270=3 rows, so 12 children fit per page.
        mMaxColumnPerPage = (int) Math.floor((_screenWidth - mChildMargin) / (mMaxChildWidth + mChildMargin));
        mMaxRowPerPage = (int) Math.floor((heightMeasure - mChildMargin) / (mMaxChildHeight + mChildMargin));

        int maxChildrenAmmountPerPage = mMaxColumnPerPage * mMaxRowPerPage;

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        float width = resolveSize(mMaxChildWidth, widthMeasureSpec);
        if (widthMode != MeasureSpec.EXACTLY) {
            // Avoid dividing by zero when not even one child fits on a page.
            if (0 != maxChildrenAmmountPerPage) {
                // count includes gone children. With 12 per page and 13 children, 13/12=1, plus
                // one page for the remainder, gives 2 pages, so the width becomes 2*1080=2160.
                _pages = count / maxChildrenAmmountPerPage;
                if (count % maxChildrenAmmountPerPage > 0) _pages++;
            } else {
                _pages = 1;
                CCLogger.warn(TAG, "onMeasure: max children per page in Dashboardlayout equals 0, there is no enough space to put a child");
            }
            // The layout spans one screen width per page.
            width = _pages * _screenWidth;
        }

        // In EXACTLY mode width is the resolved cell width, and the fallback applies only if width
        // is not positive. Height always takes the spec's size.
        setMeasuredDimension((width > 0) ? (int) width : resolveSize(mMaxChildWidth, widthMeasureSpec), heightMeasure);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // Height available to this layout, used to spread rows vertically.
        final int bottomEdge = b - t;

        int numVisible = 0;

        // Count visible children first.
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;

            numVisible++;
        }

        if (0 != numVisible) {

            // Layout the visible children.
            final int unclaimedHSpace = (_screenWidth - (mMaxChildWidth * mMaxColumnPerPage));
            // Each page has one more gap than it has columns. Continuing the example, the
            // horizontal gap is (1080-4*200)/5=56 and the vertical gap is (900-3*250)/4=37.
            int horizontalSpacing = unclaimedHSpace / (mMaxColumnPerPage + 1);
            final int verticalSpacing = (bottomEdge - (mMaxChildHeight * mMaxRowPerPage)) / (mMaxRowPerPage + 1);

            horizontalSpacing = Math.max(0, horizontalSpacing); // can be negative
            final int vSpacing = Math.max(0, verticalSpacing);


            int visibleIndex = 0;
            int pageNum = 0;

            final int maxScreenItems = mMaxColumnPerPage * mMaxRowPerPage;

            if (0 == maxScreenItems) {
                CCLogger.warn(TAG, "onLayout: max children per page in Dashboardlayout equals 0, there is no enough space to put a child");
            } else {
                for (int i = 0; i < count; i++) {
                    final View child = getChildAt(i);
                    if (child.getVisibility() == View.GONE) continue;

                    // pageNum advances each time visibleIndex reaches a multiple of the page
                    // capacity. Gone children never take a cell.
                    if (visibleIndex > 0 && (visibleIndex % maxScreenItems == 0)) pageNum++;

                    // The actual visible index is now offset by what page it's on.
                    final int r0index = (visibleIndex - (pageNum * maxScreenItems)) / mMaxColumnPerPage;
                    // c0index is a column counted across all pages, so in the example page 1
                    // starts at column 4.
                    final int c0index = (visibleIndex % mMaxColumnPerPage) + (pageNum * mMaxColumnPerPage);

                    // Each earlier page adds one extra gap. Index 12 therefore lands at
                    // (4+1+1)*56+200*4=1136, which is 1080 plus the first-column offset of 56 on
                    // page 0.
                    final int startRight = (c0index + pageNum + 1) * horizontalSpacing + mMaxChildWidth * c0index;
                    final int startBottom = (1 + r0index) * vSpacing + mMaxChildHeight * r0index;

                    final int left = startRight;
                    final int top = startBottom;
                    child.layout(left, top, left + mMaxChildWidth, top + mMaxChildHeight);

                    visibleIndex++;
                }
            }
        }
    }

}
