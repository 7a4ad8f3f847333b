package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base thread that runs a sync task periodically.
 */
public abstract class SynchronizationClientThread extends Thread {
    private static final String TAG = SynchronizationClientThread.class.getSimpleName();

    private final AtomicBoolean _killThread;
    private final AtomicBoolean _isSyncing;

    public SynchronizationClientThread(String name) {
        super(name);
        _killThread = new AtomicBoolean();
        _isSyncing = new AtomicBoolean();
    }

    /**
     * Time to wait between sync tasks, in milliseconds
     *
     * @return the poll interval
     */
    protected long getPollInterval() {
        // 60000 ms = 60 seconds between the end of one sync task and the start of the next.
        return 60000L; //sixty seconds
    }

    protected AtomicBoolean getIsSyncing() {
        return _isSyncing;
    }

    public boolean isSyncing() {
        return _isSyncing.get();
    }

    /**
     * Return the AtomicBoolean isKilled
     * @return the kill flag
     */
    protected AtomicBoolean getThreadKilled() {
        return _killThread;
    }
    /**
     * Interrupt this thread and set its "kill" flag.
     */
    @Override
    public void interrupt() {
        super.interrupt();
        // Sets the kill flag as well, so sync work polling getThreadKilled stops even if the
        // interrupt status was cleared.
        _killThread.set(true);
    }

    /**
     * The thread's run function.  Runs the sync task until interrupted.
     */
    @Override
    public void run() {
        super.run();
        // Lowest priority keeps the periodic sync from competing with other threads.
        setPriority(MIN_PRIORITY);

        synchronized (this) {
            try {
                //Initialize the message looper for this thread
                Looper.prepare();

                // Thread.interrupted clears the interrupt status; the loop ends on the next check,
                // or sleep throws and the catch ends run.
                while(!Thread.interrupted()) {
                    doSyncTask();
                    Thread.sleep(getPollInterval());
                }
            } catch (InterruptedException intrEx) {
                //Thread execution was interrupted, this is "normal"
            }

        }
    }

    /**
     * Do the actual work this thread is supposed to do
     *
     * @throws InterruptedException This must be thrown when the interrupt is called
     */
    protected abstract void doSyncTask() throws InterruptedException;
}
