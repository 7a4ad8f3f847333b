/*
 * Animation listener for the search box that hides the box header and body through the
 * SearchScreenTask's controller when an animation starts, then fades both back in with one shared
 * animation when it ends; the box background and button are left as they are.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pelnenix.appRlu4oSX2JZ.R;

class SearchBoxAnimationListener implements Animation.AnimationListener {
    final SearchScreenTask task;

    SearchBoxAnimationListener(SearchScreenTask task) {
        this.task = task;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        task.controller.searchBoxHeader.setVisibility(View.INVISIBLE);
        task.controller.searchBoxBody.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Animation am = AnimationUtils.loadAnimation(task.controller.getContext(), R.anim.fade_in_300);
        task.controller.searchBoxHeader.startAnimation(am);
        task.controller.searchBoxBody.startAnimation(am);
        task.controller.searchBoxHeader.setVisibility(View.VISIBLE);
        task.controller.searchBoxBody.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
