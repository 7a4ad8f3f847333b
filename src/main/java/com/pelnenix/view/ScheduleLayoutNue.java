package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;

/**
 * Layout that presents the start and end date and time for an appointment or session alongside its name and location.
 * The layout consists of two columns. The left column contains the start and end date and time. The start and end
 * dates are optional elements. An example for the left column would be: START TIME, START DATE (optional), STOP TIME,
 * STOP DATE (optional). The right column is relative positioned below the name of the appointment/session, and to the
 * right of the optional avatar container. This column contains the name of the appointment/session, and its location
 * and track data. The height of the layout is the height of the taller of the two columns.
 */

public class ScheduleLayoutNue extends ViewGroup {
    private TextView name;
    private TextView location;
    private TextView track;
    private TextView startTime;
    private TextView startDate;
    private TextView endTime;
    private TextView endDate;
    private StyledTintableImageView icon;
    private Circle circle;

    private int dividerPosition;
    private int dividerPadding;

    public ScheduleLayoutNue(Context context) {
        super(context);
    }

    public ScheduleLayoutNue(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The one-argument constructor skips this step, so both divider values stay at 0 and the
        // left column collapses.
        initAttributes(context, attrs);
    }

    public ScheduleLayoutNue(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The content is added after the XML children, and every child lookup below depends on
        // this inflate.
        LayoutInflater.from(getContext()).inflate(R.layout.element_schedule_nue_content, this);
        name = (TextView) findViewById(R.id.list_name);
        location = (TextView) findViewById(R.id.list_location);
        track = (TextView) findViewById(R.id.list_track);
        startTime = (TextView) findViewById(R.id.list_start_time);
        startDate = (TextView) findViewById(R.id.list_start_date);
        endTime = (TextView) findViewById(R.id.list_end_time);
        endDate = (TextView) findViewById(R.id.list_end_date);
        icon = (StyledTintableImageView) findViewById(R.id.list_item_async_image);
        circle = (Circle) findViewById(R.id.list_track_circle);
    }

    /*
    * Override measuring the layout and its children. The layout consists of a left
    * and a right column. The left column will measure its children independent of
    * its sibling. The measured height is the height of the taller column plus the
    * vertical padding.
    * */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call measures nothing useful; it only leaves a measured dimension that
        // setMeasuredDimension replaces at the end.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int mWidth = MeasureSpec.getSize(widthMeasureSpec);
        int mHeight = 0;
        int dataHeight = 0;
        int metaHeight = 0;

        // Width used left of the right column: left padding, divider position and divider padding
        int rightAdjustedWidthMeasureSpec = 0;
        // Despite its name this value is a width in pixels, passed as widthUsed. For example,
        // padding 16, divider 100 and divider padding 20 leave 136 px unavailable to the right
        // column.
        rightAdjustedWidthMeasureSpec += getPaddingLeft() + dividerPosition + dividerPadding;

        // Measure Name
        View child = name;
        measureChildWithMargins(child, widthMeasureSpec, rightAdjustedWidthMeasureSpec, heightMeasureSpec, 0);
        metaHeight += child.getMeasuredHeight() + (int) name.getLineSpacingExtra();
        MarginLayoutParams lp = (MarginLayoutParams) name.getLayoutParams();
        metaHeight += lp.topMargin;

        // Measure Icon
        if (icon.getVisibility() != View.GONE) {
            measureChild(icon, widthMeasureSpec, heightMeasureSpec);
            lp = (MarginLayoutParams) icon.getLayoutParams();
            dataHeight += lp.topMargin;
            dataHeight += icon.getMeasuredHeight();
        }

        // Determine highest column as base
        if (dataHeight > 0) {
            // When an icon is shown, both columns start below whichever of the icon or the name is
            // taller. Without an icon the time column starts at 0 height, and the name's height
            // stays only in metaHeight.
            dataHeight = Math.max(dataHeight, metaHeight);
            metaHeight = dataHeight;
        }

        // Measure Start Time
        child = startTime;
        int leftAdjustedWidthMeasureSpec = 0;
        leftAdjustedWidthMeasureSpec += getPaddingLeft() + dividerPosition;
        // The time views get an UNSPECIFIED width, so they size to their own content; dataHeight
        // is passed as heightUsed.
        measureChildWithMargins(child, MeasureSpec.makeMeasureSpec(leftAdjustedWidthMeasureSpec, MeasureSpec.UNSPECIFIED),
                0, heightMeasureSpec, dataHeight);
        dataHeight += child.getMeasuredHeight() + (int) startTime.getLineSpacingExtra();
        lp = (MarginLayoutParams) startTime.getLayoutParams();
        dataHeight += lp.topMargin;

