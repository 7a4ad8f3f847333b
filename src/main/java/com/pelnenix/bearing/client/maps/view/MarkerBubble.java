/*
 * Draws the popup background: a gradient rectangle with a black outline and a triangular pointer
 * centred beneath it, with vOffset pixels left free below the pointer. onMeasure sets the gradient
 * bounds and reserves room for the pointer and the offset, and onSizeChanged rebuilds the
 * rectangle and pointer path that onDraw then paints.
 */
package com.pelnenix.bearing.client.maps.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.pelnenix.appRlu4oSX2JZ.R;

public class MarkerBubble extends View{

	/**
	 * Pointer width and height are each 30dp, converted to pixels for the screen density, for
	 * example 60px at density 2.
	 */
	final float carrotWidthInterpolated = TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 30, getResources()
					.getDisplayMetrics());
	final float carrotHeightInterpolated = TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 30, getResources()
					.getDisplayMetrics());
	
	int vOffset;
	
	Path carrotPath;
	RectF bubbleBody;
	GradientDrawable gradient;
	Paint bodyFill;
	Paint bodyStroke;
	Paint carrotFill;
	
	
	public MarkerBubble(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Starts with the intrinsic height of the default marker drawable, so the pointer tip sits
		// above a marker of that height.
		vOffset = getResources().getDrawable(R.drawable.marker_default).getIntrinsicHeight();
		init();
	}
	
	
	public MarkerBubble(Context context) {
		super(context);
		vOffset = getResources().getDrawable(R.drawable.marker_default).getIntrinsicHeight();
		init();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int optimalHeightOfChildren = MeasureSpec.getSize(heightMeasureSpec);
		int heightSpecMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
		int availableWidthToUse = MeasureSpec.getSize(widthMeasureSpec);

        // The gradient bounds use the spec height before pointer space is added, so the gradient
        // covers only the body.
        gradient.setBounds(0, 0, availableWidthToUse, optimalHeightOfChildren);

        // add room for the carrot and the marker below the bubble
        if(heightSpecMeasureMode == MeasureSpec.UNSPECIFIED) {
            // Only an UNSPECIFIED height grows; for 120px of content, a 60px pointer and vOffset
            // 40, the view becomes 220px tall.
            optimalHeightOfChildren += carrotHeightInterpolated;
            optimalHeightOfChildren += vOffset;
        }
		setMeasuredDimension(availableWidthToUse, optimalHeightOfChildren);
	}
	
	public RectF getBubbleBody() {
		return bubbleBody;
	}

	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updatePath();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		gradient.draw(canvas);
		// Zero corner radii give square corners; the pointer is filled with bodyFill, a default
		// Paint, and then outlined.
		canvas.drawRoundRect(bubbleBody, 0, 0, bodyStroke);
		canvas.drawPath(carrotPath, bodyFill);
		canvas.drawPath(carrotPath, bodyStroke);
	}
	
	/**
	 * Must run before the first measure, since onMeasure uses gradient; both constructors call it.
	 */
	protected void init() {
	    gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{getResources().getColor(R.color.map_popup_gradient_start), getResources().getColor(R.color.map_popup_gradient_end)});
		bodyFill = new Paint();
		carrotFill = new Paint();
		carrotFill.setStyle(Paint.Style.FILL);
		carrotFill.setColor(0xFF000000);
		bodyStroke = new Paint();
		bodyStroke.setStyle(Paint.Style.STROKE);
		bodyStroke.setColor(0xFF000000);
	}
	

	void updatePath() {
		updateRectangle();
		updateCarrot();
	}
	
	void updateRectangle() {
		float left = getLeft();
		float right = left + getMeasuredWidth();
		float top = getTop();
		// The body ends where the pointer starts; getLeft and getTop give the position in the
		// parent, which MapMarkerView sets to zero.
		float bottom = top+getMeasuredHeight()-carrotHeightInterpolated-vOffset;
		bubbleBody = new RectF(left, top, right, bottom);
	}
	
	void updateCarrot() {
		// The triangle is centred horizontally with its tip vOffset above the bottom; for width
		// 320 and a 60px pointer it spans x 130 to 190, with the tip at 160.
		float left = getWidth()/2-(carrotWidthInterpolated/2);
		float right = left + carrotWidthInterpolated;
		float top = getHeight() - carrotHeightInterpolated-vOffset;
		float bottom = getHeight()-vOffset;
		carrotPath = new Path();
		carrotPath.moveTo(left, top);
		carrotPath.lineTo(right, top);
		carrotPath.lineTo(left+carrotWidthInterpolated/2,bottom);
		carrotPath.lineTo(left,top);
	}
	
	public void setVOffset(int offset) {
		// Stores the offset and requests a redraw; the rectangle and pointer are derived from it
		// in updatePath.
		vOffset = offset;
		invalidate();
	}
	
}
