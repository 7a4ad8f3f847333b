/*
 * Background thread that sends the upsync queue to the server. A pass runs only when the network
 * is available, the queue has an item and an event is selected. It then hands off to an
 * UpSyncHelper that shares this thread's cache and its thread-killed flag. An isSyncing flag from
 * the parent class keeps passes from overlapping and is cleared when the pass ends.
 */
package com.pelnenix.bearing.client.eventguide.sync.upsync;

import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClientThread;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;

public class UpSyncClientThread extends SynchronizationClientThread {

    public static final String TAG = UpSyncClientThread.class.getSimpleName();

    private UpSyncHelper _userUpsync;
    private final UpsyncCache cache = new UpsyncCache();

    public UpSyncClientThread() {
        super("UpSyncClientThread");
    }

    @Override
    protected void doSyncTask() throws InterruptedException {
        if (NetworkAvailabilityCheck.isNetworkAvailable() && null != cache.peek()) {
            try {
                logStart();
                if (null == Event.getSelectedEvent()) {
                    CCLogger.warn(TAG, "doSyncTask", "No event selected skipping upsync");
                } else {
                    sendChangesToServer();
                }
            } catch (InterruptedException e) {
                // something's wrong let the handler know
                CCLogger.warn(getClass(), "run", "interrupted" + e.getMessage());
                throw e;
            } finally {
                // Cleared in finally, so an interrupt or a skipped pass does not leave the flag
                // set and block later passes.
                getIsSyncing().set(false);
                logEnd();
            }
        }
    }

    public void sendChangesToServer() throws InterruptedException {
        // Only the caller that flips the flag from false to true syncs; a concurrent call returns
        // without doing anything.
        if (getIsSyncing().compareAndSet(false, true)) {
            synchronized (this) {
                if (this.isInterrupted()) {
                    throw new InterruptedException("UpSyncThread interrupted");
                }
            }
            getUserUpsync().sync();
        }
    }

    public void logStart() {
     // nothing at this time
    }

    public void logEnd() {
     // nothing at this time
    }

    public UpsyncCache getUpSyncCache() {
        return cache;
    }

    public UpSyncHelper getUserUpsync() {
        if (_userUpsync == null) {
            // Created once and kept, so the helper's busy flag and last-sync date persist across
            // passes.
            _userUpsync = new UpSyncHelper(this.getThreadKilled(), cache);
        }

        return _userUpsync;
    }
}
