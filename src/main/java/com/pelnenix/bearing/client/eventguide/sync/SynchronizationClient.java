/*
 * Coordinates the app's down and up sync work through one shared instance and reacts to sync state
 * changes. It registers itself on the SyncHandler's observable, so whenever that observable
 * notifies, update reads the state: 1 hands the changed tables to the database manager on a
 * background thread, 2 stops both syncs and marks a big sync, and 4 and 5 restart syncing and
 * broadcast success or failure. startSync and stopSync drive the downsync manager and the upsync
 * thread together, and isBigSyncing blocks the debug sync entry point while a full redownload
 * runs.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpSyncClientThread;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.testing.CalabashHelper;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is the synchronization client.
 */
public class SynchronizationClient implements Observer {
    private static final String TAG = SynchronizationClient.class.getSimpleName();

    /**
     * Created eagerly when the class loads, so getInstance never returns null and the observer
     * registration in the constructor has already happened.
     */
    private static SynchronizationClient instance = new SynchronizationClient();
    protected final SyncHandler syncHandler = new SyncHandler();
    private DownsyncManager downsyncManager;
    private UpSyncClientThread _upSyncThread;

    /**
     * Set by forceRedownloadDatabase or by state 2, and cleared by state 4 or 5; while it is true,
     * sync returns false without running anything.
     */
    private boolean isBigSyncing = false;

    protected SynchronizationClient() {
        syncHandler.getObservable().addObserver(this);
    }


    public static synchronized SynchronizationClient getInstance() {
        return instance;
    }

    public SyncHandler getSyncHandler() {
        return syncHandler;
    }

    /**
     * Enqueue an item on the upsync thread's cache
     *
     * @param item
     * @deprecated
     */
    @Deprecated
    public void enqueueUpsyncItem(QueuedShareItem item) {
        getUpSyncThread().getUpSyncCache().enqueue(item);
    }

    /**
     * Get the manager for downloading sync.  This method is package-private.
     * @return the downsync manager, created on first use
     */
    DownsyncManager getDownsyncManager() {
        if (null == downsyncManager) {
            // Built on first use with a flag that starts false, then kept for all later start,
            // stop and redownload calls.
            downsyncManager = new DownsyncManager(new AtomicBoolean());
        }

        return downsyncManager;
    }

    /**
     * Start down sync thread.  Package-private.
     * This is a one-time run.
     * @param initialWait
     */
    void startDownSyncThread(long initialWait) {
        getDownsyncManager().setSyncHandler(this.syncHandler);
        getDownsyncManager().start().sync();
    }

    /**
     * Package-private
     */
    void stopDownSyncThread() {
        getDownsyncManager().stop();
    }

    /**
     * Create if it doesn't exist
     * Internal UpSyncClientThread accessor
     *
     * @return the upsync thread
     */
    synchronized UpSyncClientThread getUpSyncThread() {
        if (null == _upSyncThread) {
            _upSyncThread = new UpSyncClientThread();
        }

        return _upSyncThread;
    }

    public void startUpSyncThread(long initialWait) {
        UpSyncClientThread thread = getUpSyncThread();

        // A Thread can be started only once, so a thread that is already running is left alone;
        // stopUpSyncThread discards the reference so that the next call here creates a fresh
        // thread.
        if (!thread.isSyncing() && !thread.isAlive()) {
            thread.start();
        }
    }

    void stopUpSyncThread() {
        if (null != _upSyncThread) {
            if (_upSyncThread.isAlive()) {
                _upSyncThread.interrupt();
            }

            // Dropping the reference is what lets startUpSyncThread create and start a new thread
            // later, since the interrupted one cannot be restarted.
            _upSyncThread = null;
        }
    }

    public synchronized void stopSync() {
        stopDownSyncThread();
        stopUpSyncThread();

        // Sent after both stops, so the handler gets it only once the downsync manager is stopped
        // and the upsync thread has been interrupted.
        Message message = Message.obtain();
        message.what = 0;
        syncHandler.sendMessage(message);
    }

    public synchronized void startSync(long initialWait) {
        startDownSyncThread(initialWait);
        startUpSyncThread(initialWait);
    }

    /**
     * Reset for big sync.  Make sure you actually want this.  This will essentially redownload the entire database
     * @param url
     */
    public void forceRedownloadDatabase(String url) {
        getDownsyncManager().forceRedownloadEventDatabase(url);
        // The flag is raised right away, so debug syncs are refused until the observable reports
        // state 4 or 5.
        isBigSyncing = true;
    }

    public boolean isBigSyncing() {
        return isBigSyncing;
    }

    /**
     * Runs the sync task of a CalabashHelper sync type now, on the calling thread (the debug sync
     * screen); false while a big sync is going on (then nothing runs) or when interrupted.
     */
    public boolean sync(String syncType, long timeout, boolean wait) {
        if (isBigSyncing) {
            return false;
        }
        try {
            CalabashHelper.getSyncTask(syncType).sync();
        } catch (InterruptedException e) {
            return false;
        }
        return true;
    }


    @Override
    public void update(Observable observable, Object data) {
        SyncObservable syncObserver = (SyncObservable) observable;
        if (null != syncObserver) {
            // java.util.Observable calls this on the thread that called notifyObservers, so the
            // broadcasts and the stopping or starting of sync run on that thread too.
            switch (syncObserver.getSyncState()) {
                case 1: {
                    this.notifyTablesChanged(syncObserver);
                    break;
                }
                case 2: {
                    LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.synchronizationClient.started"));
                    stopSync();
                    isBigSyncing = true;
                    break;
                }
                case 4:
                case 5: {
                    // Sync restarts with no initial wait for both outcomes; only state 4 sends the
                    // success broadcast, while state 5 sends the failed one.
                    startSync(0L);
                    isBigSyncing = false;
                    String action = "com.pelnenix.synchronizationClient.failed";
                    if (syncObserver.getSyncState() == 4) {
                        action = "com.pelnenix.synchronizationClient.success";
                    }

                    LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent(action));
                    break;
                }
                default: {

                    break;
                }
            }
        }
    }

    /**
     * Passes the observable itself, so the database manager reads its table list when the task
     * runs, which may be after a later nonzero state has set that list to null.
     */
    private void notifyTablesChanged(final SyncObservable syncObserver) {
        // notify table changes on a background thread
        AsyncTask<Void, Void, Void> updateTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                EventGuide.getInstance().getDatabaseManager().notifySyncedTablesChanged(syncObserver);

                return null;
            }
        };
        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        Void[] params = new Void[0];
        if (!(updateTask instanceof AsyncTask)) {
            updateTask.executeOnExecutor(executor, params);
        } else {
            AsyncTaskInstrumentation.executeOnExecutor((AsyncTask) updateTask, executor, params);
        }
    }
}
