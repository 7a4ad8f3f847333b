/*
 * Scrolls a horizontal strip of launcher pages one view-width page at a time. A touch listener
 * passes each event to a GestureDetector whose fling listener steps one page; when a touch ends or
 * is cancelled without the detector handling it, the view snaps to the nearest page. pageActive is
 * the page index shared by the touch snap, scrollToNext, scrollToPrevious and restored state, and
 * getActivePage reads it back. Measure passes refresh totalPages from the DashboardLayout once the
 * view has a width. Scroll changes and finished layouts are reported to a weakly held delegate.
 */
package com.pelnenix.bearing.client.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.util.CCLogger;

import java.lang.ref.WeakReference;

public class LaunchAreaPaginationView extends HorizontalScrollView
{
    private static boolean DEBUG = false;

    int pageActive = 0;
    int totalPages = 0;
    int startPage = 1;
    private int childWidth = 0;
    /**
     * Stays true until scrollToPage reports a scroll, so onLayout keeps re-applying pageActive on
     * each pass until then.
     */
    boolean scrollNeeded = true;

    /**
     * Held weakly so that registering a delegate doesn't keep it alive.
     */
    protected WeakReference<PaginationLayoutDelegate> delegate;
    protected final GestureDetector gestureDetector;

    private DashboardLayout dashboardLayout;

    public interface PaginationLayoutDelegate
    {
    	void onScrollChanged(LaunchAreaPaginationView masterView);
    	void didFinishLayout(LaunchAreaPaginationView masterView);
    }

    public LaunchAreaPaginationView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        gestureDetector = new GestureDetector(context, new PaginationFlingListener());

        this.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                boolean handled = false;

                // Always let the gesture detector get any event.
                if(gestureDetector.onTouchEvent(event))
                {
                    // Let the gesture detector handle it.
                    handled = true;
                }
                else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    // Rounds the scroll offset to the nearest page. With a 1000px view scrolled to
                    // 1400, (500+1400)/1000 = 1 and it snaps back to 1000; at 1600 the result is 2
                    // and it snaps to 2000.
                    int width = v.getScrollX();
                    int childWidth = v.getMeasuredWidth();
                    
                    // If the scroll is over halfway to the next page let's put them on the next page.
                    pageActive = ((childWidth / 2) + width) / childWidth;
                    int scroll = pageActive * childWidth;

