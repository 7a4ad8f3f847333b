/*
 * Records a start time whenever the spinner becomes visible. init does this when the spinner is
 * visible from construction, and setVisibility does it on a change to VISIBLE. Callers read the
 * time through getAnimationStartTime.
 */
package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * An indeterminate spinner shown while an action is pending. It remembers when it was last shown,
 * so an animation that follows it can let it run for a minimum time.
 */
public class FancySpinner extends ProgressBar {

    /**
     * Stays 0 until the spinner has first been visible.
     */
    private long animationStartTime;

    public FancySpinner(Context context) {
        super(context);
        init();
    }

    public FancySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FancySpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Indeterminate mode shows an endless animation instead of a progress value.
        setIndeterminate(true);
        if (getVisibility() == VISIBLE) {
            animationStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // The start time is taken only when the spinner turns visible, not on every call.
        if (visibility == VISIBLE && getVisibility() != VISIBLE) {
            animationStartTime = System.currentTimeMillis();
        }
        // super.setVisibility runs after the check, so getVisibility above still gives the
        // previous state.
        super.setVisibility(visibility);
    }

    /**
     * @return the time (milliseconds since the epoch) the spinner was last shown
     */
    public long getAnimationStartTime() {
        return animationStartTime;
    }
}
