package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * HandlerThread whose single Handler forwards every message to the subclass's handleMessage, so
 * work posted through getHandler runs on this thread's Looper.
 */
public abstract class SyncHandlerThread extends HandlerThread {
    /**
     * Constructor
     */
    public SyncHandlerThread(String name) {
        // Second argument is the thread priority passed to HandlerThread.
        super(name, 1);
    }

    private Handler threadHandler;

    /**
     * Get a handler that can be used to post to this thread's Looper.  Handler will call this.handleMessage()
     *
     * @return the handler, or null if the looper is not available
     */
    public Handler getHandler() {
        if (threadHandler == null) {
            // Called here before waiting on the looper; subclass setup in onLooperPrepared
            // therefore runs on the caller's thread as well as on this one.
            onLooperPrepared();

            Looper looper = getLooper();
            // getLooper returns null when the thread was never started or has already died, so no
            // handler is cached and a later call tries again.
            if (looper == null) {
                return null;
            }

            this.threadHandler = new Handler(looper) {
                @Override
                public void handleMessage(Message msg) {
                    SyncHandlerThread.this.handleMessage(msg);
                }
            };
        }

        return threadHandler;
    }

    protected abstract void handleMessage(Message msg);
}
