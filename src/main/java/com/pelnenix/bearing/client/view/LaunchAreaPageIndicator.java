/*
 * Draws a row of page dots between a left and a right arrow, and shows which page of a
 * LaunchAreaPaginationView is visible. It acts as that view's delegate. didFinishLayout rebuilds
 * the children whenever the page count changes, and onScrollChanged moves the highlight.
 * initChildren always orders the children as left arrow, one circle per page, then right arrow.
 * The circles vector holds the same circle views in page order, so updateColorStates can index
 * them by page. The indicator hides itself when there are fewer than two pages, and the active
 * page is kept across instance-state saves.
 */
package com.pelnenix.bearing.client.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.view.Arrow;
import com.pelnenix.view.Circle;

import java.util.Vector;

public class LaunchAreaPageIndicator extends ViewGroup implements LaunchAreaPaginationView.PaginationLayoutDelegate
{	
	private static final String TAG = LaunchAreaPageIndicator.class.getSimpleName();
    private Arrow leftArrow;
    private Arrow rightArrow;
    /**
     * Circle layouts in page order, matching child positions 1..totalPages; index i belongs to
     * page i.
     */
    private Vector<View> circles;
    /**
     * Page count the circles were last built for; didFinishLayout compares it with the master
     * view's count to decide whether to rebuild.
     */
    private int totalPages = 0;
    private LayoutInflater inflater;
    /**
     * Page drawn at full opacity; it is restored from SavedState.
     */
    int activePage = 0;
	
