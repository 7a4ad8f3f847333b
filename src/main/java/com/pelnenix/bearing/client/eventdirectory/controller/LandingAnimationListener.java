/*
 * Animation listener for the search landing page, working on the views of the controller reached
 * through a SearchScreenTask: when an animation starts it hides the landing header, body and
 * background, and when it ends it fades those three back in together and makes the landing button
 * visible.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pelnenix.appRlu4oSX2JZ.R;

class LandingAnimationListener implements Animation.AnimationListener {
    final SearchScreenTask task;

    LandingAnimationListener(SearchScreenTask task) {
        this.task = task;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        task.controller.searchLandingHeader.setVisibility(View.INVISIBLE);
        task.controller.searchLandingBody.setVisibility(View.INVISIBLE);
        task.controller.searchLandingBg.setVisibility(View.INVISIBLE);
        // Clears the 300-pixel downward offset checkShowingSearchScreen gives the background on
        // phones, so it returns at its normal place.
        task.controller.searchLandingBg.setTranslationY(0f);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Animation am = AnimationUtils.loadAnimation(task.controller.getContext(), R.anim.fade_in_300);
        task.controller.searchLandingHeader.startAnimation(am);
        task.controller.searchLandingBody.startAnimation(am);
        task.controller.searchLandingBg.startAnimation(am);
        task.controller.searchLandingHeader.setVisibility(View.VISIBLE);
        task.controller.searchLandingBody.setVisibility(View.VISIBLE);
        task.controller.searchLandingBg.setVisibility(View.VISIBLE);
        task.controller.searchLandingBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
