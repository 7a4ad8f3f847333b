/*
 * Starts and stops synchronization according to how many activities implementing
 * IActiveEventContext are resumed. increment raises the count and starts sync when it is positive
 * and not running; decrement lowers it and, at zero, schedules a stop five seconds later, which a
 * following increment cancels. ensure restarts sync without touching the count, and resuming any
 * other activity stops sync at once.
 */
package com.pelnenix.bearing.client;

import android.app.Activity;
import android.os.Handler;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.map.MapInflateManager;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;

import java.util.concurrent.TimeUnit;

// increment/decrement pair should always be called in the order of
// onResume/onPause to ensure no possible out of order lifecycle events
public class SyncCounter
{
    private static final String TAG = SyncCounter.class.getSimpleName();

    protected int syncableActivityCount;
    protected boolean syncIsEnabled;
    /**
     * Bound to the looper of the thread that constructs this object, so the delayed stop runs on
     * that thread.
     */
    private Handler handler;
    private Runnable delayedStop;

    public SyncCounter()
    {
        handler = new Handler();
        syncableActivityCount = 0;
    }

    /**
     * Example: event activity A resumes (count 1, sync starts), A pauses (count 0, stop posted for
     * five seconds), event activity B resumes two seconds later (count 1, sync still enabled, so
     * the pending stop is removed and sync keeps running).
     */
    public void increment(Activity activity)
    {
        // The count is left unchanged here; only the running flag is cleared through stopSync.
        if (!(activity instanceof ActiveEventHelper.IActiveEventContext))
        {
            if (syncIsEnabled)
                stopSync();
        }
        else
        {
            syncableActivityCount ++;
            if (syncShouldRun())
                if (!syncIsEnabled)
                {
                    CCLogger.verbose(TAG, "increment: ", "will start sync");
                    SynchronizationClient.getInstance().startSync(0);
                    syncIsEnabled = true;
                }
                else
                    handler.removeCallbacks(delayedStop);
        }
    }

    // Called in onResume for many activities to ensure that sync is running,
    // restarting it if it was stopped unintentionally.
    public void ensure(Activity activity)
    {
        // Unlike increment, this does not count the activity, so calling it on a resume changes
        // nothing but the running state.
        if (!(activity instanceof ActiveEventHelper.IActiveEventContext))
        {
            if (syncIsEnabled)
                stopSync();
        }
        else if (activity instanceof ActiveEventHelper.IActiveEventContext)
        {
            if ((syncShouldRun()) && !syncIsEnabled)
            {
                CCLogger.verbose(TAG, "ensure: ", "resume/start sync due to sync was stopped unintentionally.");
                SynchronizationClient.getInstance().startSync(0);
                syncIsEnabled = true;
            }
        }
    }

    public void decrement(Activity activity)
    {
        if (activity instanceof ActiveEventHelper.IActiveEventContext)
        {
            syncableActivityCount --;
            // Deferring the stop lets a resume within five seconds keep the running sync instead
            // of stopping and restarting it.
            if (syncShouldRun() == false)
                // don't stop sync if it is not running
                if (syncIsEnabled)
                {
                    CCLogger.verbose(TAG, "decrement: ", "will stop sync");
                    delayedStop = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            CCLogger.verbose(TAG, "run:", "stopping sync");
                            stopSync();
                        }
                    };
                    handler.postDelayed(delayedStop, TimeUnit.SECONDS.toMillis(5));
                }
        }
    }

    private void stopSync()
    {
        // Clearing syncIsEnabled lets the next increment or ensure start sync again; removing
        // delayedStop keeps a stop already posted from running a second time.
        SynchronizationClient.getInstance().stopSync();
        syncIsEnabled = false;
        handler.removeCallbacks(delayedStop);
        MapInflateManager.getInstance().stop();
        // The selected event's inactivity timestamp records the moment sync stopped.
        PreferencesHelper.setInactivityTimestampForEvent(Event.getSelectedEventOid(), System.currentTimeMillis());
    }

    synchronized public boolean syncShouldRun()
    {
        // Strictly positive: a count of zero, or below zero after an unmatched decrement, both
        // mean no sync.
        return (syncableActivityCount > 0);
    }
}
