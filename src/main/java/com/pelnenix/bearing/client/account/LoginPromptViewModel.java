/*
 * Holds the state and actions behind the login prompt dialog. It reads the event icon URL and name
 * from the dialog's arguments, fills them into the title, and finds the hosting
 * EventGuideController by unwrapping context wrappers. Login, close and destroy are forwarded to
 * that controller. The cancelled flag starts true and only onLogin clears it, so onDestroy logs a
 * dismissal action only when the dialog ends without a login tap.
 */
package com.pelnenix.bearing.client.account;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextThemeWrapper;
import android.widget.ImageView;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

/**
 *         View logic for the login prompt dialog.
 */
public class LoginPromptViewModel {

    private final String eventIconUrl;
    private final String eventName;
    /**
     * Read by logDismissMetrics at destroy time, so onLogin must run before onDestroy for a login
     * to count.
     */
    private boolean cancelled = true;

    public LoginPromptViewModel(Bundle arguments) {
        eventIconUrl = arguments.getString("event_thumb_url");
        eventName = arguments.getString("name");
    }

    public String getEventIconUrl() {
        return eventIconUrl;
    }

    public static void loadEventIcon(ImageView imageView, String eventIconUrl){
        ImageLoader.loadImage(imageView, eventIconUrl);
    }

    /**
     * The title is a format string that receives the event name, e.g. "Log in to %s" with name
     * "Expo" gives "Log in to Expo".
     */
    public String eventTitle(String title) {
        return String.format(title, eventName);
    }

    /**
     * Returns null when the chain reaches a context that is neither a ContextThemeWrapper nor the
     * controller.
     */
    public EventGuideController getEventGuideController(Context context) {
        // Unwrap context wrappers until the EventGuideController is reached
        while (context instanceof ContextThemeWrapper && !(context instanceof EventGuideController)) {
            context = ((ContextThemeWrapper) context).getBaseContext();
        }

        return context instanceof EventGuideController ? ((EventGuideController) context) : null;
    }

    public void onLogin(EventGuideController eventGuideController) {
        // Cleared before the null check, so a login tap counts as not cancelled even without a
        // controller.
        cancelled = false;
        if (eventGuideController != null) {
            eventGuideController.logIn();
        }
    }

    public void close(EventGuideController eventGuideController) {
        if (eventGuideController != null) {
            FragmentManager fragmentManager = eventGuideController.getSupportFragmentManager();
            // Only the dialog registered under LoginPromptFragment.TAG is dismissed; if none is
            // found, nothing happens.
            DialogFragment fragment = (DialogFragment) fragmentManager.findFragmentByTag(LoginPromptFragment.TAG);
            if (fragment != null) {
                fragment.dismiss();
            }
        }
    }

    public void onDestroy(EventGuideController eventGuideController) {
        // Metrics are logged even when the controller is null; deferred player actions need the
        // controller.
        logDismissMetrics();
        if (eventGuideController != null) {
            eventGuideController.dispatchDeferredPlayerActions();
        }
    }


    private void logDismissMetrics() {
        if (cancelled) {
            TrackedParameterMap userParams = new TrackedParameterMap();
            userParams.put(TrackedParameterType.ACTION, TrackedParameterValue.PROFILE_DISMISSED_ACTION);
            userParams.put(TrackedParameterType.TYPE, TrackedParameterValue.LOGIN_PROMPT);
            AnalyticsEngine.logAction(TrackedActionType.PROFILE_ACTION, userParams);
        }
    }
}
