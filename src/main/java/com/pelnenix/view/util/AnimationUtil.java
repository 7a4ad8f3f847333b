/*
 * Builds view animations: a decelerating alpha fade that keeps its end state, and a set that pairs
 * a half-to-full fade with an upward slide that starts after the fade.
 */
package com.pelnenix.view.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

public class AnimationUtil
{

    public static Animation makeFadeAnimation(float from, float to, int duration)
    {
        // With a multiplier of 1 the duration passes through unchanged.
        int multiplier = 1;

        Animation fadeInAnim = new AlphaAnimation(from, to);
        fadeInAnim.setDuration(duration * multiplier);
        // Keeps the final alpha after the animation ends instead of snapping back.
        fadeInAnim.setFillAfter(true);
        fadeInAnim.setInterpolator(new DecelerateInterpolator());
        return fadeInAnim;
    }

    /**
     * Gets a fade-in and slide up animation.
     *
     * @return Fade and slide up animation
     */
    public static AnimationSet getSlideUpAnimation(Animation.AnimationListener animationListener)
    {
        AnimationSet set = new AnimationSet(true);
        int fadeDuration = 100;
        int slideDuration = 200;
        Animation fadeInAnim = makeFadeAnimation(0.5f, 1.0f, fadeDuration);
        set.addAnimation(fadeInAnim);

        // Moves the view from one full own height below its resting position (Y 1.0 relative to
        // self) up to it, with no horizontal movement.
        TranslateAnimation slideUpAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideUpAnim.setZAdjustment(Animation.ZORDER_BOTTOM);
        // The slide begins when the 100 ms fade ends and runs 200 ms, so the whole set lasts 300
        // ms.
        slideUpAnim.setStartOffset(fadeDuration);
        slideUpAnim.setDuration(slideDuration);
        slideUpAnim.setInterpolator(new DecelerateInterpolator());
        set.addAnimation(slideUpAnim);

        if(animationListener != null)
        {
            set.setAnimationListener(animationListener);
        }

        return set;
    }

}