                    handled = true;
                    smoothScrollTo(scroll, 0);
                }
                
                // Returning true skips the scroll view's own onTouchEvent for that event, so its
                // built-in release handling doesn't compete with the page snap.
                return handled;
            }
        });
    }

    /**
     * Jumps to page*width. The result is true only when that target exceeds the view width and the
     * width exceeds childWidth. With width 1000, page 1 gives 1000, which is not above 1000, so
     * the result is false; page 2 gives 2000, so the result is true.
     */
    public boolean scrollToPage(int page, boolean smooth)
    {
        if(DEBUG) CCLogger.log(getClass(), "scrollToPage", "page " + page);

        boolean scrolled = false;

        int width = getMeasuredWidth();

        int scrollTo = page * width;
        if(scrollTo > width && width > childWidth)
        {
            scrolled = true;
        }

        if(DEBUG)
        {
        	CCLogger.log(getClass(), "scrollToPage", "scrolling to " + scrollTo + " of " + getMaxScrollAmount());
        }
        
        if(smooth)
        {
            smoothScrollTo(scrollTo, 0);
        }
        else
        {
            scrollTo(scrollTo, 0);
        }

        return scrolled;
    }

	/**
	 * Looks up the DashboardLayout child by id once and caches it.
	 */
	private DashboardLayout getDashboardLayout()
    {
        if(dashboardLayout == null)
        {
            dashboardLayout = (DashboardLayout) findViewById(R.id.cc_event_guide_launcher_button_area);
        }

        return dashboardLayout;
    }

    /**
     * Fling listener that moves the scroll view to the next or previous page.
     */
    private class PaginationFlingListener extends AFlingListener
    {
    	@Override
    	public void next()
    	{
    		scrollToNext();
    	}

    	@Override
    	public void previous()
    	{
    		scrollToPrevious();
    	}
    }

    public int getActivePage()
    {
        return pageActive;
    }
    
    public void setStartPage(int page)
    {
    	startPage = page;
    }

    protected void setTotalPages(int totalPages)
    {
        this.totalPages = totalPages;
    }

    public int getTotalPages()
    {
        return totalPages;
    }

    /**
     * Wraps the delegate in a new weak reference; passing null makes getDelegate return null.
     */
    public void setDelegate(PaginationLayoutDelegate delegate)
    {
        this.delegate = new WeakReference<PaginationLayoutDelegate>(delegate);
    }

    public PaginationLayoutDelegate getDelegate()
    {
        return this.delegate == null ? null : this.delegate.get();
    }

    /**
     * Posting the request makes a fresh layout run after this pass, so the page count and the page
     * scroll are recomputed against the new width.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
    	super.onSizeChanged(w, h, oldw, oldh);

        // Tell the system it needs to lay out again since it's been changed.
        post(new Runnable(){
            public void run()
            {
                requestLayout();
            }
        });
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);

        // This fires on every scroll change, including each step of a smooth scroll.
        if (getDelegate() != null) getDelegate().onScrollChanged(this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        // Runs after super has laid out the children, so the page offset is applied to the
        // laid-out content.
        if(scrollNeeded && scrollToPage(pageActive, false)) scrollNeeded = false;

        // Notify that we finished the layout pass. Used by LaunchAreaPageIndicator
        if(getDelegate() != null) getDelegate().didFinishLayout(this);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // We should only refresh the total # of pages here.
        refreshTotalPages();
    }

    protected void refreshTotalPages()
    {
        // getWidth is 0 until the view's first layout, so the first measure pass keeps the
        // previous count.
        if (getWidth() != 0)
        {
            int toReturn = getDashboardLayout().getPages();

            this.setTotalPages(toReturn);
            if(DEBUG) CCLogger.log(getClass().getSimpleName() + ":" + "calculated " + totalPages + " total pages (" + childWidth + " / " + this.getWidth() + ")");
        }
    }

    public void scrollToPrevious()
    {
        if(DEBUG) CCLogger.log(getClass().getSimpleName() + ":Scroll view will go back a page");

        // Clamps at page 0 and, unlike scrollToNext, doesn't check the current scroll offset.
        pageActive = (pageActive > 0) ? pageActive - 1 : 0;
        this.smoothScrollTo(pageActive * this.getWidth(), 0);
    }

    public void scrollToNext()
    {
        if(DEBUG) CCLogger.log(getClass().getSimpleName() + ":Scroll view will go forward a page");

    	int pageWidth = this.getWidth();
    	int nextPage = (pageActive + 1) * pageWidth;
		// Advances only if the next page boundary is at most one width ahead and this isn't the
		// last page. With width 1000, pageActive 1, scrollX 1200 and 4 pages: 2000-1200 = 800 ≤
		// 1000, so it scrolls to 2000 and pageActive becomes 2.
		if(nextPage - getScrollX() <= pageWidth && pageActive < totalPages - 1)
		{
	        this.smoothScrollTo(nextPage, 0);
	        pageActive++;
		}
		else
		{
	        // Otherwise it settles at the current offset, which stops the scroll without changing
	        // the page.
	        this.smoothScrollTo(getScrollX(), 0);
		}
    }

    /**
     * On a newly created view scrollNeeded is true, so the restored page is scrolled to on the
     * next layout.
     */
    @Override
    protected Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.activePage = pageActive;
        return savedState;
    }
	
    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        pageActive = savedState.activePage;
    }

    /**
     * Same parcel layout as the indicator's SavedState: superclass state, then one int.
     */
    public static class SavedState extends BaseSavedState
    {
        int activePage = 0;
    	
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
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
    }
}
