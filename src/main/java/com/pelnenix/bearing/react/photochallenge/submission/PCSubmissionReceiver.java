/*
 * Turns the "finish" action from PCSubmissionModule into a finish call on the PCSubmissionActivity
 * held by activityRef, and reports INTENT_FILTER as its filter action.
 */
package com.pelnenix.bearing.react.photochallenge.submission;

import com.pelnenix.bearing.react.ReactBroadcastReceiver;

import java.util.HashMap;

public class PCSubmissionReceiver extends ReactBroadcastReceiver<PCSubmissionActivity> {

    public static final String INTENT_FILTER = "PhotoSubmission";
    public static final String ACTION_FINISH = "finish";

    public PCSubmissionReceiver(PCSubmissionActivity activity) {
        super(activity);
    }

    @Override
    protected HashMap<String, Runnable> getActionMap() {
        HashMap<String, Runnable> map = new HashMap<>();
        // Only this action has an entry; the map is rebuilt on every call.
        map.put(ACTION_FINISH, new Runnable() {
            @Override
            public void run() {
                activityRef.get().finish();
            }
        });

        return map;
    }

    @Override
    protected String getIntentFilterAction() {
        return INTENT_FILTER;
    }
}
