/*
 * Maps the action strings broadcast by PCReminderModule onto calls to PCReminderActivity, reached
 * through the base class's activityRef, and reports INTENT_FILTER as its filter action.
 */
package com.pelnenix.bearing.react.photochallenge.reminder;

import com.pelnenix.bearing.react.ReactBroadcastReceiver;

import java.util.HashMap;

public class PCReminderReceiver extends ReactBroadcastReceiver<PCReminderActivity> {

    public static final String INTENT_FILTER = "PhotoChallengeReminder";
    public static final String ACTION_FINISH = "finish";
    public static final String ACTION_LOAD_RULES= "load_rules";
    public static final String ACTION_LAUNCH_CAMERA = "launch_camera";

    public PCReminderReceiver(PCReminderActivity activity) {
        super(activity);
    }

    @Override
    protected HashMap<String, Runnable> getActionMap() {
        // A fresh map with one Runnable per action is built on each call; an action with no entry
        // here has no handler.
        HashMap<String, Runnable> map = new HashMap<>();
        map.put(ACTION_FINISH, new Runnable() {
            @Override
            public void run() {
                // The activity is looked up when the Runnable runs, not when the map is built.
                activityRef.get().finish();
            }
        });
        map.put(ACTION_LOAD_RULES, new Runnable() {
            @Override
            public void run() {
                activityRef.get().loadRules();
            }
        });
        map.put(ACTION_LAUNCH_CAMERA, new Runnable() {
            @Override
            public void run() {
                activityRef.get().launchCamera();
            }
        });

        return map;
    }

    @Override
    protected String getIntentFilterAction() {
        return INTENT_FILTER;
    }
}
