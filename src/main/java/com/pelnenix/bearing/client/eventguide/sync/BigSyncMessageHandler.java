/*
 * Receives replies from the event download service, which gets this handler's messenger when
 * DownsyncManager registers. A message 2 carrying an EventDownloadResponse has its inner message
 * forwarded to the manager's syncHandler. When that inner message is 0, the response goes to a
 * NotifyContentResolverTask on the thread pool; when it is 5, FinishSyncRunnable ends the big sync
 * as failed 100 ms later; in both cases the service is unbound. Any other message falls through to
 * Handler.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadResponse;

import java.util.concurrent.TimeUnit;

class BigSyncMessageHandler extends Handler {

    final DownsyncManager downsyncManager;

    BigSyncMessageHandler(DownsyncManager downsyncManager) {
        this.downsyncManager = downsyncManager;
    }

    @Override
    public void handleMessage(Message msg) {

        Message message;

        switch (msg.what) {

            case 2:

                // Nothing is forwarded or unbound while the manager has no syncHandler.
                if (downsyncManager.syncHandler != null) {

                    if (msg.obj instanceof EventDownloadResponse) {
                        EventDownloadResponse downloadStatus = (EventDownloadResponse) msg.obj;
                        message = downloadStatus.getMessage();

                        if (message != null) {

                            //forward this message to the sync handler
                            downsyncManager.syncHandler.sendMessage(message);

                            if (message.what == 0 || message.what == 5) {

                                if (message.what == 0) {

                                    // handle the completed big sync in the background
                                    new NotifyContentResolverTask(this, downloadStatus).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                } else {
                                    // finish the failed big sync shortly after
                                    downsyncManager.syncHandler.postDelayed(new FinishSyncRunnable(this), TimeUnit.MILLISECONDS.toMillis(100));
                                }

                                // The service is released only after a final result; other inner
                                // states leave it bound.
                                downsyncManager.unbindBigSyncService();
                            }
                        }
                    }
                }
                break;

            default:
                super.handleMessage(msg);
                break;
        }
    }
}
