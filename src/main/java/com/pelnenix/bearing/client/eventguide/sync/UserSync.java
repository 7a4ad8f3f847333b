/*
 * Refreshes the current user on the calling thread, then reports completion through
 * SyncTaskHelper, optionally to a Messenger.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Messenger;

import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.model.User;

import java.util.concurrent.atomic.AtomicBoolean;

public class UserSync implements ISyncTask {
    private final AtomicBoolean interrupt;

    public UserSync() {
        this(new AtomicBoolean());
    }

    /**
     * Stores the given flag so a caller can share one kill flag across several tasks; interrupt
     * sets it to true.
     */
    public UserSync(AtomicBoolean isKilled) {
        interrupt = isKilled;
    }

    @Override
    public void sync() {
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) {
        User.getInstance().updateSynchronously();

        SyncTaskHelper.sendDoneMessage(this, replyTo);
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }
}
