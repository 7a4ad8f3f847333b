package com.pelnenix.bearing.client.eventguide.sync;

/*
Finishes a failed big sync on the downsync manager of the given handler.
 */
class FinishSyncRunnable implements Runnable {

    final BigSyncMessageHandler handler;

    FinishSyncRunnable (BigSyncMessageHandler handler){
        this.handler = handler;
    }

    @Override
    public void run() {
        // Ends the big sync as unsuccessful: nothing is counted, nothing is broadcast and no next
        // sync is scheduled.
        handler.downsyncManager.finishSync(true, false);
    }

}
