package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Helper class for locking the screen on various view controllers
 * Such logic relies on checking the device type and enforcing an orientation lock if necessary.
 */
public class ScreenLocker {
    private static final String TAG = ScreenLocker.class.getSimpleName();

    private IScreenLockable lockable;

    /**
     * Builds a one-off locker and applies the phone or tablet rule immediately.
     */
    public static void updateLockState(IScreenLockable lockable) {
        ScreenLocker locker = new ScreenLocker(lockable);
        locker.lockScreen();
    }

    /**
     * Locks the current orientation on tablets
     *
     * @param activity
     */
    public static void disableScreenRotation(Activity activity) {
        // Phones are left alone here; only tablets get the current orientation locked.
        if( ApplicationDelegate.isTablet() ) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public static void enableScreenRotation(Activity activity){
        if( ApplicationDelegate.isTablet() ) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private ScreenLocker(IScreenLockable lockable) {
        this.lockable = lockable;
    }

    /**
     * Determine whether this activity should lock its orientation to portrait mode
     * If so, it attempts to do it if it hasn't been done or is otherwise not portrait locked;
     * otherwise the requested orientation is released
     */
    public void lockScreen() {
        // Phones are forced to portrait; tablets have any requested orientation released.
        if (!ApplicationDelegate.isTablet()) {
            lockPortrait();
        } else {
            unlockPortrait();
        }
    }

    /**
     * If activity is currently not portrait lock, set the screen to portrait lock
     */
    private void lockPortrait() {
        int current = lockable.getRequestedOrientation();
        // Skipping the call when already portrait avoids a redundant orientation request.
        if (current != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            lockable.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * If the activity has a requested orientation, reset it to unspecified
     */
    private void unlockPortrait() {
        int current = lockable.getRequestedOrientation();
        // Resets only when something other than unspecified was requested.
        if (current != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            lockable.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