	public LaunchAreaPageIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initPageIndicator(context);
	}

	public LaunchAreaPageIndicator(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs);

		initPageIndicator(context);
	}

	public LaunchAreaPageIndicator(Context context, View masterView)
	{
		super(context);

		initPageIndicator(context);
	}
	
    /**
     * Both arrows are inflated once with no parent and reused on every rebuild. The inflater must
     * be set before initChildren, which uses it for the circles. At construction totalPages is
     * still 0, so only the arrows are added and the indicator starts hidden.
     */
    protected void initPageIndicator(Context context)
    {
    	this.inflater = LayoutInflater.from(context);
        leftArrow = (Arrow) inflater.inflate(R.layout.arrow_left, null);
        rightArrow = (Arrow) inflater.inflate(R.layout.arrow_right, null);
    	initChildren();
    }
    
	Vector<View> getCircles()
    {
        if(circles == null) circles = new Vector<View>();
        return circles;
    }
	
    /**
     * Only stores the count; the children stay as they are until initChildren runs.
     */
    public void setTotalPages(int pages)
    {
        this.totalPages = pages;
    }
    
    /**
     * Every child is measured at the same exact size taken from page_indicator_width, and the
     * width is the sum of the child widths plus one padding gap between each pair. For example,
     * five 20px children with 8px padding give 5*(20+8)=140, minus the trailing gap, so 132.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = 0;
        int height = 0;
        int count = getChildCount();

        int spec = 0;
        float padding = 0;
        // Without resources the spec stays 0 (UNSPECIFIED with size 0) and the padding stays 0.
        if (getResources() != null)
        {
            spec = MeasureSpec.makeMeasureSpec((int)getResources().getDimension(R.dimen.page_indicator_width), MeasureSpec.EXACTLY);
            padding = getResources().getDimension(R.dimen.padding_standard);
        }
        
        for(int i = 0; i < count; i++)
        {
            View view = getChildAt(i);

            if (view != null)
            {
                view.measure(spec, spec);
                width += view.getMeasuredWidth() + padding;
                height = Math.max(height, view.getMeasuredHeight());
            }
        }
        
        // Removes the gap added after the last child; with no children the width stays 0.
        if (width > 0) width -= padding;

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int left = 0;

        // Lay the children out in a single row, vertically centered.
        int count = getChildCount();

        float padding = 0;
        if (getResources() != null)	padding = getResources().getDimension(R.dimen.padding_standard);
        
        for(int i = 0; i < count; i++)
        {
            View child = getChildAt(i);

            if( (child != null) && (child.getVisibility() != GONE))
            {
                // Centres the child vertically within this view's measured height.
                int offset = (int) getOffsetY(child);
                child.layout(left, offset, left + child.getMeasuredHeight(), offset + child.getMeasuredWidth());
                // Advances by the same width-plus-padding step that onMeasure summed, so the row
                // fills the measured width.
                left += child.getMeasuredWidth() + padding;
            }
        }
    }
    
    /**
     * Returns early for repeat notifications of the same page, since onScrollChanged calls this on
     * every scroll change.
     */
    public void onPageChanged(int page)
    {
    	if(page == activePage) return;
    	
    	activePage = page;
        updateColorStates(page);
    }

	@Override
	public void onScrollChanged(LaunchAreaPaginationView masterView)
	{
		onPageChanged(masterView.getActivePage());
	}
	
	/**
	 * Runs after each layout pass of the master view, and only a change in page count rebuilds the
	 * circles. The active page is copied from the master before the rebuild so that the new
	 * highlight matches it. requestLayout is posted so that it runs after the master's current
	 * layout pass ends.
	 */
	@Override
	public void didFinishLayout(LaunchAreaPaginationView masterView)
	{	
		// If we get a new total pages count, we need to reload the children
    	if(this.totalPages != masterView.getTotalPages())
    	{
            setTotalPages(masterView.getTotalPages());
            activePage = masterView.getActivePage();
            initChildren();

            // Tell the system it needs to lay out again since it's been changed.
            post(new Runnable()
            { 
            	public void run()
            	{
            		requestLayout();
            	}
            });
    	}
	}

    /**
     * Removing all views first lets the same arrow instances be added again. The final
     * updateColorStates call sets both the highlight and whether the indicator is visible at all.
     */
    protected synchronized void initChildren()
    {
    	removeAllViews();
    	getCircles().clear();
        addView(leftArrow);
        for(int i = 0; i < totalPages; i++)
        {
            View circleLayout = inflater.inflate(R.layout.view_circle, null);
            circles.add(circleLayout);
            addView(circleLayout);
        }
        addView(rightArrow);

        updateColorStates(activePage);
    }

    /**
     * Example with totalPages 3: page 0 hides the left arrow and shows the right one, page 2 does
     * the opposite, and page 1 shows both. A page outside 0..totalPages-1 leaves every circle at
     * half opacity.
     */
    public void updateColorStates(int page)
    {
        // If there's more than one page, let the user know they can scroll left or right.
        if(totalPages > 1)
        {
        	setVisibility(VISIBLE);
        	
            // Arrows are only needed as depending on the active page.
            if(page == 0)
            {
                // INVISIBLE rather than GONE keeps the arrow's slot in onLayout, so the circles
                // don't shift when an arrow appears or disappears.
                leftArrow.setVisibility(INVISIBLE);
            }
            else
            {
                leftArrow.setVisibility(VISIBLE);
            }

            if(page < (totalPages - 1))
            {
                rightArrow.setVisibility(VISIBLE);
            }
            else
            {
                rightArrow.setVisibility(INVISIBLE);
            }

            // Update the colors.
            for(int i = 0; i < circles.size(); i++)
            {
                // Each inflated view_circle layout must contain a Circle with id circle_indicator
                // for this cast to succeed.
                Circle circle = (Circle) circles.elementAt(i).findViewById(R.id.circle_indicator);
                if(i == page)
                {
                	circle.setAlpha(1f);
                }
                else
                {
                	circle.setAlpha(0.5f);
                }
            }
        }
        else
        {
        	// Hide if there is only 1 page.
        	setVisibility(GONE);
        }
    }
    
    /**
     * Returns half of the leftover height. With a measured height of 24 and a 20px child, the
     * child starts 2px down. The value is only meaningful after onMeasure has run.
     */
    float getOffsetY(View child)
    {
        return (float)(getMeasuredHeight() -child.getMeasuredHeight()) / 2.0f;
    }

    /**
     * Only activePage is saved. The page count comes back from the master view's next layout
     * through didFinishLayout.
     */
    @Override
    protected Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState(); 
        SavedState savedState = new SavedState(superState); 
        savedState.activePage = activePage;
        return savedState;
    }
	
    @Override
    protected void onRestoreInstanceState(Parcelable state)
    { 	 
        SavedState savedState = (SavedState) state; 
        super.onRestoreInstanceState(savedState.getSuperState());
        
        // The restored page isn't applied to the circles here; it takes effect at the next
        // updateColorStates call.
        activePage = savedState.activePage; 
    }

    /**
     * Parcels the superclass state followed by one int. The Parcel constructor reads the fields in
     * the same order that writeToParcel writes them.
     */
    public static class SavedState extends BaseSavedState
    { 
        int activePage = 0; 

        private SavedState(Parcel in)
        { 
            super(in);
            activePage = in.readInt(); 
        } 

        public SavedState(Parcelable superState)
        { 
            super(superState); 
        } 

        @Override
        public void writeToParcel(Parcel dest, int flags)
        { 
            super.writeToParcel(dest, flags); 
            dest.writeInt(activePage); 
        } 
        
        @Override
        public String toString()
        {
        	String objectInformation = super.toString();
        	objectInformation += "activePage = " + this.activePage;
        	
        	return objectInformation;
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() { 

            @Override
            public SavedState createFromParcel(Parcel in)
            { 
                return new SavedState(in); 
            } 

            @Override
            public SavedState[] newArray(int size)
            { 
                return new SavedState[size]; 
            } 
        }; 
    }
}
