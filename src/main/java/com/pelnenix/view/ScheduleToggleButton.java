package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.pelnenix.appRlu4oSX2JZ.R;

/**
 * A toggle button for Schedule tab list views that can either be in an added or not added state.  This class shields
 * the clients (i.e. adapters) from having any knowledge of the images or states of the button, and merely allows the
 * adapter to set whether the button is in an added or not added state.
 */
public class ScheduleToggleButton extends FrameLayout {
    private StyledImageView base;
    private StyledImageView checkmark;

    public ScheduleToggleButton(final Context context) {
        super(context);
        init();
    }

    public ScheduleToggleButton(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScheduleToggleButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Initializes the {@link #base} and {@link #checkmark} views
     */
    private void init() {
        // Every constructor calls this, so the base and checkmark children exist before
        // setState, setImageResource and isSelected are used.
        inflate(getContext(), R.layout.schedule_toggle_button, this);
        // Makes the frame itself transparent so that only the base and checkmark images show.
        setBackgroundColor(getResources().getColor(android.R.color.transparent));

        base = (StyledImageView) findViewById(R.id.toggle_base);
        checkmark = (StyledImageView) findViewById(R.id.toggle_checkmark);
    }

    /**
     * Sets the button to added or not added without animation.
     */
    public void setState(final boolean isAdded) {
        setState(isAdded, false);
    }

    /**
     * Sets the button to added or not added.
     *
     * @param isAdded      whether or not the button is in an added state.
     * @param shouldAnimate whether or not to play an animation between states.
     */
    public void setState(final boolean isAdded, final boolean shouldAnimate) {
        if (base != null && checkmark != null) {
            // Resets the tint from an earlier added state before the new state is applied, so a
            // not-added button goes back to its untinted base.
            base.clearTintAndColorFilter();
            base.setSelected(isAdded);

            if (isAdded) {
                base.setTint(R.color.list_section_header_base);
                base.setTintTarget(R.color.schedule_remove_from_schedule_base);
                base.refreshThemeValues();

                if (shouldAnimate) {
                    checkmark.setImageResource(R.drawable.cc_animated_checkmark);
                    // This cast requires that cc_animated_checkmark inflate to an Animatable
                    // drawable.
                    Animatable animation = (Animatable) checkmark.getDrawable();
                    animation.start();
                } else {
                    checkmark.setImageResource(R.drawable.cc_checkmark);
                }
                checkmark.setVisibility(View.VISIBLE);
            } else {
                checkmark.setVisibility(View.GONE);
            }
        }
    }

    public void setImageResource(final int resId) {
        base.setImageResource(resId);
    } 
    
    @Override
    public boolean isSelected() {
        // The selected state is kept on the base image rather than on this frame, and it mirrors
        // the last isAdded.
        return base.isSelected();
    }
}
