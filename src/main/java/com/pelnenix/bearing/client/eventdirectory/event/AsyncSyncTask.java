/*
 * Runs an ISyncTask's sync on a NamedAsyncTask background thread, interrupts it when the async
 * task is cancelled, and drops the reference after a normal finish.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.util.CCLogger;

/**
 * This class is an async task wrapper for {@link ISyncTask}.
 */
public class AsyncSyncTask extends NamedAsyncTask<Void, Void, Void> {
    private static final String TAG = AsyncSyncTask.class.getSimpleName();
    private ISyncTask syncTask;

    public AsyncSyncTask(ISyncTask syncTask) {
        this.syncTask = syncTask;
    }

    public ISyncTask getSyncTask() {
        return syncTask;
    }

    @Override
    protected Void doNamedInBackground(){
        try {
            syncTask.sync();
        } catch (InterruptedException e) {
            CCLogger.verbose(TAG, "doInBackground: ", "task interrupted.");
        }
        return null;
    }

    @Override
    protected void onCancelled(Void aVoid) {
        if(syncTask != null) {
            syncTask.interrupt();
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        syncTask = null;
    }
}