        // Measure Start Date
        child = startDate;
        if (child.getVisibility() != View.GONE) {
            measureChildWithMargins(child, MeasureSpec.makeMeasureSpec(leftAdjustedWidthMeasureSpec, MeasureSpec.UNSPECIFIED),
                    0, heightMeasureSpec, dataHeight);
            dataHeight += child.getMeasuredHeight() + (int) startDate.getLineSpacingExtra();
            lp = (MarginLayoutParams) startDate.getLayoutParams();
            dataHeight += lp.topMargin;
        }

        // Measure End Time
        child = endTime;
        measureChildWithMargins(child, MeasureSpec.makeMeasureSpec(leftAdjustedWidthMeasureSpec, MeasureSpec.UNSPECIFIED),
                0, heightMeasureSpec, dataHeight);
        dataHeight += child.getMeasuredHeight() + (int) endTime.getLineSpacingExtra();
        lp = (MarginLayoutParams) endTime.getLayoutParams();
        dataHeight += lp.topMargin;

        // Measure End Date
        child = endDate;
        if (child.getVisibility() != View.GONE) {
            measureChildWithMargins(child, MeasureSpec.makeMeasureSpec(leftAdjustedWidthMeasureSpec, MeasureSpec.UNSPECIFIED),
                    0, heightMeasureSpec, dataHeight);
            dataHeight += child.getMeasuredHeight() + (int) endDate.getLineSpacingExtra();
            lp = (MarginLayoutParams) endDate.getLayoutParams();
            dataHeight += lp.topMargin;
        }

        // Measure Location
        child = location;
        // Location is measured after the name, so metaHeight already holds the name's height as
        // heightUsed.
        measureChildWithMargins(child, widthMeasureSpec, rightAdjustedWidthMeasureSpec, heightMeasureSpec, metaHeight);
        metaHeight += child.getMeasuredHeight() + (int) location.getLineSpacingExtra();
        lp = (MarginLayoutParams) location.getLayoutParams();
        metaHeight += lp.topMargin;

        // Measure track and circle
        if (hasTrack()) {
            child = track;
            measureChildWithMargins(child, widthMeasureSpec, rightAdjustedWidthMeasureSpec, heightMeasureSpec, metaHeight);
            metaHeight += child.getMeasuredHeight() + (int) track.getLineSpacingExtra();
            lp = (MarginLayoutParams) track.getLayoutParams();
            metaHeight += lp.topMargin;

            child = circle;
            measureChildWithMargins(child, widthMeasureSpec, rightAdjustedWidthMeasureSpec, heightMeasureSpec, metaHeight);
        }

        // Determine highest column for base line
        mHeight += Math.max(dataHeight, metaHeight);

        // Add padding to base line
        mHeight += getPaddingTop() + getPaddingBottom();

