/*
 * Lays out a map marker popup as up to three text views stacked over a MarkerBubble that draws the
 * background and pointer. onFinishInflate finds the bubble and the texts by id, so the view must
 * be inflated from a layout that contains them before it is measured. onMeasure sizes the visible
 * texts, then hands their summed height to the bubble, whose size becomes this view's size;
 * onLayout stretches the bubble over the view and stacks the texts on top.
 */
package com.pelnenix.bearing.client.maps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;

public class MapMarkerView extends ViewGroup {
	
	private MarkerBubble bubble;
	private TextView titleTextView;
	private TextView subtitleTextView;
	private TextView extraTextView;

	public MapMarkerView(Context context) {
		super(context);
	}

	public MapMarkerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapMarkerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bubble = (MarkerBubble) findViewById(R.id.event_guide_map_marker_bubble);
		titleTextView = (TextView) findViewById(R.id.list_item_title);
		subtitleTextView = (TextView) findViewById(R.id.list_item_subtitle);
		extraTextView = (TextView) findViewById(R.id.list_item_extra_text);
	}


	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int standardPadding = getResources().getDimensionPixelOffset(R.dimen.padding_large);
		final int horizontalInset = standardPadding * 2;
		final int verticalInset = standardPadding;
		int availableContentWidth;
		// With padding p the width loses 8p here, and the texts lose 2p more; for p = 10 and a
		// 400px spec the bubble may use 320px and each text 280px.
		availableContentWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalInset*4;
		int availableContentHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		int innerWidthMeasureSpec = MeasureSpec.makeMeasureSpec(availableContentWidth - horizontalInset*2, MeasureSpec.AT_MOST);
		int innerHeightMeasureSpec = MeasureSpec.makeMeasureSpec(availableContentHeight, MeasureSpec.AT_MOST);
		
		// Height starts at one inset and gains one inset plus the text height for each visible
		// text, so layout leaves one inset of space below the last text.
		int contentHeight = verticalInset;
		View[] children = {titleTextView, subtitleTextView, extraTextView};
		for (View child : children) {
			if (child == bubble) {
				continue;
			}
			if (child.getVisibility() != View.GONE) {
				// Brings the text in front of the bubble so it is drawn over the bubble's
				// background.
				bringChildToFront(child);
				child.measure(innerWidthMeasureSpec, innerHeightMeasureSpec);
				contentHeight += verticalInset + child.getMeasuredHeight();
			}
		}

		// use the entire width for the bubble
		innerWidthMeasureSpec = MeasureSpec.makeMeasureSpec(availableContentWidth, MeasureSpec.AT_MOST);
		// use the content height for the height spec
		innerHeightMeasureSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.UNSPECIFIED);
		// An UNSPECIFIED height tells MarkerBubble to add room for its pointer and the marker
		// below the text area.
		bubble.measure(innerWidthMeasureSpec, innerHeightMeasureSpec);
		
		setMeasuredDimension(bubble.getMeasuredWidth(), bubble.getMeasuredHeight());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int standardPadding = getResources().getDimensionPixelOffset(R.dimen.padding_large);
		final int horizontalInset = standardPadding * 2;
		final int verticalInset = standardPadding;
		int verticalOffset = 0;
		int leftOffset = 0;
		
		// The bubble covers the whole view; each visible text then sits at a left inset of 2p, one
		// inset below the previous one.
		bubble.layout(0, 0, r-l, b-t);
		
		View[] children = {titleTextView, subtitleTextView, extraTextView};
		leftOffset += horizontalInset;
		int currentbottom;
		int currenttop;
		for (View child : children) {
			if (child == bubble) {
				continue;
			}
				if (child.getVisibility() != View.GONE) {
					verticalOffset += verticalInset;
					currenttop = verticalOffset;
					currentbottom = verticalOffset+child.getMeasuredHeight();
					child.layout(leftOffset, currenttop, leftOffset+child.getMeasuredWidth(), currentbottom);
					verticalOffset = currentbottom;
				}
		}

	}

	/**
	 * Forwards to MarkerBubble.setVOffset, which changes the space reserved below the pointer.
	 */
	public void setMarkerOffset(int offset) {
		bubble.setVOffset(offset);
	}
	
}
