// Stand-in for ViewBadger's BadgeView (readystatesoftware android-viewbadger, as forked with a
// (Context, View, boolean) constructor): a TextView badge drawn over the top-right corner of a target
// view, in a FrameLayout that takes the target's place in its parent.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    private static final int DEFAULT_MARGIN_DIP = 5;
    private static final int DEFAULT_LR_PADDING_DIP = 5;
    private static final int DEFAULT_CORNER_RADIUS_DIP = 8;
    private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#CCFF0000");
    private static final int DEFAULT_TEXT_COLOR = Color.WHITE;

    private final View target;
    private int badgeMarginH;
    private int badgeMarginV;
    private int badgeColor;
    private ShapeDrawable badgeBg;

    /**
     * Wraps target: it is removed from its parent, a FrameLayout is put at its index with its layout
     * params, and the target and this badge (hidden) are added to that FrameLayout, which is then
     * this view's getParent(). The target must already have a ViewGroup parent. What the fork's
     * boolean selected is not known; it is accepted and has no effect.
     */
    public BadgeView(Context context, View target, boolean flag) {
        super(context);
        this.target = target;

        badgeMarginH = dipToPixels(DEFAULT_MARGIN_DIP);
        badgeMarginV = badgeMarginH;
        badgeColor = DEFAULT_BADGE_COLOR;

        setTypeface(Typeface.DEFAULT_BOLD);
        int paddingPixels = dipToPixels(DEFAULT_LR_PADDING_DIP);
        setPadding(paddingPixels, 0, paddingPixels, 0);
        setTextColor(DEFAULT_TEXT_COLOR);

        if (target != null) {
            applyTo(target);
        } else {
            show();
        }
    }

    private void applyTo(View target) {
        ViewParent parent = target.getParent();

        // The library casts the parent straight to ViewGroup, so a parent that is not one fails
        // there with ClassCastException rather than this IllegalStateException.
        if (!(parent instanceof ViewGroup)) {
            throw new IllegalStateException("BadgeView target must be inside a ViewGroup");
        }

        ViewGroup.LayoutParams lp = target.getLayoutParams();
        ViewGroup group = (ViewGroup) parent;
        FrameLayout container = new FrameLayout(getContext());

        int index = group.indexOfChild(target);
        group.removeView(target);
        if (lp != null) {
            group.addView(container, index, lp);
        } else {
            group.addView(container, index);
        }

        container.addView(target);

        setVisibility(View.GONE);
        container.addView(this);

        group.invalidate();
    }

    public View getTarget() {
        return target;
    }

    /**
     * Sets the rounded background (if none is set yet), places the badge at the top right with the
     * margins, and makes it visible.
     */
    public void show() {
        // Unlike the library's show, no animation can run and the badge always goes to the top
        // right; the library lets a position setting pick another corner.
        if (getBackground() == null) {
            if (badgeBg == null) {
                badgeBg = getDefaultBackground();
            }
            setBackgroundDrawable(badgeBg);
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT | Gravity.TOP;
        lp.setMargins(0, badgeMarginV, badgeMarginH, 0);
        setLayoutParams(lp);

        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * Horizontal and vertical distance from the target's corner, in pixels; applied by show().
     */
    public void setBadgeMargin(int badgeMargin) {
        this.badgeMarginH = badgeMargin;
        this.badgeMarginV = badgeMargin;
    }

    /**
     * Replaces the background with a rounded rectangle of this colour; applied now if a background is
     * already set, otherwise by show().
     */
    public void setBadgeBackgroundColor(int badgeColor) {
        this.badgeColor = badgeColor;
        this.badgeBg = getDefaultBackground();
        if (getBackground() != null) {
            setBackgroundDrawable(badgeBg);
        }
    }

    private ShapeDrawable getDefaultBackground() {
        int r = dipToPixels(DEFAULT_CORNER_RADIUS_DIP);
        float[] outerR = new float[]{r, r, r, r, r, r, r, r};

        RoundRectShape rr = new RoundRectShape(outerR, null, null);
        ShapeDrawable drawable = new ShapeDrawable(rr);
        drawable.getPaint().setColor(badgeColor);

        return drawable;
    }

    private int dipToPixels(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }
}
