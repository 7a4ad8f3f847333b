package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Messenger;

/**
 * One step of the event synchronisation (database, attendees, contacts, theme, ...).
 */
public interface ISyncTask {

    /**
     * Runs the task on the calling thread.
     */
    void sync() throws InterruptedException;

    /**
     * Runs the task on the calling thread and reports completion to replyTo, if given.
     */
    void sync(Messenger replyTo) throws InterruptedException;

    /**
     * Asks a running task to stop as soon as it can.
     */
    void interrupt();
}