        // Final method call
        setMeasuredDimension(mWidth, mHeight);
    }

    /*
    * The icon and name are laid out first, then the left column below them. The right
    * column positions its track, circle and location below the name row, aligning to
    * the bottom of the start time when an icon is shown.
    * */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Full width is padding left + dividerPosition
        int fullWidth = getPaddingLeft() + dividerPosition;

        // Layout the icon and name
        Align align = layoutIconAndName(r);

        // Determine top of left column
        int topOfRightColumn = -1;
        // This value is the top of the left column, even though the variable is named for the
        // right one; the variable is reused below.
        if (align.alignLeftToBottomOfName) {
            topOfRightColumn = align.bottomOfName;
        } else {
            topOfRightColumn = align.bottomOfIcon;
        }

        // Layout left column
        int trackBottomAlignment = layoutLeftColumn(fullWidth, -1, topOfRightColumn);


        // Layout right column
        if (align.alignRightToBottomOfName) {
            topOfRightColumn = align.bottomOfName;
        } else {
            topOfRightColumn = align.bottomOfIcon;
        }
        int xRight = getPaddingLeft() + dividerPadding + dividerPosition;
        MarginLayoutParams cl = (MarginLayoutParams) circle.getLayoutParams();
        MarginLayoutParams tl = (MarginLayoutParams) track.getLayoutParams();
        topOfRightColumn += tl.topMargin + (int) track.getLineSpacingExtra();

        // Overwrite bottom alignment when location starts to push into track.
        if (trackBottomAlignment > 0 && trackBottomAlignment < topOfRightColumn + name.getMeasuredHeight()) {
            trackBottomAlignment = -1;
        }

        if (hasTrack()) {
            // Circle + Track + Location
            // -----------------------------
            float circleTrackAdjustment = (track.getMeasuredHeight() - circle.getMeasuredHeight()) / 2f;

            if (trackBottomAlignment > 0) {
                int circleYAdjusted = Math.round(trackBottomAlignment - track.getMeasuredHeight() + circleTrackAdjustment);
                circle.layout(xRight, circleYAdjusted, xRight + circle.getMeasuredWidth(), circleYAdjusted + circle.getMeasuredHeight());
                xRight += circle.getMeasuredWidth() + cl.leftMargin + cl.rightMargin;
                track.layout(xRight, trackBottomAlignment - track.getMeasuredHeight(), xRight + track.getMeasuredWidth(), trackBottomAlignment);
                topOfRightColumn = trackBottomAlignment;
            } else {
                int circleYAdjusted = Math.round(topOfRightColumn + circleTrackAdjustment);
                circle.layout(xRight, circleYAdjusted, xRight + circle.getMeasuredWidth(), circleYAdjusted + circle.getMeasuredHeight());
                xRight += circle.getMeasuredWidth() + cl.leftMargin + cl.rightMargin;
                track.layout(xRight, topOfRightColumn, xRight + track.getMeasuredWidth(), topOfRightColumn + track.getMeasuredHeight());
                topOfRightColumn += track.getMeasuredHeight();
            }
            // The location starts back at the circle's x position, so it lines up under the circle
            // rather than under the track text.
            location.layout(xRight - circle.getMeasuredWidth() - cl.leftMargin - cl.rightMargin, topOfRightColumn,
                    xRight - circle.getMeasuredWidth() - cl.leftMargin - cl.rightMargin + location.getMeasuredWidth(),
                    topOfRightColumn + location.getMeasuredHeight()
            );
        } else {
            // No circle or no track: Location only
            // ---------------------------
            if (trackBottomAlignment > 0) {
                location.layout(xRight, trackBottomAlignment - location.getMeasuredHeight(), xRight + location.getMeasuredWidth(),
                        trackBottomAlignment);
            } else {
                location.layout(xRight, topOfRightColumn, xRight + location.getMeasuredWidth(),
                        topOfRightColumn + location.getMeasuredHeight());
            }
        }

    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs,
                com.pelnenix.bearing.R.styleable.ScheduleLayoutNue);

        // The attributes are read by index, so the order of the attributes in the styleable must
        // stay divider position first, then divider padding. The defaults are 100 and 20 pixels.
        dividerPosition = array.getDimensionPixelOffset(0, 100);
        dividerPadding = array.getDimensionPixelOffset(1, 20);

        array.recycle();
    }

    private boolean hasTrack() {
        // An empty or null track text counts as no track, which hides the track and circle from
        // layout.
        return !TextUtils.isEmpty(track.getText());
    }

    /**
     * Lays out the icon and the name, and records their bottoms and which one each column hangs
     * from.
     */
    Align layoutIconAndName(int r) {
        int xLeft = 0;
        int xMaxRight = 0;
        int yTop = getPaddingTop();
        boolean initialRightChecked = false;
        Align align = new Align();

        // The measured height is used as the icon's width, which assumes a square icon, centred in
        // the divider width. For example, a divider of 100 and an icon of 40 give 30.
        int left = Math.round((dividerPosition - icon.getMeasuredHeight()) / 2f);
        int adjustXLeft = getPaddingLeft() + left;
        int adjustXRight = adjustXLeft + icon.getMeasuredHeight();

        // Icon layout and alignment
        if (icon.getVisibility() != View.GONE) {
            if (icon.getMeasuredHeight() > name.getMeasuredHeight()) {
                icon.layout(adjustXLeft, yTop, adjustXRight, yTop + icon.getMeasuredHeight());
                align.bottomOfIcon = yTop + icon.getMeasuredHeight();
                int centerX = Math.round((getPaddingTop() + (icon.getMeasuredHeight() / 2f)));
                int centerY = Math.round((name.getMeasuredHeight() / 2f));
                // When the icon is taller, the name is centred vertically on the icon.
                yTop = centerX - centerY;
                align.alignRightToBottomOfName = true;
                align.alignLeftToBottomOfName = false;
                initialRightChecked = true;
            } else {
                align.alignRightToBottomOfName = true;
                align.alignLeftToBottomOfName = true;
            }
        } else {
            align.bottomOfIcon = yTop;
            align.alignRightToBottomOfName = true;
            align.alignLeftToBottomOfName = false;
        }

        //
        // Name layout and alignment
        // --------------------------------

        yTop = Math.max(yTop, getPaddingTop());
        xLeft = getPaddingLeft() + dividerPosition + dividerPadding;
        xMaxRight = xLeft + name.getMeasuredWidth();
        // Clipped to the parent's right coordinate r. That coordinate is in the parent's space,
        // while the name's x position is local.
        xMaxRight = Math.min(xMaxRight, r);

        name.layout(xLeft, yTop, xMaxRight, yTop + name.getMeasuredHeight());
        align.bottomOfName = yTop + name.getMeasuredHeight();


        // Icon Alignment: center the icon on the name when the name is the taller one
        if (!(initialRightChecked) && icon.getVisibility() == View.VISIBLE) {
            int centerX = Math.round((getPaddingTop() + (name.getMeasuredHeight() / 2f)));
            int centerY = Math.round((icon.getMeasuredHeight() / 2f));
            yTop = centerX - centerY;
            icon.layout(adjustXLeft, yTop, adjustXRight, yTop + icon.getMeasuredHeight());
            align.bottomOfIcon = yTop + icon.getMeasuredHeight();
        }


        // Define bottom alignment of right column
        if (align.bottomOfName > align.bottomOfIcon && icon.getVisibility() == View.VISIBLE) {
            align.alignLeftToBottomOfName = true;
            align.alignRightToBottomOfName = true;
        } else if (icon.getVisibility() == View.VISIBLE) {
            align.alignLeftToBottomOfName = false;
            align.alignRightToBottomOfName = false;
        }

        return align;
    }

    /**
     * Right-aligns the time views to rightOfFullWidth and stacks them from yTop. It returns the
     * bottom of the start time when the icon is not GONE, and otherwise the value passed in.
     */
    private int layoutLeftColumn(int rightOfFullWidth, int maxBottomOfLeftColumn, int yTop) {

        // Start Time
        MarginLayoutParams lp = (MarginLayoutParams) startTime.getLayoutParams();
        yTop += lp.topMargin + (int) startTime.getLineSpacingExtra();
        startTime.layout(rightOfFullWidth - startTime.getMeasuredWidth(), yTop, rightOfFullWidth, yTop + startTime.getMeasuredHeight());
        if (icon.getVisibility() != View.GONE) {
            maxBottomOfLeftColumn = Math.round(startTime.getMeasuredHeight() + yTop);
        }
        yTop += startTime.getMeasuredHeight();

        // Start Date
        if (startDate.getVisibility() != View.GONE) {
            lp = (MarginLayoutParams) startDate.getLayoutParams();
            yTop += lp.topMargin + (int) startDate.getLineSpacingExtra();
            startDate.layout(rightOfFullWidth - startDate.getMeasuredWidth(), yTop, rightOfFullWidth, yTop + startDate.getMeasuredHeight());
            yTop += startDate.getMeasuredHeight();
        }

        // End Time
        lp = (MarginLayoutParams) endTime.getLayoutParams();
        yTop += lp.topMargin + (int) endTime.getLineSpacingExtra();
        endTime.layout(rightOfFullWidth - endTime.getMeasuredWidth(), yTop, rightOfFullWidth, yTop + endTime.getMeasuredHeight());
        yTop += endTime.getMeasuredHeight();

        // End Date
        if (endDate.getVisibility() != View.GONE) {
            lp = (MarginLayoutParams) endDate.getLayoutParams();
            yTop += lp.topMargin + (int) endDate.getLineSpacingExtra();
            endDate.layout(rightOfFullWidth - endDate.getMeasuredWidth(), yTop, rightOfFullWidth, yTop + endDate.getMeasuredHeight());
        }

        return maxBottomOfLeftColumn;
    }

    /**
     * private class that represents the alignment information. In cases where we need to position
     * start or end time baseline to icon baseline or name baseline
     */

    private class Align {
        boolean alignLeftToBottomOfName;
        boolean alignRightToBottomOfName;
        int bottomOfIcon;
        int bottomOfName;
    }
}
