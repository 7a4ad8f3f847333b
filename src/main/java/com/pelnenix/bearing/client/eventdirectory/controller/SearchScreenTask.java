/*
 * Works out on a worker thread whether any event is downloaded, then on the UI thread restores
 * either the event-group landing screen or the plain search box of the EventDirectoryController it
 * was built with. The "event_groups" feature flag chooses which of the two screens is handled. The
 * task writes straight into the controller's view fields, so those views must exist when it
 * finishes. That is why onPostExecute rechecks the controller first, and the animation listeners
 * receive this task to finish the views they leave.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;

/**
 * Puts back the search prompt of the enhanced directory once the search is closed: the landing
 * screen (event groups) or the search box. The enhanced directory lists only the events on the
 * device, so the prompt is shown while there are none and hidden as soon as there is one to list.
 * The count is read off the main thread; the entry animations are driven by
 * {@link LandingAnimationListener} and {@link SearchBoxAnimationListener}.
 */
class SearchScreenTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = SearchScreenTask.class.getSimpleName();

    /**
     * Read in onPostExecute and in the show methods, and reached by the animation listeners
     * through the task they receive.
     */
    final EventDirectoryController controller;

    SearchScreenTask(EventDirectoryController controller) {
        this.controller = controller;
    }

    /**
     * @return true when at least one event is downloaded
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Only whether the list is empty matters, not how many events it holds.
            return !Event.getDownloadedEvents().isEmpty();
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "doInBackground", "Unable to count the downloaded events", e);
            // A failure counts as no events, so the search prompt is shown rather than hidden.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean hasEvents) {
        // The screen may be gone, or the user may have opened the search meanwhile.
        if (controller.isFinishing() || controller.getSearchParcel().isSearchExpanded()) {
            return;
        }

        // The hint screen is hidden in every outcome that gets past the early return, before a
        // prompt screen is shown or hidden.
        controller.hideSearchHintScreen();

        // Example: with event_groups on and one downloaded event, only the landing screen is set
        // to GONE and the search box screen is left as it was.
        if (ApplicationSettings.isFeatureEnabled("event_groups")) {
            if (hasEvents) {
                controller.searchLandingScreen.setVisibility(View.GONE);
            } else {
                showLanding();
            }
        } else {
            if (hasEvents) {
                controller.searchBoxScreen.setVisibility(View.GONE);
            } else {
                showSearchBox();
            }
        }
    }

    private void showLanding() {
        controller.searchLandingScreen.setVisibility(View.VISIBLE);
        if (controller.isTablet()) {
            // Tablets show the landing without animation.
            controller.searchLandingHeader.setVisibility(View.VISIBLE);
            controller.searchLandingBody.setVisibility(View.VISIBLE);
            controller.searchLandingBtn.setVisibility(View.VISIBLE);
            controller.searchLandingBg.setTranslationY(0f);
            // Custom apps keep the background's space in the layout but do not draw it (INVISIBLE
            // rather than GONE).
            controller.searchLandingBg.setVisibility(ApplicationDelegate.isCustomApp() ? View.INVISIBLE : View.VISIBLE);
        } else {
            // On phones the header, body, button and background are left untouched here, and
            // LandingAnimationListener is attached to the fade-in for them.
            Animation am = AnimationUtils.loadAnimation(controller.getContext(), R.anim.fade_in);
            am.setAnimationListener(new LandingAnimationListener(this));
            controller.searchLandingScreen.startAnimation(am);
        }
    }

    private void showSearchBox() {
        controller.searchBoxScreen.setVisibility(View.VISIBLE);
        controller.searchBoxBtn.setVisibility(View.VISIBLE);
        // In custom apps the background's visibility is left as it was, not forced to hidden.
        if (!ApplicationDelegate.isCustomApp()) {
            controller.searchBoxBg.setVisibility(View.VISIBLE);
        }
        Animation am = AnimationUtils.loadAnimation(controller.getContext(), R.anim.fade_in);
        am.setAnimationListener(new SearchBoxAnimationListener(this));
        // Only the button fades in. The screen and its background are already visible, and
        // SearchBoxAnimationListener receives this task for the rest.
        controller.searchBoxBtn.startAnimation(am);
    }
}
