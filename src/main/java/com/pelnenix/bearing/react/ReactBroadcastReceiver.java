package com.pelnenix.bearing.react;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * This class handles some of the boiler plate code for setting messages that get broadcasted between
 * react code and our activities.
 *
 * We want to be sure they get attached to each {@link ReactActivity} that utilizes react in some way.
 * We do that by forcing the {@link ReactActivity} to define an instance of this broadcast receiver.
 *
 * In this class we want to take the action get its action, view if we have a runnable for it,
 * and if we do, perform the runnable.
 */
public abstract class ReactBroadcastReceiver<T extends Activity> extends BroadcastReceiver {
    /**
     * The activity is held weakly so the receiver does not keep it alive. Messages arriving after
     * it has been collected are dropped.
     */
    protected WeakReference<T> activityRef;

    public ReactBroadcastReceiver(T activity) {
        activityRef =  new WeakReference<>(activity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        T activity = activityRef.get();
        if (activity != null) {
            HashMap<String, Runnable> actionMap = this.getActionMap();
            String action = intent.getAction();
            // Actions with no runnable are ignored. That includes the base filter action unless
            // the map also contains it.
            if (actionMap.containsKey(action)) {
                actionMap.get(action).run();
            }
        }
    }

    /**
     * This builds up a complete {@link IntentFilter} object by taking the parent/base intent filter and adding the
     * actions in the action map as the sub-filters.
     */
    public IntentFilter getIntentFilter() {
        // getActionMap is called again here and in onReceive, so the map it returns should stay
        // the same, or the filter and the handling will disagree.
        IntentFilter intentFilter = new IntentFilter(this.getIntentFilterAction());
        HashMap<String, Runnable> actionMap = this.getActionMap();
        for (String key : actionMap.keySet()) {
            intentFilter.addAction(key);
        }
        return intentFilter;
    }

    /**
     * @return The general intent filter action for the broadcast receiver.
     */
    abstract protected String getIntentFilterAction();

    /**
     * @return A hash map which maps from action to the runnable to perform.
     */
    abstract protected HashMap<String, Runnable> getActionMap();
}
